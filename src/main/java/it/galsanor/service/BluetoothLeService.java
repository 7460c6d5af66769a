/*
 * Bound service that holds one GATT connection at a time. A client binds, gets the instance
 * through LocalBinder, calls initialize and then calls connect. Each GATT callback becomes a
 * broadcast intent: first the connection, then service discovery, which starts as soon as the link
 * is up. Writes and notification setup go through mBluetoothGatt; while there is no link they do
 * nothing or return false. When the last client unbinds, the connection is closed, and the next
 * connect opens a new one.
 */
package it.galsanor.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import it.galsanor.BLEApplication;

import java.util.List;
import java.util.UUID;

/**
 * Bound service that owns the GATT link to one gateway. Link events, write acknowledgements and
 * notifications are broadcast with the actions BLEApplication and BaseDeviceActivity listen to.
 */
public class BluetoothLeService extends Service {

    private final static String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * Receivers match on these exact strings, so changing one cuts off its listeners without any
     * error.
     */
    public final static String ACTION_GATT_CONNECTED = "com.microchip.rn4020die2.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.microchip.rn4020die2.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.microchip.rn4020die2.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.microchip.rn4020die2.ACTION_DATA_AVAILABLE";
    public final static String ACTION_DATA_WRITTEN = "com.microchip.rn4020die2.ACTION_DATA_WRITTEN";
    /**
     * EXTRA_DATA holds the value decoded with the platform's default charset; EXTRA_DATA_BYTE
     * holds the raw bytes.
     */
    public final static String EXTRA_DATA = "com.microchip.rn4020die2.EXTRA_DATA";
    public final static String EXTRA_DATA_BYTE = "com.microchip.rn4020die2.EXTRA_DATA_BYTE";

    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Address from the last connect call, used to reuse mBluetoothGatt for the same gateway.
     */
    private String mBluetoothDeviceAddress;
    private BluetoothGatt mBluetoothGatt;

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only the new state is used and status is ignored, so a failed link that ends
            // disconnected still reports ACTION_GATT_DISCONNECTED.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // Discovery starts as soon as the link is up, and its result comes in
                // onServicesDiscovered; the logged boolean only says whether discovery started.
                Log.d(TAG, "Connected, discovering services: " + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends nothing, so listeners waiting for services receive no
            // further event.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Sent whatever the status, so a receiver learns that a write ended but not whether it
            // succeeded.
            broadcastUpdate(ACTION_DATA_WRITTEN);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Read at callback time, so it holds the value the gateway just sent.
            final byte[] data = characteristic.getValue();
            final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
            intent.putExtra(EXTRA_DATA, new String(data));
            intent.putExtra(EXTRA_DATA_BYTE, data);
            sendBroadcast(intent);
        }
    };

    private void broadcastUpdate(final String action) {
        sendBroadcast(new Intent(action));
    }

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The system calls onUnbind once all clients have unbound, so the link ends with the last
        // one.
        close();
        return super.onUnbind(intent);
    }

    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Null when the device has no Bluetooth; connect then refuses every address.
        mBluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /**
     * Reconnects the existing link when the address is the same, otherwise opens a new one.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            // Same gateway with a link object still held: the link is reopened on that existing
            // object.
            return mBluetoothGatt.connect();
        }
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // With autoConnect false, this asks for a direct connection now. The outcome arrives later
        // in onConnectionStateChange, so true only means the attempt began.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        return true;
    }

    private void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            // Set to null, so writes return false and the next connect builds a new link.
            mBluetoothGatt = null;
        }
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return mBluetoothGatt != null && mBluetoothGatt.writeCharacteristic(characteristic);
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        enableRemoteUpdates(characteristic, enabled, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    public void setCharacteristicIndication(BluetoothGattCharacteristic characteristic, boolean enabled) {
        enableRemoteUpdates(characteristic, enabled, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    /**
     * Enables the updates locally and writes the client configuration descriptor (0x2902).
     */
    private void enableRemoteUpdates(BluetoothGattCharacteristic characteristic, boolean enabled, byte[] value) {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(BLEApplication.CHARACTERISTIC_NOTIFICATION_CONFIG));
        if (descriptor != null) {
            // Disabling always writes the disable value, whichever mode was enabled.
            descriptor.setValue(enabled ? value : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Null without a link; with a link, the services are known only after
        // ACTION_GATT_SERVICES_DISCOVERED.
        return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
    }
}
