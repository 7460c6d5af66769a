/*
 * Runs one BLE device session. It loads the stored current device, and when a subclass opts in and
 * the device is online, it listens for GATT broadcasts and connects the application's BLE service.
 * It then runs a login chain of password check, service category download and device clock check
 * before it reports readiness. All traffic goes through one command slot: a JSCommand is turned
 * into JSON and written in 20-character chunks, each next chunk sent when the service reports the
 * previous write, and its reply is built from incoming packets until complete. The current
 * command, its status, the buffers and a restartable 10-second inactivity timer are shared between
 * the main thread and the receiver's handler thread. A command that ends posts its listener's
 * success or error callback to the UI thread, except a cancelled one, and a simple queue on top
 * sends commands one after another.
 */
package it.galsanor.activities;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.ViewHolder;

import it.galsanor.BLEApplication;
import it.galsanor.R;
import it.galsanor.beans.BLECommandListener;
import it.galsanor.beans.BLECommandQueueListener;
import it.galsanor.beans.BLECommandSuccessListener;
import it.galsanor.beans.BLEConnectionListener;
import it.galsanor.beans.Device;
import it.galsanor.beans.JSCommand;
import it.galsanor.beans.JSEntry;
import it.galsanor.beans.JSResult;
import it.galsanor.beans.JSStatusGateway;
import it.galsanor.beans.JsCommandStatus;
import it.galsanor.managers.DeviceStorageManager;
import it.galsanor.managers.PasswordManager;
import it.galsanor.managers.ServiceManager;
import it.galsanor.service.BluetoothLeService;
import it.galsanor.utils.Utils;
import it.galsanor.views.ServiceUpdaterStatusView;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.TimerTask;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Subclasses have to call connectToBLEDeviceIfPossible before onResume for any BLE work to happen;
 * otherwise isBLEEnabled stays false and the activity only exposes the stored device.
 */
public class BaseDeviceActivity extends BaseActivity {

    private final static String TAG = BaseDeviceActivity.class.getSimpleName();

    public final static String MLDP_DATA_PRIVATE_CHAR = "00035b03-58e6-07dd-021a-08123a000301";
    public final static String CHARACTERISTIC_NOTIFICATION_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Milliseconds of inactivity allowed per command; each chunk written, each partial packet
     * received and each change to WRITING or WAITING_FOR_RESPONSE restarts the full 10 seconds, so
     * a long transfer fails only if a single gap exceeds it.
     */
    public final static int COMMAND_EXECUTION_TIMEOUT = 10000;

    /**
     * Created in every onResume with BLE enabled and quit in onPause; GATT broadcasts are
     * delivered on its looper rather than on the main thread.
     */
    private HandlerThread receiverHandlerThread;
    private Handler receiverHandler;
    /**
     * Read from storage in onCreate and in reloadCurrentDevice; sendPassword writes the new
     * gateway status back into it and into storage.
     */
    private Device currentDevice;
    /**
     * Set only by connectToBLEDeviceIfPossible; together with isOnlineDevice it gates receiver
     * registration, the service connection and the cleanup in logoutDevice.
     */
    private boolean connectToBLEDevice;
    private BLEConnectionListener bleConnectionListener;

    /**
     * True when a stored device exists and its connection type is anything other than OFFLINE; a
     * missing device counts as offline.
     */
    private boolean isOnlineDevice;
    /**
     * Follows only the connected and disconnected broadcasts received while this activity's
     * receiver is registered.
     */
    private boolean mConnected = false;

    /**
     * Text of the reply being built; packets are appended until the whole is valid JSON or a DONE
     * marker arrives, then it is handed on and reset. It is also reset before each new command.
     */
    private String incomingMessage = "";
    /**
     * Raw bytes of the same reply, appended in step with incomingMessage; commands with a binary
     * response depend on these rather than on the text.
     */
    private byte[] incomingByte = {};
    /**
     * Write buffer for 20byte transfer
     */
    private List<String> writeBuffer = new ArrayList<>();
    /**
     * The one command in flight; non-null means the slot is busy and sendCommandOnBLE refuses new
     * commands. Cleared on success, error, timeout or cancel.
     */
    private JSCommand currentCommand;
    /**
     * WRITING while chunks go out, WAITING_FOR_RESPONSE after the last one, and null again when
     * the command ends; a completed reply is accepted only in WAITING_FOR_RESPONSE.
     */
    private JsCommandStatus currentCommandStatus;
    /**
     * Listener of currentCommand, captured when the command is sent, so the end-of-command
     * callback reaches that sender.
     */
    private BLECommandListener commandListener;

    /**
     * Pending queued commands; the head stays in place while it runs and is removed by its wrapped
     * listener, so element() returns the command being sent.
     */
    private Queue<JSCommand> writeCommandQueue = new LinkedList<>();
    /**
     * Queued commands sorted by outcome, handed to the queue listener when the queue drains and
     * then cleared.
     */
    private List<JSCommand> writeCommandQueueSuccess = new ArrayList<>();
    private List<JSCommand> writeCommandQueueError = new ArrayList<>();

    private BLECommandQueueListener writeCommandQueueListener;

    /**
     * Makes syncDate run at most once per activity instance; it is set as soon as a date reply
     * arrives, even one that cannot be parsed.
     */
    private boolean dateChecked;

    /**
     * Built during field initialization, so it is bound to the looper of the thread creating the
     * activity, the main thread; timeouts fire there while packets arrive on the receiver thread.
     */
    private Handler currentCommandTimer = new Handler();
    /**
     * The single progress dialog; touched only on the UI thread, and replaced only when none is
     * showing.
     */
    private SweetAlertDialog syncDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before content is added to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDevice = DeviceStorageManager.getCurrentDevice(this);
        if (currentDevice != null && Device.ConnectionType.OFFLINE != currentDevice.getConnectionType()) {
            isOnlineDevice = true;
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "HIDE onResume BaseDeviceActivity");
        super.onResume();
        //REFERSH SERVICE BAR STATUS
        refreshServiceUpdaterStatusView();

        // Offline devices, or screens that did not opt in, skip the receiver thread, the
        // registration and the service connection.
        if (isBLEEnabled()) {
            //CREATE THREAD FOR MANAGE SERIVE BLE SERVICE EVENTS
            // Commands are sent and time out on the main thread, so the methods that read or write
            // the current command, its status and buffers are synchronized.
            receiverHandlerThread = new HandlerThread("ht");
            receiverHandlerThread.start();
            Looper looper = receiverHandlerThread.getLooper();
            receiverHandler = new Handler(looper);

            // TIRAMISU and later accept an export flag, and RECEIVER_NOT_EXPORTED keeps other apps
            // from delivering these actions; on both paths the handler makes onReceive run on the
            // receiver thread.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), null, receiverHandler, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), null, receiverHandler);
            }

            final BLEApplication application = (BLEApplication) getApplication();
            final BluetoothLeService mBluetoothLeService = application.getBluetoothLeService();
            // Only a missing service starts the connection and the login chain; if the application
            // already holds a service, resuming just registers the receiver and checks no
            // password.
            if (mBluetoothLeService == null) {
                //SHOW SYNC DIALOG
                showSyncDialog(getString(R.string.main_update_configure_dialog), true, new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        logoutDevice();
                    }
                });

                //CONNECT TO BLE SERVICE
                application.connectToService(currentDevice.getDeviceAddress(), new BLEApplication.ServiceConnectedCallback() {
                    @Override
                    public void onServiceConnected(BluetoothLeService mBluetoothLeService) {
                        hideSyncDialog();

                        //BLE CONNECTED START CHECK LOGIN
                        BaseDeviceActivity.this.runOnUiThread(new TimerTask() {
                            @Override
                            public void run() {
                                checkPassword();
                            }
                        });
                    }

                    @Override
                    public void onServiceNotFounded() {
                        // No usable service was found: an error dialog is shown, and dismissing it
                        // in any way logs out.
                        hideSyncDialog();

                        BaseDeviceActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //SHOW DIALOG AND AUTO DISCONNECT
                                SweetAlertDialog dialog = new SweetAlertDialog(BaseDeviceActivity.this, SweetAlertDialog.ERROR_TYPE)
                                        .setTitleText(getString(R.string.service_sync_error_title))
                                        .setContentText(getString(R.string.mldp_not_supported));

                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        logoutDevice();
                                    }
                                });
                                dialog.show();
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Has to give the same result as in onResume: unregisterReceiver throws for a receiver
        // that was never registered, and receiverHandlerThread is only created there.
        if (isBLEEnabled()) {
            Log.d(TAG, "HIDE unregisterReceiver");
            unregisterReceiver(mGattUpdateReceiver);
            // quit drops any messages still queued on the thread; a new thread is made on the next
            // resume.
            receiverHandlerThread.quit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Redraws the status bar when the current layout has one; layouts without it are skipped.
     */
    public void refreshServiceUpdaterStatusView() {
        ServiceUpdaterStatusView statusView = getServiceUpdaterStatusView();
        if (statusView != null) {
            statusView.drawContent();
        }
    }

    public ServiceUpdaterStatusView getServiceUpdaterStatusView() {
        // Null when the current layout has no view with this id.
        return (ServiceUpdaterStatusView) findViewById(R.id.service_updater_status_bar);
    }

    public Device getCurrentDevice() {
        return currentDevice;
    }


    /**
     * Replaces the in-memory device with the stored one; isOnlineDevice is not recomputed.
     */
    public void reloadCurrentDevice() {
        currentDevice = DeviceStorageManager.getCurrentDevice(this);
    }

    /**
     * Persists the in-memory device, including any gateway status set on it.
     */
    public void updateCurrentDevice() {
        DeviceStorageManager.setCurrentDevice(this, currentDevice);
    }

    public boolean isOnlineDevice() {
        return isOnlineDevice;
    }

    public boolean isOfflineDevice() {
        return !isOnlineDevice;
    }

    /**
     * Only records the request; the receiver and the service connection are set up in the next
     * onResume, so this has to be called before that.
     */
    protected void connectToBLEDeviceIfPossible(BLEConnectionListener bleConnectionListener) {
        this.bleConnectionListener = bleConnectionListener;
        connectToBLEDevice = true;
    }

    /**
     * Both conditions have to hold; the result decides registration in onResume, unregistering in
     * onPause and the cleanup in logoutDevice.
     */
    public boolean isBLEEnabled() {
        return isOnlineDevice && connectToBLEDevice;
    }

    /**
     * The application tracks the link for every screen, including those opened once it was up.
     */
    public boolean isBLEDeviceConnected() {
        return mConnected || ((BLEApplication) getApplication()).isBLEDeviceConnected();
    }

    /**
     * Return true if connection succeed
     */
    public boolean reconnectBLEDevice() {
        // Asks the service to connect to the stored address again; the application's service has
        // to exist already.
        BLEApplication application = (BLEApplication) getApplication();
        BluetoothLeService mBluetoothLeService = application.getBluetoothLeService();
        return mBluetoothLeService.connect(currentDevice.getDeviceAddress());
    }

    /**
     * The four actions the BLE service broadcasts: link up, link down, a packet received and a
     * write finished.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.microchip.rn4020die2.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.microchip.rn4020die2.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.microchip.rn4020die2.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.microchip.rn4020die2.ACTION_DATA_WRITTEN");
        return intentFilter;
    }

    // Receives the GATT events broadcast by the BLE service.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Connection changes are forwarded to the subclass listener on the UI thread, and the
            // options menu is rebuilt.
            if ("com.microchip.rn4020die2.ACTION_GATT_CONNECTED".equals(action)) {
                mConnected = true;
                updateConnectionState(true);
                invalidateOptionsMenu();
            } else if ("com.microchip.rn4020die2.ACTION_GATT_DISCONNECTED".equals(action)) {
                mConnected = false;
                updateConnectionState(false);
                invalidateOptionsMenu();
            } else if ("com.microchip.rn4020die2.ACTION_DATA_AVAILABLE".equals(action)) {
                Log.d(TAG, " BLE.onReceive ACTION_DATA_AVAILABLE");
                // The same packet arrives both as text and as raw bytes; both are added to the
                // reply being built.
                final String dataValue = intent.getStringExtra("com.microchip.rn4020die2.EXTRA_DATA");
                final byte[] dataByte = intent.getByteArrayExtra("com.microchip.rn4020die2.EXTRA_DATA_BYTE");
                processIncomingPacket(dataValue, dataByte);
            } else if ("com.microchip.rn4020die2.ACTION_DATA_WRITTEN".equals(action)) {
                Log.d(TAG, " BroadcastReceiver.onReceive ACTION_DATA_WRITTEN");
                try {
                    // Each finished write sends the next chunk, so chunks go out strictly one at a
                    // time; a refused write is only logged here, and the command then ends by
                    // timeout because nothing restarts the timer.
                    writePacketWithBuffer();
                } catch (Exception e) {
                    Log.e(TAG, "BroadcastReceiver.onReceive", e);
                }
            }
        }
    };

    /**
     * Posted to the UI thread because it is called from the receiver thread.
     */
    private void updateConnectionState(final boolean connected) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                bleConnectionListener.onBLEConnectionStateChange(connected);
            }
        });
    }

    /**
     * Called only on the receiver thread; incomplete packets restart the timeout, and a completed
     * reply is handed on and the buffers are emptied.
     */
    private synchronized void processIncomingPacket(String data, byte[] dataByte) {
        Log.d(TAG, "BLE processIncomingPacket " + data + " - " + data.length());

        //ADD CURRENT MESSAGE TO INCOMING DATA
        incomingMessage = incomingMessage + data;
        incomingByte = ArrayUtils.addAll(incomingByte, dataByte);

        //CHK IS MESSAGE COMPLETE OR NOT
        boolean isBinaryCommand = currentCommand != null ? currentCommand.isBinaryResponse() : false;
        // Text replies complete when the accumulated text parses as JSON. The DONE marker is
        // tested on this packet alone, so for a binary reply it has to arrive inside one packet:
        // packets {"R":"DO and NE"} complete a text reply on the second packet through the JSON
        // test, while for a binary one neither packet matches.
        if ((!isBinaryCommand && Utils.isJSONValid(incomingMessage)) //IS VALID JSON
            || (data != null && data.endsWith("{\"R\":\"DONE\"}"))) {    //CHK LOG COMPLETED OK
            //MESSAGE COMPLETE
            incomingPacketTransferCompleted(incomingMessage, incomingByte);
            // The buffers are emptied after the hand-off whether or not a command accepted the
            // reply.
            incomingMessage = "";
            incomingByte = new byte[]{};
        } else {
            //CHECK AND RESET TIMER
            startOrTouchCommandTimer();
        }
    }

    /**
     * Runs with the lock held by processIncomingPacket; this is the only path to
     * COMPLETED_SUCCESS, carrying the reply text and bytes as the two callback parameters.
     */
    private void incomingPacketTransferCompleted(String data, byte[] dataByte) {
        Log.d(TAG, "incomingPacketTransferCompleted " + data);

        // Data that completes while writing or idle is logged and dropped; the caller resets
        // the buffers once this returns.
        if (currentCommandStatus == JsCommandStatus.WAITING_FOR_RESPONSE) {
            //MSG RECEIVED CORRECTLY
            changeCurrentCommandCommandStatus(JsCommandStatus.COMPLETED_SUCCESS, data, dataByte);
        } else {
            //THE SYSTEM IS NOT IN WAIT FOR RESPONSE
            Log.w(TAG, "Unexpected data from BLE.data = " + data);
        }
    }

    /**
     * Init the command write process
     */
    private void writeCurrentCommandOnBLE() throws Exception {
        //TRANSFORM JSCOMMAND TO JSON FOR 20BYTE TRANSFER
        String text = currentCommand.toJson();

        //SPLIT JSON IN SUB JSON WITH LENGTH = PACKET_SIZE
        int PACKET_SIZE = 20;

        // Ceiling division sizes the list: a 45-character JSON gives (45+19)/20 = 3 chunks of 20,
        // 20 and 5 characters. An empty JSON gives no chunks, so nothing is written and the
        // command stays in WRITING until the timeout.
        writeBuffer = new ArrayList<>((text.length() + PACKET_SIZE - 1) / PACKET_SIZE);
        for (int start = 0; start < text.length(); start += PACKET_SIZE) {
            writeBuffer.add(text.substring(start, Math.min(text.length(), start + PACKET_SIZE)));
        }

        // Sends only the first chunk; the rest follow one per ACTION_DATA_WRITTEN broadcast.
        writePacketWithBuffer();
    }

    /**
     * Continue searching for next data to write in the order in the buffer
     *
     * @return always true
     */
    private synchronized boolean writePacketWithBuffer() throws Exception {
        BLEApplication application = (BLEApplication) getApplication();
        BluetoothLeService mBluetoothLeService = application.getBluetoothLeService();
        BluetoothGattCharacteristic mDataMDLP = application.getMDataMDLP();
        // An empty buffer does nothing, as when a write report arrives after the last chunk or
        // after an abort cleared the buffer.
        if (writeBuffer.size() > 0) {
            Log.d(TAG, "Write 20 byte packet, packets left: " + writeBuffer.size());

            // A refused write leaves the chunk at the head and throws; called from
            // sendCommandOnBLE this ends the command with an error, while called from the receiver
            // it is only logged.
            mDataMDLP.setValue(writeBuffer.get(0));
            boolean writeResult = mBluetoothLeService.writeCharacteristic(mDataMDLP);
            if (!writeResult) {
                throw new IllegalStateException("Error writePacketWithBuffer");
            } else {
                // The head is removed only after the write is accepted, which keeps the chunks in
                // order.
                writeBuffer.remove(writeBuffer.get(0));
                if (writeBuffer.size() == 0) {
                    Log.d(TAG, "Command writing FINSIH.Start WAIT FOR RESPONSE");
                    // Switching to WAITING_FOR_RESPONSE restarts the timer, giving the device a
                    // fresh 10 seconds to answer.
                    changeCurrentCommandCommandStatus(JsCommandStatus.WAITING_FOR_RESPONSE);
                } else {
                    startOrTouchCommandTimer();
                }
            }
        }
        return true;
    }

    /**
     * Wraps a value-writing command in UI: a progress dialog, then a success dialog and a sound
     * when the reply reports DONE, or an error dialog that shows the command's JSON. The caller's
     * listener runs only once the success dialog is dismissed; it is never called on a command
     * error or a reply that is not done.
     */
    public void sendCommandUpdateValueOnBLE(final JSCommand command, final BLECommandSuccessListener commandListener) {
        showSyncDialog(getString(R.string.main_update_update_device));

        // Replaces any listener already set on the command.
        command.setCommandListener(new BLECommandListener() {
            @Override
            public void onBLECommandError(String error) {
                Log.e(TAG, "onBLECommandError " + error);
                hideSyncDialog();
            }

            @Override
            public void onBLECommandSuccess(final String data, final byte[] dataByte) {
                Log.d(TAG, "onBLEMessageReaded " + data);
                hideSyncDialog();

                JSResult result = JSResult.fromJson(data);
                if (result.isDone()) {
                    SweetAlertDialog sad = new SweetAlertDialog(BaseDeviceActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                            .setTitleText(getString(R.string.service_sync_success_title))
                            .setContentText(getString(R.string.service_sync_success_messagge));
                    sad.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (commandListener != null) {
                                commandListener.onBLECommandSuccess(data, dataByte);
                            }
                        }
                    });
                    sad.show();
                    Utils.playSound(BaseDeviceActivity.this);

                } else {
                    Log.e(TAG, "Error for write " + result + " " + result.getResult());
                    String error = getString(R.string.service_sync_error_messagge);
                    // Adds the sent JSON to the error text so the user sees which command was
                    // refused.
                    error += command.toJson() + "\n";
                    new SweetAlertDialog(BaseDeviceActivity.this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText(getString(R.string.service_sync_error_title))
                            .setContentText(error)
                            .show();
                }
            }
        });

        sendCommandOnBLE(command);
    }

    /**
     * Synchronized with the other command methods, so the abort cannot run in the middle of a
     * chunk write or a status change.
     */
    public synchronized void sendCommandAbortOnBLE() {
        /**
         * TO ABORT COMMAND MUST SEND A # COMMAND
         * THE # COMMAND INTERRUPTS THE RUNNING COMMANDS.
         */
        try {
            Log.d(TAG, "sendCommandAbortOnBLE currentCommand" + currentCommand);
            if (currentCommand == null) {
                Log.w(TAG, "No command to abort");
            } else {
                BLEApplication application = (BLEApplication) getApplication();
                BluetoothLeService mBluetoothLeService = application.getBluetoothLeService();
                BluetoothGattCharacteristic mDataMDLP = application.getMDataMDLP();
                // "#" is written straight into the characteristic as one packet, outside the chunk
                // buffer.
                mDataMDLP.setValue("#");
                boolean writeResult = mBluetoothLeService.writeCharacteristic(mDataMDLP);
                // The command is cleared only when the abort write is accepted; CANCELLED posts no
                // callback, so its listener, including a queue wrapper, hears nothing. If the
                // write is refused, the command keeps running and can still end normally or by
                // timeout.
                if (writeResult) {
                    // The chunks of the cancelled command not yet written are dropped.
                    writeBuffer.clear();
                    changeCurrentCommandCommandStatus(JsCommandStatus.CANCELLED, "Cancelled by user");
                } else {
                    Log.e(TAG, "Can't abort currentCommand = " + currentCommand);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "sendCommandAbortOnBLE", e);
        }
    }

    /**
     * Overwrites any listener on the command, then sends it through the single command slot.
     */
    public void sendCommandOnBLE(final JSCommand command, final BLECommandListener commandListener) {
        command.setCommandListener(commandListener);
        sendCommandOnBLE(command);
    }


    /**
     * Permette la scrittura in sequenza di comandi
     */
    public void sendCommandsOnBLEWithQueue(List<JSCommand> commands, final BLECommandQueueListener queueListener) {
        // Starting a queue discards any earlier queue and its recorded results.
        writeCommandQueue.clear();
        writeCommandQueueSuccess.clear();
        writeCommandQueueError.clear();
        writeCommandQueueListener = queueListener;

        for (final JSCommand command : commands) {
            /**
             * The listener to do to change class variable and do the next element of the queue
             */
            final BLECommandListener cl = command.getCommandListener();
            command.setCommandListener(new BLECommandListener() {

                @Override
                public void onBLECommandError(String error) {
                    if (cl != null) {
                        cl.onBLECommandError(error);
                    }
                    writeCommandQueueError.add(command);
                    // poll removes the head, which is this command while the queue runs in order.
                    writeCommandQueue.poll();
                    nextStepWriteCommandsQueue();
                }

                @Override
                public void onBLECommandSuccess(String data, byte[] dataByte) {
                    if (cl != null) {
                        cl.onBLECommandSuccess(data, dataByte);
                    }
                    writeCommandQueueSuccess.add(command);
                    writeCommandQueue.poll();
                    nextStepWriteCommandsQueue();
                }
            });

            writeCommandQueue.add(command);
        }

        // Sends only the head; each later command is started from the previous one's callback,
        // which runs on the UI thread.
        startWriteCommandsQueue();
    }

    private void startWriteCommandsQueue() {
        Log.d(TAG, "startWriteCommandsQueue " + writeCommandQueue.size());
        // An empty list sends nothing, and since no callback fires, onBLECommandQueueComplete is
        // not called for it.
        if (writeCommandQueue.size() > 0) {
            JSCommand command = writeCommandQueue.element();
            sendCommandOnBLE(command);
        }
    }

    private void nextStepWriteCommandsQueue() {
        if (!writeCommandQueue.isEmpty()) {
            // If the slot is still busy, sendCommandOnBLE calls this command's error listener at
            // once, which records it as failed and moves on to the next.
            sendCommandOnBLE(writeCommandQueue.element());
        } else {
            if (writeCommandQueueListener != null) {
                //NO OTHER COMMAND STOP LISTENING
                writeCommandQueueListener.onBLECommandQueueComplete(writeCommandQueueSuccess, writeCommandQueueError);
            }
            //CLEAN ARRAY
            writeCommandQueueSuccess.clear();
            writeCommandQueueError.clear();
            writeCommandQueueListener = null;
        }
    }


    /**
     * Pending commands are dropped first so nothing more is sent; the running one is aborted, and
     * since CANCELLED posts no callback, the queue listener is not told the queue ended.
     */
    public void stopWriteCommandsQueue() {
        writeCommandQueue.clear();
        sendCommandAbortOnBLE();
    }

    /**
     * Send a command using the listener already set on it
     */
    public synchronized void sendCommandOnBLE(JSCommand command) {
        try {
            Log.d(TAG, "sendCommandOnBLE currentCommand = " + currentCommand);
            // A second command is refused at once through its own listener, on the caller's
            // thread, and the running command is left alone.
            if (currentCommand != null) {
                if (command.getCommandListener() != null) {
                    command.getCommandListener().onBLECommandError("Comando " + currentCommand.toString() + " ancora in esecuzione");
                }
            } else {
                currentCommand = command;
                commandListener = command.getCommandListener();

                // Drops partial text and bytes left from an earlier command so they can't prefix
                // this response.
                incomingMessage = "";
                incomingByte = new byte[]{};
                // WRITING starts the timeout before the first chunk is written.
                changeCurrentCommandCommandStatus(JsCommandStatus.WRITING);
                writeCurrentCommandOnBLE();
            }
        } catch (Exception e) {
            Log.e(TAG, "sendCommandOnBLE", e);
            // Any exception, including a refused first chunk, ends the command with an error,
            // which frees the slot and posts the error to its listener.
            changeCurrentCommandCommandStatus(JsCommandStatus.COMPLETED_ERROR, "Exception e" + e);
        }
    }

    /**
     * Passes no parameters; used only for WRITING and WAITING_FOR_RESPONSE, whose branch reads
     * none.
     */
    private void changeCurrentCommandCommandStatus(JsCommandStatus commandStatus) {
        changeCurrentCommandCommandStatus(commandStatus, null);
    }

    /**
     * The end states COMPLETED_ERROR, COMPLETED_SUCCESS and CANCELLED stop the timer and free the
     * slot before any callback runs, so a listener can send its next command straight away; any
     * other state restarts the timer. param carries the error text for COMPLETED_ERROR and the
     * text and bytes for COMPLETED_SUCCESS.
     */
    private synchronized void changeCurrentCommandCommandStatus(JsCommandStatus commandStatus, final Object... param) {
        Log.d(TAG, "changeCurrentCommandCommandStatus command->" + currentCommand + " status->" + commandStatus);

        currentCommandStatus = commandStatus;
        // The listener of the command that ends here, even if another command has started by the
        // time the posted callback runs.
        final BLECommandListener commandListener = this.commandListener;

        switch (currentCommandStatus) {
            case COMPLETED_ERROR:
                //REMOVE TIMER
                currentCommandTimer.removeCallbacks(runTimeoutError);
                currentCommand = null;
                currentCommandStatus = null;
                if (commandListener != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            commandListener.onBLECommandError((String) param[0]);
                        }
                    });
                }
                break;

            case COMPLETED_SUCCESS:
                //REMOVE TIMER
                currentCommandTimer.removeCallbacks(runTimeoutError);
                currentCommand = null;
                currentCommandStatus = null;
                if (commandListener != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            commandListener.onBLECommandSuccess((String) param[0], (byte[]) param[1]);
                        }
                    });
                }
                break;

            case CANCELLED:
                //REMOVE TIMER
                currentCommandTimer.removeCallbacks(runTimeoutError);
                currentCommand = null;
                currentCommandStatus = null;
                break;

            default:
                //CHECK AND RESET TIMER
                startOrTouchCommandTimer();
                break;
        }
    }

    /**
     * Check command timeout and reset timer
     */
    private void startOrTouchCommandTimer() {
        // No timer is started while idle, so a stray packet with no command in flight schedules no
        // timeout.
        if (currentCommand != null) {
            //REMOVE TIMER
            currentCommandTimer.removeCallbacks(runTimeoutError);
            currentCommandTimer.postDelayed(runTimeoutError, COMMAND_EXECUTION_TIMEOUT);
        }
    }

    /**
     * Posted on currentCommandTimer, so it runs on the main thread and takes the same lock as
     * packet handling, ending the command with the error text "Command Timeout".
     */
    private Runnable runTimeoutError = new Runnable() {
        @Override
        public void run() {
            changeCurrentCommandCommandStatus(JsCommandStatus.COMPLETED_ERROR, "Command Timeout");
        }
    };

    /**
     * Shows a progress dialog the user cannot dismiss.
     */
    public void showSyncDialog(final String text) {
        showSyncDialog(text, false, null);
    }

    /**
     * Can be called from any thread, since the work is posted to the UI thread; if a dialog is
     * already showing, the call is ignored and the first call's title and cancel behaviour remain.
     */
    public void showSyncDialog(final String text, final boolean cancelable, final SweetAlertDialog.OnSweetClickListener cancelListener) {
        Log.d(TAG, "HIDE showSyncDialog " + syncDialog);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (syncDialog == null || !syncDialog.isShowing()) {
                    syncDialog = new SweetAlertDialog(BaseDeviceActivity.this, SweetAlertDialog.PROGRESS_TYPE);
                    syncDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.orange));
                    syncDialog.setTitleText(text);
                    syncDialog.setCancelable(cancelable);
                    if (cancelable) {
                        syncDialog.setCancelText(getString(R.string.cancel));
                        syncDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                // The cancel button dismisses without nulling syncDialog;
                                // isShowing then lets the next showSyncDialog create a new dialog.
                                syncDialog.dismiss();
                                if (cancelListener != null) {
                                    cancelListener.onClick(syncDialog);
                                }
                            }
                        });
                    }
                    syncDialog.show();
                }
            }
        });
    }

    public void hideSyncDialog() {
        Log.d(TAG, "HIDE hideSyncDialog " + syncDialog);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (syncDialog != null) {
                    try {
                        /* Could be already hidden */
                        syncDialog.dismiss();
                        // Nulled only after dismiss returns normally; if dismiss throws, the
                        // reference is kept.
                        syncDialog = null;
                    } catch (Exception e) {
                        Log.e(TAG, "hideSyncDialog", e);
                    }
                }
            }
        });
    }

    public void showErrorDialog(final String error) {
        Log.d(TAG, "HIDE showErrorDialog " + error);
        // Posted to the UI thread so command callbacks and background code can call it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new SweetAlertDialog(BaseDeviceActivity.this, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(getString(R.string.service_sync_error_title))
                        .setContentText(error)
                        .show();
            }
        });
    }

    private void checkPassword() {
        int pwd = PasswordManager.getDevicePwd(this, currentDevice);
        //FOUND STORED PWD
        if (pwd != 0) {
            sendPassword("" + pwd, true, false, null);
        } else {
            showPasswordPopup(false, null);
        }
    }

    /**
     * In changePasswordMode the popup is used to change the access level instead of logging in:
     * closing it keeps the session, and successListener is passed on to sendPassword.
     */
    protected void showPasswordPopup(final boolean changePasswordMode, final BLECommandSuccessListener successListener) {
        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headerView = vi.inflate(R.layout.dialog_header, null);
        TextView titleInput = (TextView) headerView.findViewById(R.id.header_title);
        titleInput.setText(getString(R.string.home_device_check_password));

        View footerView = vi.inflate(R.layout.dialog_footer, null);
        View editView = vi.inflate(R.layout.new_device_password, null);
        editView.setClickable(true);
        editView.setFocusableInTouchMode(true);

        final EditText pwdInput = (EditText) editView.findViewById(R.id.password);
        pwdInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    Utils.setDefaultKeyboardHidden(BaseDeviceActivity.this, pwdInput);
                }
            }
        });

        final CheckBox savePwdInput = (CheckBox) editView.findViewById(R.id.password_save);
        final DialogPlus dialogPwd = DialogPlus.newDialog(this)
                .setHeader(headerView)
                .setFooter(footerView)
                .setGravity(Gravity.CENTER)
                .setContentHolder(new ViewHolder(editView))
                .setExpanded(false)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialogPlus, View view) {
                        // Both close buttons behave alike: in login mode closing logs out and
                        // finishes the activity.
                        if (view.getId() == R.id.footer_close_button) {
                            //CLOSE AND LOGOUT
                            dialogPlus.dismiss();
                            if (!changePasswordMode) {
                                logoutDevice();
                            }
                        } else if (view.getId() == R.id.header_close_btn) {
                            //CLOSE AND LOGOUT
                            dialogPlus.dismiss();
                            if (!changePasswordMode) {
                                logoutDevice();
                            }
                        } else if (view.getId() == R.id.footer_confirm_button) {
                            //CHK PASSWORD
                            dialogPlus.dismiss();
                            // The typed text is sent as entered; sendPassword turns empty or
                            // non-numeric input into 0.
                            String password = pwdInput.getText().toString();
                            sendPassword(password, savePwdInput.isChecked(), changePasswordMode, successListener);
                        }

                    }
                })
                .setOnDismissListener(new OnDismissListener() {
                    // Hides the keyboard however the dialog is closed.
                    @Override
                    public void onDismiss(DialogPlus dialogPlus) {
                        Utils.setDefaultKeyboardHidden(BaseDeviceActivity.this, pwdInput);
                    }
                })
                .create();
        dialogPwd.show();
    }

    /**
     * Sends command 1 with the password and reads the reply. A link error is checked first; then
     * the check fails on a password error, on a reply without gateway status, or, in change mode,
     * on a password level equal to the device's stored one. On success the password is saved or
     * forgotten, the new gateway status is stored and the chain continues with
     * loadServiceCategory.
     */
    public void sendPassword(final String password, final boolean saveOnDevice, final boolean changePasswordMode, final BLECommandSuccessListener successListener) {
        final JSCommand command = new JSCommand();
        // NumberUtils.toInt gives 0 for empty or non-numeric text, so "12a" is sent as password 0.
        final int passwordInt = NumberUtils.toInt(password);
        command.setCommand(1);
        command.setPassword(passwordInt);
        command.setCommandListener(new BLECommandListener() {
            @Override
            public void onBLECommandError(String error) {
                Log.e(TAG, "onBLECommandError " + error);
                hideSyncDialog();

                //SHOW ERROR DIALOG, NOT ABLE TO ADVANCE
                showErrorDialog(error);
            }

            @Override
            public void onBLECommandSuccess(final String data, final byte[] dataByte) {
                Log.d(TAG, "onBLEMessageReaded " + data);
                hideSyncDialog();

                //CHECK RES
                try {
                    JSResult result = JSResult.fromJson(data);
                    JSStatusGateway statusGateway = ServiceManager.readJSStatusGatewayFromJson(data);

                    boolean linkError = result.isErrorLink();
                    // In change mode an unchanged level counts as a failure.
                    boolean pwdCheckFail = result.isPwdError()
                                           || statusGateway == null
                                           || (changePasswordMode && statusGateway.getPasswordLevel() == currentDevice.getStatusGateway().getPasswordLevel());

                    // On a link error only the cancel button acts, logging out in login mode; the
                    // stored password is kept.
                    if (linkError) {
                        new SweetAlertDialog(BaseDeviceActivity.this, SweetAlertDialog.WARNING_TYPE)
                                .setTitleText(getString(R.string.main_dialog_error))
                                .setContentText(getString(R.string.home_device_elink_error_dialog))
                                .setCancelText(getString(R.string.cancel))
                                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        if (!changePasswordMode)
                                            logoutDevice();
                                        sweetAlertDialog.dismissWithAnimation();
                                    }
                                })
                                .show();
                    } else if (pwdCheckFail) {
                        //WARNING IF PWD CHECK FAIL, NO STATUS, OR LEVEL UNCHANGED IN CHANGE PASSWORD MODE
                        PasswordManager.removeDevicePwd(BaseDeviceActivity.this, currentDevice);
                        // Retry reopens the popup in the same mode; cancel logs out in login mode.
                        new SweetAlertDialog(BaseDeviceActivity.this, SweetAlertDialog.WARNING_TYPE)
                                .setTitleText(getString(R.string.home_device_password_error_title))
                                .setContentText(getString(R.string.home_device_password_error_text))
                                .setCancelText(getString(R.string.cancel))
                                .setConfirmText(getString(R.string.retry))
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.dismissWithAnimation();
                                        showPasswordPopup(changePasswordMode, successListener);
                                    }
                                })
                                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        if (!changePasswordMode)
                                            logoutDevice();
                                        sweetAlertDialog.dismissWithAnimation();
                                    }
                                })
                                .show();
                    } else {
                        //STORE DEVICE PWD LOCALLY IF REQUESTED
                        if (saveOnDevice) {
                            // A ticked box, or a stored password that passed, is kept for the next
                            // automatic login; an unticked box forgets any stored one.
                            PasswordManager.storeDevicePwd(BaseDeviceActivity.this, currentDevice, passwordInt);
                        } else {
                            PasswordManager.removeDevicePwd(BaseDeviceActivity.this, currentDevice);
                        }

                        //PASSWORD CHECK COMPLETED
                        //SAVE NEW STATUS TO PREF
                        currentDevice.setStatusGateway(statusGateway);
                        // Both the in-memory device and storage get the new status, so later
                        // reloadCurrentDevice calls see it.
                        DeviceStorageManager.setCurrentDevice(BaseDeviceActivity.this, currentDevice);

                        // The chain continues in change mode too; the date check inside it runs
                        // only if it never received a reply before, because of dateChecked.
                        loadServiceCategory();

                        if (changePasswordMode && successListener != null) {
                            // Called right after the category request is sent, before its reply
                            // arrives.
                            successListener.onBLECommandSuccess(data, dataByte);
                        }
                    }
                } catch (Exception e) {
                    //IS BAD JSON
                    Log.e(TAG, "Error onBLEMessageReaded", e);
                    // A reply that fails to parse shows the generic sync error and stops the
                    // chain.
                    showErrorDialog(getString(R.string.home_device_sync_service_error));
                }

            }
        });

        //SEND COMMAND VIA BLE
        showSyncDialog(getString(R.string.home_device_check_password));
        // The dialog goes up first; each callback hides it.
        sendCommandOnBLE(command);
    }

    /**
     * CHECK DATE
     */
    private void syncDate() {
        // Reads the device clock (command 0, attribute 3). The connection becomes ready only when
        // the clock matches or updateDate has rewritten it; a valid reply with an empty date, a
        // mismatch, or an RTC alarm in the stored gateway status all prompt for a rewrite, and
        // declining leaves onBLEConnectionReady uncalled.
        if (!dateChecked) {
            final JSCommand command = new JSCommand();
            command.setCommand(0);
            command.setCommandAttribute(3);
            command.setCommandListener(new BLECommandListener() {
                @Override
                public void onBLECommandError(String error) {
                    Log.e(TAG, "onBLECommandError " + error);
                    hideSyncDialog();

                    //SHOW ERROR DIALOG, NOT ABLE TO ADVANCE
                    showErrorDialog(error);
                }

                @Override
                public void onBLECommandSuccess(final String data, final byte[] dataByte) {
                    Log.d(TAG, "onBLEMessageReaded " + data);
                    hideSyncDialog();

                    // Set before parsing, so a reply with an unreadable date is not asked for
                    // again.
                    dateChecked = true;

                    //READ DEVICE DATE
                    try {
                        if (ServiceManager.isValidJSONForJSEntry(data)) {
                            boolean dateOk = false;
                            JSEntry dateEntry = ServiceManager.readJSEntryFromJson(data);
                            String dateValue = dateEntry.getDateTime();
                            if (StringUtils.isNotBlank(dateValue)) {
                                // The value is the timestamp followed by one weekday digit: a
                                // 15-character value splits into the 14-character yyyyMMddHHmmss
                                // part and the final character.
                                String date = dateValue.substring(0, dateValue.length() - 1);
                                String day = dateValue.substring(dateValue.length() - 1, dateValue.length());
                                Date now = new Date();
                                int currentDay = Utils.getDayOfTheWeek();
                                // Parsed in the phone's default time zone.
                                Date deviceDate = DateUtils.parseDate(date, "yyyyMMddHHmmss");
                                Log.d(TAG, "now=" + now + " deviceDate=" + deviceDate);
                                //CHECK TIME DIFF RANGE = 60sec
                                boolean sameDate = Math.abs((deviceDate.getTime() - now.getTime()) / 1000) <= 60;
                                // A non-numeric weekday becomes 0, which then has to equal
                                // Utils.getDayOfTheWeek().
                                boolean sameDay = NumberUtils.toInt(day) == currentDay;
                                Log.d(TAG, "sameDate=" + sameDate + " sameDay=" + sameDay);
                                // An active RTC alarm forces the rewrite prompt even when the
                                // clock matches.
                                dateOk = sameDate && sameDay && !currentDevice.getStatusGateway().isAlarmRTCOn();
                            }

                            if (!dateOk) {
                                new SweetAlertDialog(BaseDeviceActivity.this, SweetAlertDialog.WARNING_TYPE)
                                        .setTitleText(getString(R.string.home_device_sync_date_title))
                                        .setContentText(getString(R.string.home_device_sync_date_text))
                                        .setCancelText(getString(R.string.cancel))
                                        .setConfirmText(getString(R.string.confirm))
                                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sDialog) {
                                                // updateDate only sends its command, so the dialog
                                                // closes before the write completes.
                                                updateDate();
                                                sDialog.dismissWithAnimation();
                                            }
                                        })
                                        .show();
                            } else {
                                //BLE PROCEDURE COMPLETED
                                if (bleConnectionListener != null) {
                                    bleConnectionListener.onBLEConnectionReady();
                                }
                            }
                        } else {
                            Log.d(TAG, "Error onBLEMessageReaded format");
                            // An unexpected format shows an error and stops the chain without
                            // onBLEConnectionReady.
                            Utils.showSimpleErrorDialog(BaseDeviceActivity.this, getString(R.string.home_device_loading_date_error));
                        }
                    } catch (Exception e) {
                        //IS BAD JSON
                        Log.e(TAG, "Error onBLEMessageReaded", e);
                    }

                }
            });

            //SEND COMMAND VIA BLE
            showSyncDialog(getString(R.string.home_device_loading_date));
            sendCommandOnBLE(command);

        }
    }

    /**
     * Requests the service categories (command 0, attribute 0, value 255), saves the raw reply to
     * a file and continues with syncDate; an error or a bad format stops the chain.
     */
    private void loadServiceCategory() {
        final JSCommand command = new JSCommand();
        command.setCommand(0);
        command.setCommandAttribute(0);
        command.setValue(255);
        command.setCommandListener(new BLECommandListener() {
            @Override
            public void onBLECommandError(String error) {
                Log.e(TAG, "onBLECommandError " + error);
                // Command errors only hide the dialog here; no message is shown.
                hideSyncDialog();
            }

            @Override
            public void onBLECommandSuccess(final String data, final byte[] dataByte) {
                Log.d(TAG, "onBLEMessageReaded " + data);
                hideSyncDialog();
                //READ SRVC LIST
                if (ServiceManager.isValidJSONForJSEntry(data)) {
                    ServiceManager.saveServiceCategoriesToFile(BaseDeviceActivity.this, data);
                    syncDate();
                } else {
                    Log.d(TAG, "Error onBLEMessageReaded format");
                    Utils.showSimpleErrorDialog(BaseDeviceActivity.this, getString(R.string.home_device_sync_service_error));
                }

            }
        });

        //SEND COMMAND VIA BLE
        showSyncDialog(getString(R.string.home_device_loading_title));
        sendCommandOnBLE(command);
    }

    /**
     * Writes the phone's current time (command 1, attribute 3); any reply, whatever it contains,
     * counts as success and marks the connection ready.
     */
    private void updateDate() {
        final JSCommand command = new JSCommand();

        command.setCommand(1);
        command.setCommandAttribute(3);
        command.setDate(new Date());

        command.setCommandListener(new BLECommandListener() {
            @Override
            public void onBLECommandError(String error) {
                Log.e(TAG, "onBLECommandError " + error);
                hideSyncDialog();

                //SHOW ERROR DIALOG, NOT ABLE TO ADVANCE
                showErrorDialog(error);
            }

            @Override
            public void onBLECommandSuccess(String data, byte[] dataByte) {
                Log.d(TAG, "onBLEMessageReaded " + data);
                hideSyncDialog();

                //BLE PROCEDURE COMPLETED
                if (bleConnectionListener != null) {
                    bleConnectionListener.onBLEConnectionReady();
                }
            }
        });

        //SEND COMMAND VIA BLE
        showSyncDialog(getString(R.string.home_device_write_date));
        sendCommandOnBLE(command);

    }

    protected void logoutDevice() {
        // In BLE mode the current device is also forgotten and the application's service
        // disconnected; the activity finishes in both cases.
        if (isBLEEnabled()) {
            DeviceStorageManager.removeCurrentDeviceFromPref(this);
            BLEApplication application = (BLEApplication) getApplication();
            application.disconnectFromService();
        }
        finish();
    }

    /**
     * Null while no command is in flight.
     */
    public JsCommandStatus getCurrentCommandStatus() {
        return currentCommandStatus;
    }

}
