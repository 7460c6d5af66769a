/*
 * Shows the home screen for the current device: a header with its id, connection type, connection
 * status, settings and logout, plus four function buttons whose state depends on BLE availability,
 * connection and the gateway's HACCP settings. Offline devices get the buttons drawn at once in
 * onCreate; otherwise they wait for onBLEConnectionReady, which sets isBLEConnectionReady, draws
 * the buttons and shows any gateway alarms. After that, each onBLEConnectionStateChange updates
 * the status text and icon and redraws the buttons. A RESULT_OK from the settings screen reloads
 * the device and redraws the header and the buttons.
 */
package it.galsanor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import it.galsanor.R;
import it.galsanor.beans.BLEConnectionListener;
import it.galsanor.beans.JSStatusGateway;

import org.apache.commons.lang3.StringUtils;

public class HomeDeviceActivity extends BaseDeviceActivity implements BLEConnectionListener {
    private static final String TAG = HomeDeviceActivity.class.getSimpleName();

    /**
     * Request code for the settings screen, matched again in onActivityResult to decide whether
     * the device must be reloaded and redrawn.
     */
    public static final int NEED_REFRESH_GATEWAY_STATUS_RESULT = 1260;

    private TextView deviceConnStatus;
    private ImageView deviceConnStatusIco;
    private TextView deviceHaccpStatus;
    /**
     * Set to true only in onBLEConnectionReady and never cleared here; until then connection state
     * changes update only the status line, not the buttons.
     */
    private boolean isBLEConnectionReady;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registers this activity as the BLE listener. Its callbacks write to deviceConnStatus,
        // deviceConnStatusIco and deviceHaccpStatus, which are assigned only in drawHeaderContent
        // further down.
        connectToBLEDeviceIfPossible(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_device);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setTopBar();
        drawHeaderContent();
        // Offline devices draw the function buttons here. Connected devices leave them as the
        // layout defines until the ready callback.
        if (isOfflineDevice()) {
            drawFunctionContent();
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "HIDE onResume HomeDeviceActivity");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "HIDE onPause HomeDeviceActivity");
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back logs out of the device instead of simply finishing, just like the logout button.
        logoutDevice();
    }

    private void setTopBar() {
        //disable settings button
        findViewById(R.id.top_bar_settings).setVisibility(View.GONE);
    }

    private void drawHeaderContent() {
        //set device id
        TextView deviceId = (TextView) findViewById(R.id.home_device_id);
        // The id is trimmed and upper-cased before formatting. A custom name is appended in
        // parentheses only if it is not blank, e.g. " ab12 " with "Kitchen" shows "ID: AB12
        // (Kitchen)".
        String deviceIdValue = String.format(getString(R.string.home_device_id_label), getCurrentDevice().getDeviceId().trim().toUpperCase());
        if (StringUtils.isNotBlank(getCurrentDevice().getDeviceCustomName())) {
            deviceIdValue += " (" + getCurrentDevice().getDeviceCustomName() + ")";
        }
        deviceId.setText(deviceIdValue);

        //set settings button
        ImageView settingsButton = (ImageView) findViewById(R.id.home_device_settings);
        // The settings button only gets a listener when BLE is enabled. Otherwise it is dimmed to
        // 0.4 alpha with no click action, the same look disableButton gives.
        if (isBLEEnabled()) {
            settingsButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent(HomeDeviceActivity.this, SettingsDeviceActivity.class);
                    startActivityForResult(i, NEED_REFRESH_GATEWAY_STATUS_RESULT);
                }
            });
        } else
            settingsButton.setAlpha(0.4f);

        //set device data
        TextView deviceConnType = (TextView) findViewById(R.id.home_device_desc);
        deviceConnType.setText(getCurrentDevice().getConnectionType().toString());

        deviceConnStatus = (TextView) findViewById(R.id.home_device_conn_status);
        deviceConnStatusIco = (ImageView) findViewById(R.id.home_device_conn_status_icon);
        deviceHaccpStatus = (TextView) findViewById(R.id.home_device_haccp_status);

        // An offline device shows the offline text, hides the status icon, and hides the whole
        // container that holds the HACCP status text.
        if (isOfflineDevice()) {
            deviceConnStatus.setText(getString(R.string.home_device_conn_status_offline));
            deviceConnStatusIco.setVisibility(View.GONE);
            (((ViewGroup) deviceHaccpStatus.getParent())).setVisibility(View.GONE);
        }

        //set logout button
        ImageView logoutBtn = (ImageView) findViewById(R.id.btn_logout);
        logoutBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                logoutDevice();
            }
        });
    }

    /**
     * This runs again on ready, on each state change after that, and on a settings result. Each button is
     * always either rebound or cleared, so repeated calls leave a consistent state.
     */
    private void drawFunctionContent() {
        JSStatusGateway statusGateway = getCurrentDevice().getStatusGateway();

        //haccp status
        if (statusGateway.isHaccpEnabled()) {
            int recStatus = statusGateway.getHaccpRecordingEnabled();
            // Only 0 counts as recording off; any other value, for example 2, is shown as
            // recording on.
            if (recStatus == 0)
                deviceHaccpStatus.setText(getString(R.string.settings_device_haccp_rec_off));
            else
                deviceHaccpStatus.setText(getString(R.string.settings_device_haccp_rec_on));
        } else
            deviceHaccpStatus.setText(getString(R.string.settings_device_haccp_disabled));


        //set HACCP button
        if (isBLEEnabled() && isBLEDeviceConnected() && statusGateway.isHaccpEnabled()) {
            enableButton(R.id.haccp_btn, HaccpActivity.class);
        } else {
            disableButton(R.id.haccp_btn);
        }


        //set SERVICE button
        if (!isBLEDeviceConnected() && !isOfflineDevice()) {
            disableButton(R.id.service_btn);
        } else {
            enableButton(R.id.service_btn, ServiceActivity.class);
        }

        //set ALARM button
        if (isBLEEnabled() && isBLEDeviceConnected()) {
            enableButton(R.id.alarms_btn, AlarmsActivity.class);
        } else {
            disableButton(R.id.alarms_btn);
        }

        //set REAL TIME button
        if (isBLEEnabled() && isBLEDeviceConnected()) {
            enableButton(R.id.real_time_btn, RealTimeActivity.class);
        } else {
            disableButton(R.id.real_time_btn);
        }

    }

    /**
     * Binds a fresh listener that starts targetClass with plain startActivity, so no result comes
     * back. It restores full alpha in case an earlier call had dimmed the button.
     */
    private void enableButton(int idbutton, final Class targetClass) {
        LinearLayout btn = (LinearLayout) findViewById(idbutton);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(HomeDeviceActivity.this, targetClass);
                startActivity(i);
            }
        });
        btn.setAlpha(1.0f);
    }

    /**
     * Removing the listener makes the dimmed button ignore taps.
     */
    private void disableButton(int idbutton) {
        LinearLayout btn = (LinearLayout) findViewById(idbutton);
        btn.setOnClickListener(null);
        btn.setAlpha(0.4f);
    }

    /**
     * Each alarm counts as on only when its value is non-null and equals 1. For example, a null or
     * 0 getAlarmRTC gives alarmRTC = false.
     */
    private void checkStatusGatewayAlarms() {
        JSStatusGateway statusGateway = getCurrentDevice().getStatusGateway();
        final boolean alarmDeviceComunicationOn = statusGateway.getAlarmDeviceComunication() != null && statusGateway.getAlarmDeviceComunication() == 1;
        final boolean alarmVerProtComp = statusGateway.getAlarmVerProtComp() != null && statusGateway.getAlarmVerProtComp() == 1;
        final boolean alarmRTC = statusGateway.getAlarmRTC() != null && statusGateway.getAlarmRTC() == 1;
        final boolean alarmHACCP = statusGateway.getAlarmHACCP() != null && statusGateway.getAlarmHACCP() == 1;

        // Logged at error level on every call, even when all four flags are false.
        Log.e(TAG, "Alarm in status gateway: alarmDeviceComunicationOn=" + alarmDeviceComunicationOn + " alarmVerProtComp=" + alarmVerProtComp + " alarmRTC=" + alarmRTC + " alarmHACCP=" + alarmHACCP);

        ImageView alarmIcon = (ImageView) findViewById(R.id.home_device_conn_alarms_icon);
        // The icon shows when at least one alarm is on, and its click listener captures the four
        // flags as they are right now.
        if (alarmDeviceComunicationOn || alarmVerProtComp || alarmRTC || alarmHACCP) {
            alarmIcon.setVisibility(View.VISIBLE);
            alarmIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The message holds one line per active alarm, each ending in a newline. With
                    // only RTC and HACCP on, it is those two texts on two lines.
                    String text = "";
                    text += alarmDeviceComunicationOn ? getString(R.string.alarms_elink_on_text) + "\n" : "";
                    text += alarmVerProtComp ? getString(R.string.alarms_evpc_on_text) + "\n" : "";
                    text += alarmRTC ? getString(R.string.alarms_ertc_on_text) + "\n" : "";
                    text += alarmHACCP ? getString(R.string.alarms_ehaccp_on_text) + "\n" : "";
                    new SweetAlertDialog(HomeDeviceActivity.this, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText(getString(R.string.alarms_title))
                            .setContentText(text)
                            .setConfirmText(getString(R.string.confirm))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismissWithAnimation();
                                }
                            })
                            .show();
                }
            });
        } else {
            // With no alarms the icon is hidden, but a listener bound by an earlier call stays on
            // the view.
            alarmIcon.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case NEED_REFRESH_GATEWAY_STATUS_RESULT:
                // Any result other than RESULT_OK leaves the screen as it is. The header is
                // redrawn before the buttons because drawHeaderContent reassigns
                // deviceHaccpStatus, which drawFunctionContent writes to. The buttons are redrawn
                // here even if the ready callback has not come yet.
                if (resultCode == RESULT_OK) {
                    reloadCurrentDevice();
                    drawHeaderContent();
                    drawFunctionContent();
                }
        }
        // super runs for every request code, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBLEConnectionStateChange(boolean isOn) {
        Log.d(TAG, "onBLEConnectionStateChange " + isOn);
        if (isOn) {
            deviceConnStatus.setText(getString(R.string.home_device_conn_status_conn));
            deviceConnStatusIco.setImageResource(R.drawable.icon_conn);
        } else {
            deviceConnStatus.setText(getString(R.string.home_device_conn_status_no_conn));
            deviceConnStatusIco.setImageResource(R.drawable.icon_no_conn);
        }

        // Before the ready callback the button state is not recomputed, so early connection
        // changes never re-enable the buttons.
        if (isBLEConnectionReady) {
            drawFunctionContent();
        }
    }

    @Override
    public void onBLEConnectionReady() {
        Log.d(TAG, "onBLEConnectionReady!!!");
        // Set before drawing so that every later state change also redraws the buttons. Gateway
        // alarms are checked only here, once per ready callback.
        isBLEConnectionReady = true;
        drawFunctionContent();
        checkStatusGatewayAlarms();
    }
}
