/*
 * Shows and edits the settings of the current device: a local display name, the gateway name,
 * HACCP recording, password level and two version numbers. drawContent reads the Device from
 * getCurrentDevice and its JSStatusGateway, fills the labels and wires each button according to
 * that status. Button actions build a JSCommand and send it over BLE through base-class helpers.
 * Start and stop recording then call refreshGatewayStatus, which reads a fresh status, stores it
 * on the device, persists it and runs drawContent again. The currentDevice and statusGateway
 * fields are the state these methods share.
 */
package it.galsanor.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.ViewHolder;

import it.galsanor.R;
import it.galsanor.beans.BLECommandListener;
import it.galsanor.beans.BLECommandSuccessListener;
import it.galsanor.beans.BLEConnectionListener;
import it.galsanor.beans.Device;
import it.galsanor.beans.JSCommand;
import it.galsanor.beans.JSStatusGateway;
import it.galsanor.managers.DeviceStorageManager;
import it.galsanor.managers.ServiceManager;
import it.galsanor.utils.Utils;

import java.text.SimpleDateFormat;

import org.apache.commons.lang3.StringUtils;

public class SettingsDeviceActivity extends BaseDeviceActivity implements BLEConnectionListener {

    public static final int PICKFILE_REQUEST_CODE = 256;
    /**
     * Date pattern day/month/year with a 24-hour time, held as one shared static instance.
     */
    private final static SimpleDateFormat SYNC_DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    private static final String TAG = SettingsDeviceActivity.class.getSimpleName();

    /**
     * Status snapshot taken from currentDevice on each drawContent; it decides which buttons are
     * shown and which listeners they get.
     */
    private JSStatusGateway statusGateway;
    /**
     * The device object this screen changes and saves back through DeviceStorageManager, both for
     * the custom name and for a refreshed gateway status.
     */
    private Device currentDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes this activity, which implements BLEConnectionListener, and does so before
        // super.onCreate runs.
        connectToBLEDeviceIfPossible(this);
        super.onCreate(savedInstanceState);
        // The layout must be set before drawContent, because every view there is looked up with
        // findViewById on this content.
        setContentView(R.layout.activity_device_settings);
        drawContent();
        setTopBar();
    }

    /**
     * Shows the shared top bar's back button, which only finishes this activity, and sets the
     * settings title.
     */
    private void setTopBar() {
        ImageView backButton = (ImageView) findViewById(R.id.top_bar_back_button);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleView = (TextView) findViewById(R.id.top_bar_title);
        titleView.setText(getString(R.string.settings_title));
    }

    /**
     * Binds every settings view from the current device's stored status. refreshGatewayStatus
     * calls it again after a successful read, so it reassigns both fields and replaces each
     * button's listener rather than adding to it.
     */
    private void drawContent() {
        currentDevice = getCurrentDevice();
        statusGateway = currentDevice.getStatusGateway();
        TextView connectionName = (TextView) findViewById(R.id.settings_device_change_connection_name);
        String deviceCustomName = currentDevice.getDeviceCustomName();
        // A null, empty or whitespace-only custom name shows the placeholder string instead.
        if (!StringUtils.isNotBlank(deviceCustomName)) {
            deviceCustomName = getString(R.string.settings_device_change_connection_name_empty);
        }
        connectionName.setText(deviceCustomName);
        final TextView connectionNameButton = (TextView) findViewById(R.id.settings_device_change_connection_name_button);
        connectionNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConnectionNamePopup();
            }
        });

        TextView deviceName = (TextView) findViewById(R.id.settings_device_change_name);
        // The gateway name shown here is the device id, which is also the text the rename dialog
        // starts with.
        deviceName.setText(currentDevice.getDeviceId());
        TextView deviceNameButton = (TextView) findViewById(R.id.settings_device_change_name_button);
        // Only when the status allows editing the gateway name does the button open the rename
        // dialog; otherwise it is removed from the layout.
        if (statusGateway.canEditNameGateway()) {
            deviceNameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showChangeNamePopup();
                }
            });
        } else {
            deviceNameButton.setVisibility(View.GONE);
        }

        final TextView haccpStatus = (TextView) findViewById(R.id.settings_device_haccp_prop_eanbled);
        TextView haccpStartButton = (TextView) findViewById(R.id.settings_device_haccp_prop_start_button);
        TextView haccpFireButton = (TextView) findViewById(R.id.settings_device_haccp_prop_fire_button);
        TextView haccpEraseButton = (TextView) findViewById(R.id.settings_device_haccp_prop_erase_button);
        if (statusGateway.isHaccpEnabled()) {
            int recStatus = statusGateway.getHaccpRecordingEnabled();
            // A recording flag of 0 means off and the button offers start; any other value, such
            // as 1 or 2, is treated as on and the same button offers stop instead.
            if (recStatus == 0) {
                haccpStatus.setText(getString(R.string.settings_device_haccp_rec_off));
                haccpStartButton.setText(getString(R.string.settings_device_haccp_prop_start_button));
                haccpStartButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startRegHaccp();
                    }
                });
            } else {
                haccpStatus.setText(getString(R.string.settings_device_haccp_rec_on));
                haccpStartButton.setText(getString(R.string.settings_device_haccp_prop_stop_button));
                haccpStartButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stopRegHaccp();
                    }
                });
            }
        } else {
            // With HACCP disabled the start and fire buttons are hidden, but the erase button
            // stays visible.
            haccpStatus.setText(getString(R.string.settings_device_haccp_disabled));
            haccpStartButton.setVisibility(View.GONE);
            haccpFireButton.setVisibility(View.GONE);
        }
        haccpFireButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fireOneShotHaccp();
            }
        });
        haccpEraseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteHaccp();
            }
        });

        final TextView pwdLevel = (TextView) findViewById(R.id.settings_device_pwd_level);
        // String concatenation turns the value into text before setText, so a number is never
        // passed to setText's resource-id overload.
        pwdLevel.setText("" + statusGateway.getPasswordLevel());
        final TextView pwdLevelButton = (TextView) findViewById(R.id.settings_device_pwd_level_button);
        pwdLevelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPasswordPopup(true, new BLECommandSuccessListener() {
                    @Override
                    public void onBLECommandSuccess(String data, byte[] dataByte) {
                        // Only the label takes the new level from the reply; the statusGateway
                        // field and the stored device keep the earlier status until the next
                        // refresh.
                        JSStatusGateway statusGatewayUpdated = ServiceManager.readJSStatusGatewayFromJson(data);
                        pwdLevel.setText("" + statusGatewayUpdated.getPasswordLevel());
                    }
                });
            }
        });

        final TextView verDescMap = (TextView) findViewById(R.id.settings_device_ver_desc_map);
        // Both version values come from the status snapshot and are shown as text, with no button
        // to change them.
        verDescMap.setText("" + statusGateway.getVerDescriptorsHACCP());
        final TextView verProtComp = (TextView) findViewById(R.id.settings_device_ver_prot_comp);
        verProtComp.setText("" + statusGateway.getVerProtComp());
    }

    /**
     * Edits a name kept only on the phone: confirming saves it in the stored Device and never
     * sends a BLE command.
     */
    private void showConnectionNamePopup() {
        // Header view
        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headerView = vi.inflate(R.layout.dialog_header, null);
        TextView titleInput = (TextView) headerView.findViewById(R.id.header_title);
        titleInput.setText(getString(R.string.settings_device_change_connection_name_title));

        // Footer view
        final View footerView = vi.inflate(R.layout.dialog_footer, null);

        // ContentHolder view
        final View editView = vi.inflate(R.layout.new_connection_name, null);
        editView.setClickable(true);
        editView.setFocusableInTouchMode(true);
        final EditText newNameInput = (EditText) editView.findViewById(R.id.device_name);
        // Hides the soft keyboard whenever the input loses focus, just as the dismiss listener
        // does when the dialog closes.
        newNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    Utils.setDefaultKeyboardHidden(SettingsDeviceActivity.this, newNameInput);
                }
            }
        });
        // Prefilled with the stored custom name, so an unset name opens an empty field rather than
        // the placeholder text.
        newNameInput.setText(getCurrentDevice().getDeviceCustomName());

        final DialogPlus connectionNameDialog = DialogPlus.newDialog(this)
                .setHeader(headerView)
                .setFooter(footerView)
                .setContentHolder(new ViewHolder(editView))
                .setExpanded(false)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialogPlus, View view) {
                        // The footer close and header close buttons both dismiss without saving
                        // anything.
                        if (view.getId() == R.id.footer_close_button) {
                            dialogPlus.dismiss();
                        } else if (view.getId() == R.id.header_close_btn) {
                            dialogPlus.dismiss();
                        } else if (view.getId() == R.id.footer_confirm_button) {
                            // The text is saved exactly as typed; a blank entry makes the label
                            // blank here, and the placeholder appears only when drawContent runs
                            // again.
                            currentDevice.setDeviceCustomName(newNameInput.getText().toString());
                            DeviceStorageManager.setCurrentDevice(SettingsDeviceActivity.this, currentDevice);
                            TextView connectionName = (TextView) findViewById(R.id.settings_device_change_connection_name);
                            connectionName.setText(currentDevice.getDeviceCustomName());
                            dialogPlus.dismiss();
                            // RESULT_OK tells the calling activity that the stored device changed,
                            // so it can reload it.
                            setResult(Activity.RESULT_OK, new Intent());
                        }
                    }
                })
                .setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogPlus dialogPlus) {
                        // Runs on every way the dialog closes, so the keyboard is hidden after
                        // confirm and cancel alike.
                        Utils.setDefaultKeyboardHidden(SettingsDeviceActivity.this, newNameInput);
                    }
                })
                .create();
        connectionNameDialog.show();
    }

    /**
     * Same dialog structure as the connection-name popup, but confirming sends the new gateway
     * name over BLE instead of saving it locally.
     */
    private void showChangeNamePopup() {
        // Header view
        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headerView = vi.inflate(R.layout.dialog_header, null);
        TextView titleInput = (TextView) headerView.findViewById(R.id.header_title);
        titleInput.setText(getString(R.string.settings_device_change_name_dialog_title));

        // Footer view
        final View footerView = vi.inflate(R.layout.dialog_footer, null);

        // ContentHolder view
        final View editView = vi.inflate(R.layout.new_device_name, null);
        editView.setClickable(true);
        editView.setFocusableInTouchMode(true);
        final EditText newNameInput = (EditText) editView.findViewById(R.id.device_name);
        newNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    Utils.setDefaultKeyboardHidden(SettingsDeviceActivity.this, newNameInput);
                }
            }
        });
        // Starts from the device id, the same value shown as the gateway name in drawContent.
        newNameInput.setText(getCurrentDevice().getDeviceId());

        final DialogPlus changeNameDialog = DialogPlus.newDialog(this)
                .setHeader(headerView)
                .setFooter(footerView)
                .setContentHolder(new ViewHolder(editView))
                .setExpanded(false)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialogPlus, View view) {
                        if (view.getId() == R.id.footer_close_button) {
                            dialogPlus.dismiss();
                        } else if (view.getId() == R.id.header_close_btn) {
                            dialogPlus.dismiss();
                        } else if (view.getId() == R.id.footer_confirm_button) {
                            // The dialog is dismissed before the command is sent, so it is already
                            // gone while the BLE write is pending.
                            dialogPlus.dismiss();
                            String newName = newNameInput.getText().toString();
                            sendNewName(newName);
                        }
                    }
                })
                .setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogPlus dialogPlus) {
                        Utils.setDefaultKeyboardHidden(SettingsDeviceActivity.this, newNameInput);
                    }
                })
                .create();
        changeNameDialog.show();
    }

    /**
     * Sends command 1, attribute 11 with value 1; stopRegHaccp sends the same pair with value 0.
     * After success the status is read again, so the label and the start/stop button switch state.
     */
    public void startRegHaccp() {
        //SEND COMMAND TO GATEWAY
        final JSCommand command = new JSCommand();
        command.setCommand(1);
        command.setCommandAttribute(11);
        command.setValue(1);

        sendCommandUpdateValueOnBLE(command, new BLECommandSuccessListener() {
            @Override
            public void onBLECommandSuccess(String data, byte[] dataByte) {
                refreshGatewayStatus();
            }
        });
    }

    public void stopRegHaccp() {
        //SEND COMMAND TO GATEWAY
        final JSCommand command = new JSCommand();
        command.setCommand(1);
        command.setCommandAttribute(11);
        command.setValue(0);

        // On success the status is reloaded, which rebinds the button back to startRegHaccp once
        // the gateway reports recording off.
        sendCommandUpdateValueOnBLE(command, new BLECommandSuccessListener() {
            @Override
            public void onBLECommandSuccess(String data, byte[] dataByte) {
                refreshGatewayStatus();
            }
        });
    }

    /**
     * Command 1, attribute 12 with no value; the null listener means no status refresh follows
     * this send.
     */
    public void fireOneShotHaccp() {
        //SEND COMMAND TO GATEWAY
        final JSCommand command = new JSCommand();
        command.setCommand(1);
        command.setCommandAttribute(12);
        sendCommandUpdateValueOnBLE(command, null);
    }

    /**
     * Command 1, attribute 10 carries the typed name; the success callback is empty, so nothing on
     * screen changes after the send.
     */
    public void sendNewName(String newName) {
        //SEND COMMAND TO GATEWAY
        final JSCommand command = new JSCommand();
        command.setCommand(1);
        command.setCommandAttribute(10);
        command.setNomeDevice(newName);
        sendCommandUpdateValueOnBLE(command, new BLECommandSuccessListener() {
            @Override
            public void onBLECommandSuccess(String data, byte[] dataByte) {

            }
        });
    }

    /**
     * Asks for confirmation first; command 1, attribute 4 is sent only from the confirm button,
     * and cancelling just closes the alert.
     */
    public void deleteHaccp() {
        //SHOW CONFIRM DIALOG
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.settings_device_haccp_prop_erase_dialog_title))
                .setContentText(getString(R.string.settings_device_haccp_prop_erase_dialog_text))
                .setCancelText(getString(R.string.cancel))
                .setConfirmText(getString(R.string.confirm))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        //SEND COMMAND TO GATEWAY
                        final JSCommand command = new JSCommand();
                        command.setCommand(1);
                        command.setCommandAttribute(4);
                        // Like the fire command, this passes no listener, so the screen is not
                        // refreshed after the erase.
                        sendCommandUpdateValueOnBLE(command, null);
                    }
                })
                .show();
    }

    /**
     * Reads the gateway status with command 0, attribute 9. Unlike the update helper used
     * elsewhere, sendCommandOnBLE takes a listener with an error path, so both outcomes are
     * handled here.
     */
    public void refreshGatewayStatus() {
        //SEND COMMAND TO GATEWAY
        final JSCommand command = new JSCommand();
        command.setCommand(0);
        command.setCommandAttribute(9);
        // The progress dialog opens before sending, and each callback closes it first so it never
        // stays on screen after a reply.
        showSyncDialog(getString(R.string.settings_device_load_status));
        sendCommandOnBLE(command, new BLECommandListener() {
            @Override
            public void onBLECommandError(String error) {
                Log.e(TAG, "onBLECommandError " + error);
                hideSyncDialog();
                // A BLE error leaves the stored device and the displayed values unchanged.
                showErrorDialog(error);
            }

            @Override
            public void onBLECommandSuccess(String data, byte[] dataByte) {
                Log.d(TAG, "onBLEMessageReaded " + data);
                hideSyncDialog();
                try {
                    JSStatusGateway statusGateway = ServiceManager.readJSStatusGatewayFromJson(data);
                    // A null parse result, like an exception below, only shows the sync error
                    // dialog and keeps the previous status.
                    if (statusGateway != null) {
                        // The new status is stored on the device and persisted before drawContent,
                        // because drawContent reads it back through getCurrentDevice.
                        currentDevice.setStatusGateway(statusGateway);
                        DeviceStorageManager.setCurrentDevice(SettingsDeviceActivity.this, currentDevice);
                        drawContent();
                        // Signals the caller that the stored device now has a new status.
                        setResult(Activity.RESULT_OK, new Intent());
                    } else {
                        Utils.showSimpleErrorDialog(SettingsDeviceActivity.this, getString(R.string.home_device_sync_service_error));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error onBLEMessageReaded", e);
                    Utils.showSimpleErrorDialog(SettingsDeviceActivity.this, getString(R.string.home_device_sync_service_error));
                }
            }
        });
    }

    @Override
    public void onBLEConnectionStateChange(boolean connected) {
        Log.d(TAG, "onBLEConnectionStateChange " + connected);
    }

    @Override
    public void onBLEConnectionReady() {

    }

}
