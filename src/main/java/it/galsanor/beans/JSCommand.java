/*
 * A command sent to a device as JSON, with Gson mapping its fields to short keys. The transient
 * listener and binary-response flag stay on the sending side and are never serialized.
 */
package it.galsanor.beans;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import it.galsanor.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class JSCommand
{
    /**
     * Formats fourteen digits, from year down to seconds, before the day-of-week suffix is added.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * Boxed types let unset fields stay null, and Gson leaves null fields out of its output by
     * default, so only the values that were set are sent.
     */
    @SerializedName("C")
    private Integer command;

    @SerializedName("DT")
    private String date;

    @SerializedName("V")
    private Integer value;

    @SerializedName("PW")
    private Integer password;

    @SerializedName("CA")
    private Integer commandAttribute;

    @SerializedName("ID")
    private Integer id;

    //Identificativo del device a cui inviare i comandi
    @SerializedName("ND")
    private String nomeDevice;

    /**
     * Transient, so Gson skips it; it receives this command's success or error.
     */
    private transient BLECommandListener commandListener;

    /**
     * true se si attende una response di tipo binario.
     */
    private transient boolean binaryResponse;

    public Integer getCommand() {
        return command;
    }

    public void setCommand(Integer command) {
        this.command = command;
    }

    public String getDate() {
        return date;
    }

    /**
     * Produces the fourteen-digit timestamp followed directly by what Utils.getDayOfTheWeek()
     * returns, with no separator; that call takes no argument, so the day never comes from the
     * date passed in.
     */
    public void setDate(Date date) {
        this.date = DATE_FORMAT.format(date) + Utils.getDayOfTheWeek();
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    public Integer getPassword() {
        return password;
    }

    public void setPassword(Integer password) {
        this.password = password;
    }

    public Integer getCommandAttribute() {
        return commandAttribute;
    }

    public void setCommandAttribute(Integer commandAttribute) {
        this.commandAttribute = commandAttribute;
    }

    public String toJson()
    {
        return new Gson().toJson(this);
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    public String toString()
    {
        // The JSON form, so logging a command shows exactly the serialized fields.
        return toJson();
    }

    public String getNomeDevice() {
        return nomeDevice;
    }

    public void setNomeDevice(String nomeDevice) {
        this.nomeDevice = nomeDevice;
    }

    public BLECommandListener getCommandListener() {
        return commandListener;
    }

    public void setCommandListener(final BLECommandListener commandListener) {
        this.commandListener = commandListener;
    }

    public boolean isBinaryResponse() {
        return binaryResponse;
    }

    public void setBinaryResponse(final boolean binaryResponse) {
        this.binaryResponse = binaryResponse;
    }
}
