/*
 * Tracks whether any activity of the app is visible or in the foreground by counting lifecycle
 * callbacks, and disconnects the BLE service once the app has stayed in the background for ten
 * seconds. Each start or resume cancels a pending disconnection, and each stop schedules one if
 * nothing is started or resumed any more. The counters and the timer are static, so every
 * registered instance shares them, and the static queries can be called from anywhere.
 */
package it.galsanor.beans;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import it.galsanor.BLEApplication;

import java.util.Timer;
import java.util.TimerTask;

public class AppLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = AppLifecycleHandler.class.getSimpleName();

    /**
     * Pending delayed-disconnection timer, or null when none is scheduled; a new one is created on
     * every schedule because a cancelled Timer cannot accept new tasks.
     */
    private static Timer cancelTimer;

    /**
     * When true the delayed task still runs but skips the disconnection; it is read from the timer
     * thread, hence volatile.
     */
    private static volatile boolean disableDisconnection;

    /**
     * Counters never decrease and only their differences matter. Example: A is started and
     * resumed; opening B gives A paused, B started and resumed, then A stopped, so started is 2
     * and stopped is 1, the app is still visible and no timer is scheduled.
     */
    private static volatile int resumed;
    private static volatile int paused;
    private static volatile int started;
    private static volatile int stopped;

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    public void onActivityDestroyed(Activity activity) {}

    public void onActivityResumed(Activity activity) {
        cancelTimer();
        ++resumed;
    }

    public void onActivityPaused(Activity activity) {
        ++paused;
        Log.i(TAG, "application is in foreground: " + (resumed > paused));
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    public void onActivityStarted(Activity activity) {
        cancelTimer();
        ++started;
    }

    public void onActivityStopped(Activity activity) {
        ++stopped;
        Log.i(TAG, "application is visible: " + (started > stopped));
        //avvio terminazione del service
        stopServiceOnLongBackground(activity);
    }

    public static boolean isApplicationVisible() {
        return started > stopped;
    }

    public static boolean isApplicationInForeground() {
        return resumed > paused;
    }

    public static boolean isApplicationInBackground()
    {
        // Background means neither condition holds: pressing home from B above leaves resumed
        // equal to paused at 2 and started equal to stopped at 2.
        return !isApplicationVisible() && !isApplicationInForeground();
    }

    public static void stopServiceOnLongBackground(final Activity activity)
    {
        try
        {
            if (isApplicationInBackground())
            {
                cancelTimer();
                cancelTimer = new Timer();
                cancelTimer.schedule(new TimerTask()
                {
                    @Override
                    @SuppressWarnings("synthetic-access")
                    public void run()
                    {
                        // Re-checked when the ten seconds elapse, so the service is disconnected
                        // only if the app is still in the background at that moment.
                        if (isApplicationInBackground())
                        {
                            Log.i(TAG, "application in background da più di 10 secondi."
                                        + "Disconnetto service: ");
                            if (!disableDisconnection)
                            {
                                BLEApplication application = (BLEApplication) activity.getApplication();
                                application.disconnectFromService();
                            }
                            else
                            {
                                Log.i(TAG, "Disconnessione disabilitata puntualmente."
                                            + "Probabilemte sto caricando un file");
                            }
                        }
                    }
                },
                //Timer di 10 secondi
                10000);
            }
        }
        catch (Exception e)
        {
            // Exceptions are logged and swallowed so a scheduling failure never propagates out of
            // the lifecycle callback.
            Log.e(TAG, "stopServiceOnLongBackground", e);
        }
    }

    private static void cancelTimer()
    {
        try
        {
            if (cancelTimer != null )
            {
                // Nulling the field after cancel lets the next call skip it and makes the next
                // schedule create a fresh Timer.
                cancelTimer.cancel();
                cancelTimer = null;
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "cancelTimer", e);
        }
    }

    public boolean isDisableDisconnection()
    {
        return disableDisconnection;
    }

    /**
     * Instance setter that writes the shared static flag, so it takes effect whichever instance is
     * used.
     */
    public void setDisableDisconnection(final boolean disableDisconnection)
    {
        AppLifecycleHandler.disableDisconnection = disableDisconnection;
    }
}
