/*
 * Wraps the Bluetooth LE adapter as one shared instance that starts and stops a device scan,
 * spinning an optional image while it runs. Starting a scan also arms a timer that, after ten
 * seconds, posts stopScanBLEDevice to the handler, so the stop runs on the thread that created the
 * handler. Static helpers check whether the platform has the LE feature and whether the adapter is
 * on. Others show dialogs asking the user to enable LE or reporting that it is missing.
 */
package it.galsanor.managers.connectors;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import it.galsanor.R;

import java.util.Timer;
import java.util.TimerTask;

public class BLEConnector implements DeviceConnector {

	private Handler handler = new Handler();
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * True between a start and the matching stop; stopScanBLEDevice does nothing while it is
	 * false.
	 */
	private boolean mScanning;
	private Timer stopScanningTimer;

	/**
	 * Milliseconds before an automatic stop: 10000 ms is ten seconds.
	 */
	private static final long SCAN_PERIOD = 10000;

	private static BLEConnector instance = null;

	private BLEConnector(Context ctx) {
		mBluetoothAdapter = getBLEAdapter(ctx);
	}

	public static boolean isBLEAvailable(Context ctx) {
		return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	public static boolean isBLEOn(Context ctx) {
		boolean result = false;

		// Below API level 18 the result stays false, since getBLEAdapter needs BluetoothManager.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			BluetoothAdapter mBluetoothAdapter = getBLEAdapter(ctx);

			if (mBluetoothAdapter != null) {
				if (mBluetoothAdapter.isEnabled()) {
					result = true;
				}
			}
		}

		return result;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public static BluetoothAdapter getBLEAdapter(Context ctx) {
		BluetoothManager bluetoothManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
		return bluetoothManager.getAdapter();
	}

	public synchronized static BLEConnector getInstance(Context ctx) {
		if (instance == null) {
			instance = new BLEConnector(ctx);
		}

		return instance;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void startScanBLEDevice(final BluetoothAdapter.LeScanCallback callback, final ImageView loader) {
		Log.i("BLE", "BLE startScanBLEDevice");
		// stop the scan automatically after SCAN_PERIOD
		if (stopScanningTimer == null) {
			stopScanningTimer = new Timer();
			stopScanningTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							stopScanBLEDevice(callback, loader);
						}
					});
				}
			}, SCAN_PERIOD);
		}

		mScanning = true;
		mBluetoothAdapter.startLeScan(callback);

		if (loader != null) {
			// A half turn per second about the image's centre, repeated until stopScanBLEDevice
			// clears it.
			Animation rotate = new RotateAnimation(
					0, 180,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotate.setDuration(1000);
			rotate.setRepeatCount(Animation.INFINITE);
			rotate.setInterpolator(new LinearInterpolator());

			loader.startAnimation(rotate);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void stopScanBLEDevice(BluetoothAdapter.LeScanCallback callback, ImageView loader) {
		Log.i("BLE", "BLE stopScanBLEDevice");
		if (mScanning) {
			mScanning = false;
			mBluetoothAdapter.stopLeScan(callback);

			if (loader != null) {
				loader.clearAnimation();
			}

			// Clearing the timer lets the next start arm a fresh one, and an early manual stop
			// keeps the old timer from firing.
			if (stopScanningTimer != null) {
				stopScanningTimer.cancel();
				stopScanningTimer = null;
			}
		}
	}

	public boolean isScanning() {
		return mScanning;
	}

	public static void showMessageActiveBLE(Context ctx, SweetAlertDialog.OnSweetClickListener confirmCallback) {
		SweetAlertDialog dialog = new SweetAlertDialog(ctx, SweetAlertDialog.WARNING_TYPE)
				.setTitleText(ctx.getString(R.string.main_dialog_error))
				.setContentText(
						ctx.getString(R.string.home_device_enable_ble))
				.setConfirmText(ctx.getString(R.string.home_device_settings_button));

		dialog.setConfirmClickListener(confirmCallback);

		dialog.show();
	}

	public static void showMessageNoBLE(Context ctx) {
		final SweetAlertDialog dialog = new SweetAlertDialog(ctx, SweetAlertDialog.ERROR_TYPE)
				.setTitleText(ctx.getString(R.string.main_dialog_error))
				.setContentText(
						ctx.getString(R.string.home_device_no_ble));
		// Back presses and outside taps do not close the dialog, so the confirm button is the only
		// way to dismiss it.
		dialog.setCancelable(false);

		dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sweetAlertDialog) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}
}
