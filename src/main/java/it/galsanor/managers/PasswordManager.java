/*
 * Stores, reads and removes one integer per device in a private preferences file, keyed by the
 * device address.
 */
package it.galsanor.managers;

import android.content.Context;
import android.content.SharedPreferences;

import it.galsanor.beans.Device;

public class PasswordManager {

	private static final String PREFERENCES_NAME = "deviceSecure";

	public static int getDevicePwd(Context ctx, Device device) {
		SharedPreferences prefs = getPreferences(ctx);

		// A device with nothing stored reads as 0.
		return prefs.getInt(device.getDeviceAddress(), 0);
	}

	public static void removeDevicePwd(Context context, Device device) {
		SharedPreferences prefs = getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		editor.remove(device.getDeviceAddress());
		// commit writes synchronously, so the change is saved before the method returns.
		editor.commit();
	}

	public static void storeDevicePwd(Context context, Device device, Integer pwd) {
		SharedPreferences prefs = getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt(device.getDeviceAddress(), pwd);
		editor.commit();
	}

	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
}
