/*
 * Keeps one app-wide link to the Bluetooth LE service and finds the serial-data characteristics on
 * the connected device. connectToService binds the service. Once it is bound, it stores the
 * caller's callback and asks the service to connect to the given address. A receiver registered in
 * onCreate sets the connected flag from the service's broadcasts. When services are discovered,
 * the receiver runs findMldpGattService, which picks out the data and control characteristics,
 * enables notifications or indications, and reports success or failure through the stored
 * callback. disconnectFromService unbinds and clears the service reference, so a later
 * connectToService binds anew.
 */
package it.galsanor;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import it.galsanor.beans.AppLifecycleHandler;
import it.galsanor.managers.DeviceStorageManager;
import it.galsanor.service.BluetoothLeService;

import java.util.List;

public class BLEApplication extends Application {

	/**
	 * These UUID strings are compared with UUID.toString() output, which is lowercase hex, so they
	 * must stay lowercase to match.
	 */
	public final static String					CHARACTERISTIC_NOTIFICATION_CONFIG	= "00002902-0000-1000-8000-00805f9b34fb";
	public final static String					MLDP_DATA_PRIVATE_CHAR				= "00035b03-58e6-07dd-021a-08123a000301";
	private static final String					MLDP_PRIVATE_SERVICE				= "00035b03-58e6-07dd-021a-08123a000300";
	private static final String					MLDP_CONTROL_PRIVATE_CHAR			= "00035b03-58e6-07dd-021a-08123a0003ff";
	private static final String					TAG									= BLEApplication.class.getSimpleName();
	private Context								ctx;

	private ServiceConnection					mServiceConnection;

	/**
	 * Set and cleared only by the broadcast receiver; it reflects the last connect or disconnect
	 * broadcast, not whether the service is bound.
	 */
	private boolean								mConnected							= false;

	private BluetoothLeService					mBluetoothLeService;

	private BluetoothGattCharacteristic			mDataMDLP;

	private BluetoothGattCharacteristic			mControlMLDP;

	private AppLifecycleHandler					appLifecycleHandler;

	/**
	 * Stored when the service binds; findMldpGattService checks it for null before each use.
	 */
	private ServiceConnectedCallback			callback;

	@Override
	public void onCreate() {
		super.onCreate();
		Fabric.with(this, new Crashlytics());
		appLifecycleHandler = new AppLifecycleHandler();
		registerActivityLifecycleCallbacks(appLifecycleHandler);
		ctx = getApplicationContext();
		// initDeviceStorage reports failure through its return value; startup goes on after the
		// error is shown.
		boolean success = DeviceStorageManager.initDeviceStorage(ctx);
		if (!success)
			DeviceStorageManager.showErrorInitStorage(ctx);

		// also register Broadcast Receiver
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
	}

	// Code to manage Service lifecycle.
	public void connectToService(final String deviceAddress, final ServiceConnectedCallback callback) {

		// Binding happens only while no connection object exists. A second call before
		// disconnectFromService returns at once, so its address and callback are not used.
		if (mServiceConnection == null) {
			mServiceConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName componentName, IBinder service) {
					mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
					// If initialize fails, the error is only logged and connect is still attempted
					// below.
					if (!mBluetoothLeService.initialize()) {
						Log.e("Application", "HIDE Unable to initialize Bluetooth");
					}
					// The callback is stored only once the service is bound. Discovery results
					// arriving before this are dropped by the receiver, as mBluetoothLeService
					// was still null.
					BLEApplication.this.callback = callback;

					Log.d("Application", "HIDE BLE connect to address " + deviceAddress);
					boolean result = mBluetoothLeService.connect(deviceAddress);
					Log.d("Application", "HIDE BLE connect to address result " + result);
				}

				@Override
				public void onServiceDisconnected(ComponentName componentName) {
					mBluetoothLeService = null;
					Log.d("Application", "onServiceDisconnected");

				}
			};
			// BIND_AUTO_CREATE starts the service if needed. onServiceConnected runs later on the
			// main thread, so the service reference is still null when this method returns.
			Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
			bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	public void disconnectFromService() {
		if (mServiceConnection != null) {
			// unbindService throws IllegalArgumentException for a connection that is not bound.
			// The exception is logged, and the finally block still clears the connection so
			// connectToService can bind again.
			try {
				unbindService(mServiceConnection);
			} catch (final Exception e) {
				Log.e(TAG, "disconnectFromService", e);
			} finally {
				mServiceConnection = null;
			}
		}
		// Cleared even when nothing was bound, so getBluetoothLeService returns null until the
		// next bind completes.
		mBluetoothLeService = null;
	}

	public BluetoothLeService getBluetoothLeService() {
		return mBluetoothLeService;
	}

	public BluetoothGattCharacteristic getMDataMDLP() {
		return mDataMDLP;
	}

	public boolean isBLEDeviceConnected() {
		return mConnected;
	}

	public AppLifecycleHandler getAppLifecycleHandler() {
		return appLifecycleHandler;
	}

	/**
	 * Called only from the receiver after service discovery, with mBluetoothLeService already
	 * checked for null. Only the first service whose UUID matches is scanned, because of the break
	 * below. mDataMDLP is reset first, so a device lacking the data characteristic is reported
	 * through onServiceNotFounded instead of reusing an older match.
	 */
	private void findMldpGattService(List<BluetoothGattService> gattServices) {

		Log.d(TAG, "HIDE findMldpGattService " + gattServices);
		if (gattServices == null) {
			Log.d(TAG, "HIDE findMldpGattService found no Services");
			return;
		}
		String uuid = null;
		mDataMDLP = null;

		// Loops through available GATT Services.
		for (BluetoothGattService gattService : gattServices) {
			uuid = gattService.getUuid().toString();
			Log.d(TAG, "HIDE Service " + uuid);

			if (uuid.equals(MLDP_PRIVATE_SERVICE)) {
				List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
				Log.d(TAG, "HIDE gattCharacteristics  " + gattCharacteristics);

				// Loops through available Characteristics.
				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					uuid = gattCharacteristic.getUuid().toString();
					Log.d(TAG, "HIDE Found Characteristic " + uuid);
					// Found MLDP data characteristics
					if (uuid.equals(MLDP_DATA_PRIVATE_CHAR)) {
						mDataMDLP = gattCharacteristic;
						Log.d(TAG, "Found MLDP data characteristics " + mDataMDLP);
					} else if (uuid.equals(MLDP_CONTROL_PRIVATE_CHAR)) {
						// Found the MLDP control characteristic.
						mControlMLDP = gattCharacteristic;
						Log.d(TAG, "Found MLDP control characteristics");
					}
					// Checks for supported properties.
					int characteristicProperties = gattCharacteristic.getProperties();
					if ((characteristicProperties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) > 0) {
						Log.d(TAG, "findMldpGattService PROPERTY_NOTIFY | PROPERTY_INDICATE");
					}
					// A characteristic with both bits set gets both notification and indication
					// enabled.
					if ((characteristicProperties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
						mBluetoothLeService.setCharacteristicNotification(gattCharacteristic, true);
						Log.d(TAG, "findMldpGattService PROPERTY_NOTIFY");
					}
					if ((characteristicProperties & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
						mBluetoothLeService.setCharacteristicIndication(gattCharacteristic, true);
						Log.d(TAG, "findMldpGattService PROPERTY_INDICATE");
					}
					// The write-type checks run in this order, so a characteristic supporting both
					// write kinds ends up with WRITE_TYPE_NO_RESPONSE.
					if ((characteristicProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
						gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
						Log.d(TAG, "findMldpGattService PROPERTY_WRITE");
					}

					if ((characteristicProperties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
						gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
						Log.d(TAG, "findMldpGattService PROPERTY_WRITE_NO_RESPONSE");
					}
				}
				break;
			}
		}
		// Only the data characteristic decides success; the control characteristic may be missing.
		if (mDataMDLP == null) {
			Log.d(TAG, "HIDE findMldpGattService found no MLDP service");

			if (callback != null)
				callback.onServiceNotFounded();

			return;
		}

		Log.d(TAG, "HIDE findMldpGattService configured");
		// The Handler binds to the calling thread's looper. The receiver runs on the main thread,
		// so the callback is posted there 200 ms later. The callback field is read when the
		// runnable runs, not when it is posted.
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (callback != null)
					callback.onServiceConnected(mBluetoothLeService);
			}
		}, 200);

	}

	/**
	 * These action strings must match the ones checked in mGattUpdateReceiver; an action left out
	 * of this filter is never delivered.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.microchip.rn4020die2.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.microchip.rn4020die2.ACTION_GATT_DISCONNECTED");

		intentFilter.addAction("com.microchip.rn4020die2.ACTION_GATT_SERVICES_DISCOVERED");
		return intentFilter;
	}

	/*
	 * Handles various events fired by the Service.
	 * ACTION_GATT_CONNECTED: connected to a GATT server.
	 * ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	 * ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
	 */
	private final BroadcastReceiver	mGattUpdateReceiver	= new BroadcastReceiver() {
															@Override
															public void onReceive(Context context, Intent intent) {
																final String action = intent.getAction();

																if ("com.microchip.rn4020die2.ACTION_GATT_CONNECTED".equals(action)) {

																	mConnected = true;

																} else if ("com.microchip.rn4020die2.ACTION_GATT_DISCONNECTED".equals(action)) {
																	mConnected = false;
																} else if ("com.microchip.rn4020die2.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
																	if (mBluetoothLeService != null) {

																		findMldpGattService(mBluetoothLeService.getSupportedGattServices());
																	}
																}
															}
														};

	/**
	 * onServiceConnected fires after the data characteristic is found. onServiceNotFounded fires
	 * when no service or no data characteristic matched. Neither fires when the service list is
	 * null.
	 */
	public static interface ServiceConnectedCallback {

		public void onServiceConnected(BluetoothLeService bleService);

		public void onServiceNotFounded();

	}

}
