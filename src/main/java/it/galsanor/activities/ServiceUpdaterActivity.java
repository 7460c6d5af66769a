/*
 * Writes the pending values held by ServiceUpdater to the connected BLE device, one command at a
 * time, and then shows a success or error dialog. startSync turns each pending entry into a
 * command in writeQueue, and startWriteQueue sends the head. Each answer arrives in writeCommand's
 * listener, which removes the head and sends the next command. Failures collect in errors. The
 * pending values are cleared only when every command in the run comes back done.
 */
package it.galsanor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import it.galsanor.R;
import it.galsanor.beans.BLECommandListener;
import it.galsanor.beans.BLEConnectionListener;
import it.galsanor.beans.JSCommand;
import it.galsanor.beans.JSEntry;
import it.galsanor.beans.JSResult;
import it.galsanor.managers.ServiceUpdater;
import it.galsanor.utils.Utils;
import it.galsanor.views.ProgressWheel;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * The BLEConnectionListener callbacks below only log or do nothing. Sync progress comes only
 * through the per-command listeners created in writeCommand.
 */
public class ServiceUpdaterActivity extends BaseDeviceActivity implements BLEConnectionListener {

    private static final String TAG = ServiceUpdaterActivity.class.getSimpleName();

    private ProgressWheel progress;
    /**
     * The head of the queue is the command in flight. It is removed when the device answers it,
     * with either a success or an error callback.
     */
    private Queue<JSCommand> writeQueue = new LinkedList<>();
    private int progressStep = 1;
    /**
     * Commands that failed during the current run, either through the error callback or through a
     * not-done result. Cleared by startSync and listed by showErrorDialog.
     */
    private List<JSCommand> errors = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes this activity, as a BLEConnectionListener, to the connection attempt.
        connectToBLEDeviceIfPossible(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_updater);

        drawContent();
        setTopBar();
    }

    private void setTopBar() {
        ImageView backButton = (ImageView) findViewById(R.id.top_bar_back_button);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView titleView = (TextView) findViewById(R.id.top_bar_title);
        titleView.setText(getString(R.string.service_sync_title));
    }

    private void drawContent() {
        // The count is read only here, during onCreate, so the label is not refreshed after a
        // successful sync clears the values.
        int count = ServiceUpdater.getInstance(this).countValuesToUpdate();

        TextView titleView = (TextView) findViewById(R.id.service_update_count_label);
        titleView.setText(String.format(getString(R.string.service_update_count_label), count));

        progress = (ProgressWheel) findViewById(R.id.pw_spinner);

        TextView syncButton = (TextView) findViewById(R.id.sync_btn);
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSync();
            }
        });
    }

    /**
     * Runs only while a device is connected and otherwise just shows an error dialog. Every
     * pending entry becomes one command carrying that entry's id and value, and all of them are
     * queued before the first is sent.
     */
    private void startSync() {
        if (isBLEDeviceConnected()) {
            // Drops leftovers and failures from an earlier sync so a new tap starts from the
            // current pending values.
            writeQueue.clear();
            errors.clear();
            List<JSEntry> entries = ServiceUpdater.getInstance(this).getValuesToUpdate();
            for (JSEntry entry : entries) {
                JSCommand command = new JSCommand();
                command.setCommand(1);
                command.setId(entry.getId());
                command.setValue(entry.getValue());
                writeQueue.add(command);
            }
            startWriteQueue();
        } else {
            Utils.showSimpleErrorDialog(ServiceUpdaterActivity.this, getString(R.string.no_device_connection));
        }
    }

    /**
     * Sends only the head; each later command is sent from the previous command's callback, so at
     * most one write is outstanding. With nothing pending it returns before starting the spinner,
     * so no dialog appears.
     */
    private void startWriteQueue() {
        // Nothing to write
        if (writeQueue.isEmpty()) {
            return;
        }
        progress.startSpinning();
        writeCommand(writeQueue.element());
    }

    /**
     * The command is captured as final so each callback records exactly the command it answers.
     * Example: with three entries where the second fails, errors ends with one command. After the
     * third answer the spinner stops, the error dialog lists the second command, and the values
     * are kept.
     */
    private void writeCommand(final JSCommand command) {
        sendCommandOnBLE(command, new BLECommandListener() {
            @Override
            public void onBLECommandError(String error) {
                Log.e(TAG, "onBLECommandError " + error);
                // The failed command is recorded for the error dialog, and the queue goes on.
                errors.add(command);
                // The head is always the command just answered, because only the head is ever
                // sent.
                writeQueue.poll();
                if (writeQueue.isEmpty()) {
                    progress.stopSpinning();
                    showErrorDialog();
                } else {
                    writeCommand(writeQueue.element());
                }
            }

            @Override
            public void onBLECommandSuccess(String data, byte[] dataByte) {
                Log.d(TAG, "onBLEMessageReaded " + data);
                writeQueue.poll();
                // A reply is parsed even when the write failed on the device; isDone decides
                // whether it counts as an error.
                JSResult result = JSResult.fromJson(data);
                // A not-done result is recorded, and the next command is sent either way.
                if (!result.isDone()) {
                    errors.add(command);
                    Log.e(TAG, "Error for write " + result + " " + result.getResult());
                }
                if (writeQueue.isEmpty()) {
                    progress.stopSpinning();
                    // Runs once the last queued command has been answered. After any failure the
                    // values stay pending and the error dialog lists the failed commands.
                    if (errors.size() > 0) {
                        showErrorDialog();
                    } else {
                        // Reached only when errors is empty after the last answer, so a partly
                        // failed run leaves every value pending for the next tap.
                        ServiceUpdater.getInstance(ServiceUpdaterActivity.this).clearValuesToUpdate();
                        showSuccessDialog();
                    }
                } else {
                    writeCommand(writeQueue.element());
                }
            }
        });
    }

    /**
     * Confirming returns RESULT_OK with an empty Intent and closes the activity. The sound and
     * vibration fire as soon as the dialog is shown.
     */
    private void showSuccessDialog() {
        SweetAlertDialog dialog = new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText(getString(R.string.service_sync_success_title))
                .setContentText(getString(R.string.service_sync_success_messagge))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        Intent response = new Intent();
                        setResult(RESULT_OK, response);
                        finish();
                    }
                });
        dialog.show();
        Utils.playSound(this);
        Utils.deviceVibration(this);
    }

    /**
     * The message is the base error string followed by the JSON of each failed command, one per
     * line. With no confirm listener the activity stays open, so the user can tap sync again,
     * which rebuilds the queue.
     */
    private void showErrorDialog() {
        String error = getString(R.string.service_sync_error_messagge);
        for (JSCommand e : errors) {
            error += e.toJson() + "\n";
        }
        SweetAlertDialog dialog = new SweetAlertDialog(ServiceUpdaterActivity.this, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(getString(R.string.service_sync_error_title))
                .setContentText(error);

        dialog.show();
    }

    @Override
    public void onBLEConnectionReady() {

    }

    @Override
    public void onBLEConnectionStateChange(boolean state) {
        Log.d(TAG, "onBLEConnectionStateChange " + state);
    }
}
