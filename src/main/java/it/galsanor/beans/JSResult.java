/*
 * A status reply carried under key R and compared against fixed result strings; fromJson turns any
 * parse failure into an empty result.
 */
package it.galsanor.beans;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class JSResult
{
    public static final String RESULT_DONE = "DONE";

    public static final String RESULT_NONE = "NONE";

    public static final String RESULT_ERROR = "ERROR";

    public static final String RESULT_UNKNOW = "UNKNOW";

    public static final String RESULT_ERROR_LINK = "ERR LINK";

    public static final String RESULT_PWD_ERROR = "PSW ERR";

    public static final String RESULT_PWD_PROTECTED = "PSW PROTECTED";

    @SerializedName("R")
    private String result;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public boolean isValid()
    {
        // True when no R key was present, which also holds for the empty result fromJson returns
        // on malformed input.
        return result == null;
    }

    public boolean isDone()
    {
        return RESULT_DONE.equals(result);
    }

    public boolean isNone()
    {
        return JSResult.RESULT_NONE.equals(result);
    }

    public boolean isUnknow()
    {
        return JSResult.RESULT_UNKNOW.equals(result);
    }

    public boolean isError()
    {
        // "ERR LINK" counts as an error, so isError and isErrorLink are both true for it.
        return JSResult.RESULT_ERROR.equals(result) || isErrorLink();
    }

    public boolean isErrorLink()
    {
        return JSResult.RESULT_ERROR_LINK.equals(result);
    }

    public boolean isPwdError()
    {
        return JSResult.RESULT_PWD_ERROR.equals(result)
                || JSResult.RESULT_PWD_PROTECTED.equals(result);
    }

    public static JSResult fromJson(final String result)
    {
        try
        {
            // A parse failure falls back to a new empty JSResult instead of propagating.
            return new Gson().fromJson(result, JSResult.class);
        }
        catch (Exception e)
        {
            return new JSResult();
        }
    }
}
