/*
 * Start screen that merges three sources into one device list: gateways stored before, gateways
 * seen by a BLE scan in this session, and stored offline devices. The scan runs while the screen
 * is in front: onResume starts it and onPause stops it. Before scanning, startScan checks in turn
 * that BLE exists, that it is on and that its permissions are granted. Picking a row stores that
 * device as current and opens the device home screen. Picking an image file first turns it into an
 * offline device.
 */
package it.galsanor.activities;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import it.galsanor.R;
import it.galsanor.beans.Device;
import it.galsanor.beans.JSServiceImage;
import it.galsanor.managers.DeviceStorageManager;
import it.galsanor.managers.ServiceManager;
import it.galsanor.managers.connectors.BLEConnector;
import it.galsanor.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * The app's start: lists the gateways found by a BLE scan and the devices stored before, opens one
 * of them or an exported service image, and leads to the app settings.
 */
public class MainActivity extends BaseActivity {

    /**
     * Request codes send each result back to the right place: the first two go to onActivityResult
     * and the third to onRequestPermissionsResult.
     */
    public static final int SETTINGS_REQUEST_CODE = 1240;
    public static final int PICK_SERVICE_IMAGE_REQUEST_CODE = 1250;
    public static final int BLE_PERMISSIONS_REQUEST_CODE = 1260;

    /** What a scan and a link need at run time: from Android 12 the Bluetooth ones, before it the location. */
    private static final String[] BLE_PERMISSIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
            : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Gateways seen during this activity's life, each address only once. The list survives
     * drawContent and is only ever added to.
     */
    private final List<Device> foundDevices = new ArrayList<>();
    private DeviceAdapter deviceAdapter;
    private ImageView loader;
    /** Once refused, the permissions are asked again only from the Search button, not at each resume. */
    private boolean blePermissionsRefused;

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Scan results arrive off the main thread; moving to the main thread keeps
            // foundDevices and the adapter on one thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A gateway always advertises its name.
                    if (device.getName() == null) {
                        return;
                    }
                    // A gateway advertises over and over, so an address already found is ignored,
                    // and the list is drawn again only for a new one.
                    for (Device found : foundDevices) {
                        if (found.getDeviceAddress().equals(device.getAddress())) {
                            return;
                        }
                    }
                    foundDevices.add(new Device(device.getAddress(), device.getName(), Device.ConnectionType.BLUETOOTH));
                    drawDeviceList();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        drawContent();

        // With auto-reconnect on (the default), the device still stored as current is opened at once.
        Device currentDevice = DeviceStorageManager.getCurrentDevice(this);
        // A missing setting reads as "1", which means on; a value that is not a number becomes 0,
        // which means off.
        int autoReconnect = NumberUtils.toInt(DeviceStorageManager.getAppSettings(this, "auto_recconnect", "1"), 0);
        // Only on a fresh start: a recreated activity has a saved state and does not open the
        // device again.
        if (savedInstanceState == null && currentDevice != null && autoReconnect == 1) {
            openDevice(currentDevice);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Drawn again here so that deletions, and devices stored while away, show on return.
        drawDeviceList();
        // After a refusal, the scan waits for the Search button, so the permission prompt does not
        // come back at every resume.
        if (!blePermissionsRefused) {
            startScan();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scan runs only while this screen is in front.
        BLEConnector.getInstance(this).stopScanBLEDevice(scanCallback, loader);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SETTINGS_REQUEST_CODE:
                // The language changed: texts are drawn again in the new one.
                if (resultCode == RESULT_OK) {
                    // onActivityResult runs before onResume, and onResume then fills the new list
                    // again through drawDeviceList.
                    drawContent();
                }
                break;
            case PICK_SERVICE_IMAGE_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    openServiceImage(DeviceStorageManager.getPathFromUri(this, data.getData()));
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == BLE_PERMISSIONS_REQUEST_CODE) {
            // Read again from the granted state rather than from grantResults, so a cancelled
            // request, which gives empty results, counts as refused.
            blePermissionsRefused = !hasBLEPermissions();
            if (!blePermissionsRefused) {
                startScan();
            }
        }
    }

    private void drawContent() {
        // Replaces every view, so the loader, the adapter and the listeners below are made anew on
        // each call; foundDevices is kept.
        setContentView(R.layout.activity_main);

        ((TextView) findViewById(R.id.top_bar_title)).setText(getString(R.string.main_title));
        View settingsButton = findViewById(R.id.top_bar_settings);
        settingsButton.setVisibility(View.VISIBLE);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MainActivity.this, SettingsActivity.class), SETTINGS_REQUEST_CODE);
            }
        });

        loader = (ImageView) findViewById(R.id.main_scan_loader);
        findViewById(R.id.main_scan_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on Search counts as a new request: the refusal is forgotten and the prompt
                // may show again.
                blePermissionsRefused = false;
                startScan();
            }
        });
        findViewById(R.id.main_open_image_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // Any file type is offered; a file that is not a service image is caught when it
                // is read.
                intent.setType("*/*");
                startActivityForResult(intent, PICK_SERVICE_IMAGE_REQUEST_CODE);
            }
        });

        deviceAdapter = new DeviceAdapter(this);
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(deviceAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openDevice(deviceAdapter.getItem(position));
            }
        });
    }

    /**
     * Each call does one step. Without BLE it shows a message. With BLE off it leads to the
     * Bluetooth settings. With permissions missing it starts the prompt, whose result calls this
     * method again. Scanning starts only when all three are in place. Turning Bluetooth on and
     * coming back runs this again from onResume.
     */
    private void startScan() {
        if (!BLEConnector.isBLEAvailable(this)) {
            BLEConnector.showMessageNoBLE(this);
        } else if (!BLEConnector.isBLEOn(this)) {
            BLEConnector.showMessageActiveBLE(this, new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                    startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                }
            });
        } else if (!hasBLEPermissions()) {
            ActivityCompat.requestPermissions(this, BLE_PERMISSIONS, BLE_PERMISSIONS_REQUEST_CODE);
        } else {
            BLEConnector.getInstance(this).startScanBLEDevice(scanCallback, loader);
        }
    }

    /**
     * True only when every permission in BLE_PERMISSIONS is granted; a single missing one is
     * enough to ask again.
     */
    private boolean hasBLEPermissions() {
        for (String permission : BLE_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stored gateways, then those found by the scan and not stored yet, then the offline devices.
     */
    private void drawDeviceList() {
        // Copied into a new list, so the found and offline devices are appended to the copy and
        // not to the returned list.
        List<Device> devices = new ArrayList<>(DeviceStorageManager.getLastBLEDevices(this));
        for (Device found : foundDevices) {
            boolean stored = false;
            for (Device device : devices) {
                // Example: stored A and B plus found B and C give A, B, C, followed by the offline
                // devices. B is not listed twice, and its stored entry is the one kept.
                stored = stored || found.getDeviceAddress().equals(device.getDeviceAddress());
            }
            if (!stored) {
                devices.add(found);
            }
        }
        devices.addAll(DeviceStorageManager.getLastLocalDevices(this));
        deviceAdapter.clear();
        // clear and addAll each notify the list view, which then draws the new content.
        deviceAdapter.addAll(devices);
    }

    private void openDevice(Device device) {
        if (device.getConnectionType() == Device.ConnectionType.BLUETOOTH) {
            // The first load of a backup category after this saves the automatic backup.
            ServiceManager.setNeedServiceParametersBackup(this, true);
        }
        // Stored as current before the home screen starts; at the next start, onCreate opens this
        // same device when auto-reconnect is on.
        DeviceStorageManager.setCurrentDevice(this, device);
        startActivity(new Intent(this, HomeDeviceActivity.class));
    }

    /**
     * An exported service image becomes an offline device named after the image's gateway.
     */
    private void openServiceImage(String path) {
        // Declared outside the try, so the text that was read can be saved below once it parses.
        String json = null;
        JSServiceImage image = null;
        try {
            json = FileUtils.readFileToString(new File(path));
            image = ServiceManager.readJSServiceImageFromJson(json);
        } catch (Exception e) {
            image = null;
        }
        // An image needs both its service and its gateway name; without either one it is refused.
        if (image == null || image.getService() == null || image.getDeviceName() == null) {
            Utils.showSimpleErrorDialog(this, getString(R.string.main_open_image_error));
            return;
        }
        // No address is given, since an offline device is not reached over BLE; its id is the
        // image's gateway name.
        Device device = new Device(null, image.getDeviceName(), Device.ConnectionType.OFFLINE);
        device.setStatusGateway(image.getStatusGateway());
        DeviceStorageManager.setCurrentDevice(this, device);
        // The file text is saved as it was read, before the home screen opens.
        ServiceManager.saveServiceImageToFile(this, json);
        startActivity(new Intent(this, HomeDeviceActivity.class));
    }

    /**
     * Rows of the merged list. Each row is labelled with the device id and its connection type,
     * such as "id - OFFLINE", and has a delete button.
     */
    private class DeviceAdapter extends ArrayAdapter<Device> {

        public DeviceAdapter(Context context) {
            super(context, R.layout.simple_list_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.simple_list_item, parent, false);
            }
            final Device device = getItem(position);
            ((TextView) view.findViewById(R.id.device_name)).setText(device.getDeviceId() + " - " + device.getConnectionType());
            // Set on every bind, so a recycled row's button deletes the device it shows now, not
            // the one it held before.
            view.findViewById(R.id.delete_device_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new SweetAlertDialog(MainActivity.this, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText(getString(R.string.main_delete_device_title))
                            .setContentText(getString(R.string.main_delete_device_text))
                            .setCancelText(getString(R.string.cancel))
                            .setConfirmText(getString(R.string.confirm))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismissWithAnimation();
                                    // Removes the stored device. A gateway that is also in
                                    // foundDevices stays in the redrawn list, since that list is
                                    // not changed here.
                                    DeviceStorageManager.deleteDeviceStorage(MainActivity.this, device);
                                    drawDeviceList();
                                }
                            })
                            .show();
                }
            });
            return view;
        }
    }
}
