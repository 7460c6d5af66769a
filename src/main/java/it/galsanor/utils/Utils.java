/*
 * Stateless helpers used across the screens: checks on JSON text, on the screen and on the
 * environment; short sound and vibration feedback; unit and locale lookups; and date arithmetic
 * over whole days.
 */
package it.galsanor.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Environment;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import it.galsanor.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.time.DateUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the screens and managers.
 */
public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    /**
     * True for a whole JSON object or array; a partial message is not valid.
     */
    public static boolean isJSONValid(String test) {
        if (test == null) {
            return false;
        }
        try {
            // An object is tried first, and an array only when that fails. For example, "[1,2]"
            // fails as an object and passes as an array, while "{"a":" fails both.
            new JSONObject(test);
        } catch (JSONException ex) {
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    public static boolean isTablet(Context context) {
        // Masks the size bits of screenLayout, so both large and xlarge screens count as tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Monday is 1 and Sunday is 7. The gateway clock carries the same digit after its date.
     */
    public static int getDayOfTheWeek() {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Calendar numbers the days from Sunday 1 to Saturday 7. For example, Monday 2 becomes 1,
        // Saturday 7 becomes 6, and Sunday becomes 7.
        return day == Calendar.SUNDAY ? 7 : day - 1;
    }

    public static void showSimpleErrorDialog(Context context, String message) {
        new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(context.getString(R.string.main_dialog_error))
                .setContentText(message)
                .show();
    }

    public static void setDefaultKeyboardHidden(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void playSound(Context context) {
        try {
            // Building a ToneGenerator can throw when audio is unavailable; the error is logged
            // and no sound plays.
            new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_PROP_ACK);
        } catch (Exception e) {
            Log.e(TAG, "playSound", e);
        }
    }

    public static void deviceVibration(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            // Vibrates for 300 milliseconds.
            vibrator.vibrate(300);
        }
    }

    public static int getPixelFromDpi(Context context, int dp) {
        // Converts dp to pixels using the display density and truncates the result: 10 dp at
        // density 1.5 gives 15, and 3 dp at 1.5 gives 4.5, so 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty name when the package cannot be found.
            return "";
        }
    }

    public static boolean isSDAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The language of the app's resources, which the settings screen may change, as its code ("en").
     */
    public static String getDeviceLanguage(Context context) {
        return getLocale(context).getLanguage();
    }

    /**
     * The same language as its English name ("English"), as the enumerations file names its columns.
     */
    public static String getDeviceDisplayLanguage(Context context) {
        return getLocale(context).getDisplayLanguage(Locale.ENGLISH);
    }

    private static Locale getLocale(Context context) {
        // The resources' locale, which can differ from the system default.
        return context.getResources().getConfiguration().locale;
    }

    /**
     * Every day from the start date to the end date, both included, each at the start's time of day.
     */
    public static List<Date> getDaysBetweenDates(Date startDate, Date endDate) {
        List<Date> dates = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        // Each day is compared, at its midnight, with the end date, so the end's own day is
        // included. For example, day 1 at 14:00 to day 3 at 09:00 yields three dates, all at
        // 14:00. A start on a later day than the end yields an empty list.
        while (!DateUtils.truncate(calendar.getTime(), Calendar.DATE).after(endDate)) {
            dates.add(calendar.getTime());
            calendar.add(Calendar.DATE, 1);
        }
        return dates;
    }

    public static Date getStartOfDate(Date date) {
        return DateUtils.truncate(date, Calendar.DATE);
    }

    public static Date getEndOfDate(Date date) {
        // One millisecond before the next midnight, that is, 23:59:59.999 of the same day.
        return new Date(DateUtils.addDays(getStartOfDate(date), 1).getTime() - 1);
    }

    public static boolean hasGoogleCloudPrint(Context context) {
        try {
            // True when the print app's package is installed, found by its package name.
            context.getPackageManager().getPackageInfo("com.google.android.apps.cloudprint", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
