/*
 * Shows a device's alarm history as a three-column table (time, HACCP alarm, alarm) for a date
 * range picked in a spinner. onCreate fills the fixed ranges and then calls onBLEConnectionReady
 * directly, which checks the stored descriptors against the gateway's version and either builds
 * the spinner at once or first downloads and saves new descriptors over BLE. Picking a range sets
 * startDate and endDate and calls checkHaccpData. Day files that HaccpManager reports as needing
 * retrieval are fetched one at a time through retrieveQueue, and the table is loaded once the
 * queue drains. printTable keeps only the moments when an alarm code first appears.
 */
package it.galsanor.activities;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import de.codecrafters.tableview.TableDataAdapter;
import de.codecrafters.tableview.TableView;
import de.codecrafters.tableview.toolkit.SimpleTableDataAdapter;
import de.codecrafters.tableview.toolkit.SimpleTableHeaderAdapter;

import it.galsanor.BLEApplication;
import it.galsanor.R;
import it.galsanor.beans.BLECommandListener;
import it.galsanor.beans.BLEConnectionListener;
import it.galsanor.beans.HccpFile;
import it.galsanor.beans.JSCommand;
import it.galsanor.beans.JSDescriptors;
import it.galsanor.beans.JSStatusGateway;
import it.galsanor.fragments.DateRangePickerFragment;
import it.galsanor.managers.HaccpManager;
import it.galsanor.managers.ServiceManager;
import it.galsanor.utils.Utils;
import it.galsanor.views.NDSpinner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class AlarmsHistoryActivity extends BaseDeviceActivity implements BLEConnectionListener {
    private static final String TAG = AlarmsHistoryActivity.class.getSimpleName();
    /**
     * Base names of the day files still to fetch; the head is the day whose BLE request is in
     * flight and is removed only when its reply arrives.
     */
    private Queue<String> retrieveQueue = new LinkedList<>();
    /**
     * Spinner label to {start, end} pair; LinkedHashMap keeps insertion order, so spinner
     * positions 0..3 match the put order in calculateTimeInterval.
     */
    private Map<String, Date[]> timeInterval = new LinkedHashMap<>();
    private NDSpinner timeSpinner;
    protected Date startDate;
    protected Date endDate;
    /**
     * Merged data for the current range; printTable reads its rows, so loadHaccpTable must assign
     * it first.
     */
    protected HccpFile fileShowed;

    /**
     * Created on the first custom selection and reused afterwards, so the same listener writes
     * startDate and endDate each time.
     */
    private DateRangePickerFragment dateRangePickerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "HIDE onCreate");
        // Requested before super.onCreate; the method is inherited and its behaviour is not shown
        // here.
        connectToBLEDeviceIfPossible(this);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_alarms_history);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The intervals must exist before the spinner adapter is built from their keys.
        calculateTimeInterval();
        drawContent();
        setTopBar();
        // Called directly rather than waiting for a connection callback, so the descriptor check
        // runs on every create.
        onBLEConnectionReady();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void drawContent() {
    }

    private void initSpinner() {
        // The null guard makes repeated calls harmless, because both checkDescr and the descriptor
        // download path call this.
        if (timeSpinner == null) {
            timeSpinner = (NDSpinner) findViewById(R.id.time_spinner);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    R.layout.spinner_item_selected, timeInterval.keySet().toArray(new String[timeInterval.size()]));
            adapter.setDropDownViewResource(R.layout.spinner_item);
            timeSpinner.setAdapter(adapter);
            timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // With four entries the last one is position 3, the custom range; its stored
                    // dates are never read here because the picker supplies them.
                    if (position == timeInterval.values().size() - 1) {
                        // Last entry is the custom range: let the user pick the dates, clamped to today
                        if (dateRangePickerFragment == null) {
                            dateRangePickerFragment = DateRangePickerFragment.newInstance(new DateRangePickerFragment.OnDateRangeSelectedListener() {
                                @Override
                                public void onDateRangeSelected(int startDay, int startMonth, int startYear, int endDay, int endMonth, int endYear) {
                                    // The picked start becomes 00:00:00 of that day and the picked
                                    // end becomes 23:59:59 of its day, so both whole days are
                                    // covered.
                                    Calendar startCalendar = Calendar.getInstance();
                                    startCalendar.set(Calendar.DAY_OF_MONTH, startDay);
                                    startCalendar.set(Calendar.MONTH, startMonth);
                                    startCalendar.set(Calendar.YEAR, startYear);
                                    startCalendar.set(Calendar.HOUR_OF_DAY, 0);
                                    startCalendar.set(Calendar.MINUTE, 0);
                                    startCalendar.set(Calendar.SECOND, 0);

                                    Calendar endCalendar = Calendar.getInstance();
                                    endCalendar.set(Calendar.DAY_OF_MONTH, endDay);
                                    endCalendar.set(Calendar.MONTH, endMonth);
                                    endCalendar.set(Calendar.YEAR, endYear);
                                    endCalendar.set(Calendar.HOUR_OF_DAY, 23);
                                    endCalendar.set(Calendar.MINUTE, 59);
                                    endCalendar.set(Calendar.SECOND, 59);

                                    Calendar todayStartCalendar = Calendar.getInstance();
                                    todayStartCalendar.set(Calendar.HOUR_OF_DAY, 0);
                                    todayStartCalendar.set(Calendar.MINUTE, 0);
                                    todayStartCalendar.set(Calendar.SECOND, 0);

                                    Calendar todayEndCalendar = Calendar.getInstance();
                                    todayEndCalendar.set(Calendar.HOUR_OF_DAY, 23);
                                    todayEndCalendar.set(Calendar.MINUTE, 59);
                                    todayEndCalendar.set(Calendar.SECOND, 59);

                                    // Both ends are clamped to today: if the user picks tomorrow
                                    // through the day after, the start becomes today 00:00:00 and
                                    // the end today 23:59:59.
                                    startDate = startCalendar.getTime();
                                    startDate = startDate.after(todayStartCalendar.getTime()) ? todayStartCalendar.getTime() : startDate;
                                    endDate = endCalendar.getTime();
                                    endDate = endDate.after(todayEndCalendar.getTime()) ? todayEndCalendar.getTime() : endDate;

                                    checkHaccpData();
                                }
                            }, false);
                        }
                        dateRangePickerFragment.show(getSupportFragmentManager(), "datePicker");
                    } else {
                        // The values are copied into a list in insertion order so they can be
                        // indexed by position; position 2 gives the last-7-days pair.
                        Date[] dates = new ArrayList<>(timeInterval.values()).get(position);
                        startDate = dates[0];
                        endDate = dates[1];
                        checkHaccpData();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }


    private void calculateTimeInterval() {
        Date now = new Date();
        // Today covers the start through the end of the current day as computed by Utils.
        timeInterval.put(getString(R.string.haccp_time_interval_today), new Date[]{Utils.getStartOfDate(now), Utils.getEndOfDate(now)});
        Calendar calendarY = Calendar.getInstance();
        calendarY.add(Calendar.DATE, -1);
        timeInterval.put(getString(R.string.haccp_time_interval_yesterday), new Date[]{Utils.getStartOfDate(calendarY.getTime()), Utils.getEndOfDate(calendarY.getTime())});
        Calendar calendarW = Calendar.getInstance();
        calendarW.add(Calendar.DATE, -6);
        // Moving back six days and including today gives seven calendar days; if today is the 10th
        // the range runs from the start of the 4th to the end of the 10th.
        timeInterval.put(getString(R.string.haccp_time_interval_last7), new Date[]{Utils.getStartOfDate(calendarW.getTime()), Utils.getEndOfDate(now)});
        Calendar calendarC = Calendar.getInstance();
        calendarW.add(Calendar.DATE, -1);
        timeInterval.put(getString(R.string.haccp_time_interval_custom), new Date[]{Utils.getStartOfDate(calendarC.getTime()), Utils.getEndOfDate(now)});
    }

    private void checkHaccpData() {
        // Returns the paths of day files in the range that must be fetched from the device; an
        // empty list means the stored files are enough.
        List<String> filesToRetrieve = HaccpManager.getHccpFilesForDateToRetry(this, startDate, endDate);
        if (filesToRetrieve.size() > 0) {
            BLEApplication application = (BLEApplication) getApplication();
            if (application.isBLEDeviceConnected()) {
                // Cleared before refilling so names left from an earlier, interrupted run are not
                // fetched again.
                retrieveQueue.clear();
                for (String f : filesToRetrieve) {
                    // getBaseName drops the directory and extension, leaving the day identifier
                    // that is sent as the command date.
                    retrieveQueue.add(FilenameUtils.getBaseName(f));
                }
                startRetrieveQueue();
            } else {
                // Nothing is fetched and the table stays as it was when the device is not
                // connected.
                Utils.showSimpleErrorDialog(AlarmsHistoryActivity.this, "Impossibile recuperare i dati.Connessione assente");
            }
        } else {
            loadHaccpTable();
        }
    }

    private void loadHaccpTable() {
        Log.d(TAG, "loadHaccpTable startDate " + startDate + " endDate" + endDate);
        fileShowed = HaccpManager.readAndMergeHccpFilesForDate(AlarmsHistoryActivity.this, startDate, endDate);
        List<String> columns = fileShowed.getHeaders();
        // The table is always cleared first, so a range whose headers have two columns or fewer
        // ends up empty instead of keeping old rows.
        emptyTable();
        if (columns != null && columns.size() > 2) {
            printTable();
        }
    }

    private void emptyTable() {
        TableView<String[]> tableView = (TableView<String[]>) findViewById(R.id.tableView);
        tableView.setDataAdapter(new SimpleTableDataAdapter(this, new ArrayList<String[]>()));
    }

    protected void printTable() {
        // Each row is read as time in the first column, HACCP alarms third from last and other
        // alarms second from last, each a comma-separated list; the last column is ignored.
        List<String[]> rows = fileShowed.getRows();
        List<String[]> filteredRows = new ArrayList<>();
        // These two lists hold the codes active in the previous row, so a code still active is not
        // listed again.
        List<String> currentAlarmHaccp = new ArrayList<>();
        List<String> currentAlarm = new ArrayList<>();
        for (String[] row : rows) {
            String time = row[0];
            String alarmHACCPToSplit = row[row.length - 3];
            String alarmToSplit = row[row.length - 2];

            if (StringUtils.isNotBlank(alarmHACCPToSplit)) {
                String[] alarmHACCPToSplitted = StringUtils.split(alarmHACCPToSplit, ",");
                for (String alarmHACCP : alarmHACCPToSplitted) {
                    // A code gets a row only if it was absent in the previous row: HACCP values
                    // "A,B", "A,B,C", "", "A" give A and B at the first time, C at the second and
                    // A again at the fourth.
                    if (!currentAlarmHaccp.contains(alarmHACCP)) {
                        filteredRows.add(new String[]{time, alarmHACCP, ""});
                    }
                }
                currentAlarmHaccp.clear();
                Collections.addAll(currentAlarmHaccp, alarmHACCPToSplitted);
            } else {
                // A blank cell ends every active code, so a code that shows up again later is
                // reported as a new occurrence.
                currentAlarmHaccp.clear();
            }
            if (StringUtils.isNotBlank(alarmToSplit)) {
                String[] alarmToSplitted = StringUtils.split(alarmToSplit, ",");
                for (String alarm : alarmToSplitted) {
                    if (!currentAlarm.contains(alarm)) {
                        filteredRows.add(new String[]{time, "", alarm});
                    }
                }
                currentAlarm.clear();
                Collections.addAll(currentAlarm, alarmToSplitted);
            } else {
                currentAlarm.clear();
            }
        }

        TableView<String[]> tableView = (TableView<String[]>) findViewById(R.id.tableView);
        tableView.setColumnCount(3);
        tableView.setDataAdapter(new AlarmsHistoryTableDataAdapter(this, filteredRows));
        tableView.setHeaderAdapter(new SimpleTableHeaderAdapter(this, "Time", "Alarm HACCP", "Alarm"));
    }


    /**
     * Builds each cell as a new TextView styled from the fields below; the setters affect only
     * cells built after they are called.
     */
    private class AlarmsHistoryTableDataAdapter extends TableDataAdapter<String[]> {
        /**
         * Padding values are passed to setPadding and so are in pixels.
         */
        private int paddingLeft = 20;
        private int paddingTop = 15;
        private int paddingRight = 20;
        private int paddingBottom = 15;
        private int textSize = 18;
        private int typeface = Typeface.NORMAL;
        /**
         * An ARGB value, black with partial alpha, giving grey text.
         */
        private int textColor = 0x99000000;

        public AlarmsHistoryTableDataAdapter(final Context context, final List<String[]> data) {
            super(context, data);
        }

        @Override
        public View getCellView(int rowIndex, int columnIndex, ViewGroup parentView) {
            final TextView textView = new TextView(getContext());
            textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            textView.setTypeface(textView.getTypeface(), typeface);
            // The one-argument overload (the int widens to float) is read as scaled pixels (sp).
            textView.setTextSize(textSize);
            textView.setTextColor(textColor);
            textView.setEllipsize(TextUtils.TruncateAt.END);

            // If the row is shorter than the column index, the cell is left blank and a warning is
            // logged instead of the table failing.
            try {
                final String[] row = getItem(rowIndex);
                final String textToShow = row[columnIndex];
                textView.setText(textToShow);
            } catch (java.lang.IndexOutOfBoundsException e) {
                Log.w(TAG, "No Sting given for row " + rowIndex + ", column " + columnIndex + ". Caught exception: " + e.toString());
            }
            return textView;
        }

        public void setPaddings(int left, int top, int right, int bottom) {
            this.paddingLeft = left;
            this.paddingTop = top;
            this.paddingRight = right;
            this.paddingBottom = bottom;
        }

        public void setPaddingLeft(int paddingLeft) {
            this.paddingLeft = paddingLeft;
        }

        public void setPaddingTop(int paddingTop) {
            this.paddingTop = paddingTop;
        }

        public void setPaddingRight(int paddingRight) {
            this.paddingRight = paddingRight;
        }

        public void setPaddingBottom(int paddingBottom) {
            this.paddingBottom = paddingBottom;
        }

        public void setTextSize(int textSize) {
            this.textSize = textSize;
        }

        public void setTypeface(int typeface) {
            this.typeface = typeface;
        }

        public void setTextColor(int textColor) {
            this.textColor = textColor;
        }
    }

    protected void setTopBar() {
        ImageView backButton = (ImageView) findViewById(R.id.top_bar_back_button);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button simply closes this screen.
                finish();
            }

        });
        TextView titleView = (TextView) findViewById(R.id.top_bar_title);
        titleView.setText(getString(R.string.alarms_history_title));
    }

    @Override
    public void onBLEConnectionStateChange(boolean status) {
        // Only logs the change; the table is not refreshed when the connection drops or comes
        // back.
        Log.d(TAG, "onBLEConnectionStateChange " + status);
    }

    @Override
    public void onBLEConnectionReady() {
        Log.d(TAG, "HIDE onBLEConnectionReady");
        checkDescr();
    }

    private void checkDescr() {
        // The descriptors count as current only if the saved file exists, has a HACCP version, and
        // that version equals the one the gateway reports.
        JSDescriptors descriptors = HaccpManager.readJSDescriptorsFromDescriptorsFile(this);
        JSStatusGateway statusGateway = getCurrentDevice().getStatusGateway();
        boolean validDescr = (descriptors != null && descriptors.getVerDescriptorsHACCP() != null && descriptors.getVerDescriptorsHACCP() == statusGateway.getVerDescriptorsHACCP());
        if (validDescr) {
            initSpinner();
        } else {
            loadDescr();
        }
    }

    private void loadDescr() {
        JSCommand command = new JSCommand();
        // This command and attribute pair asks the device for the descriptors; the reply is
        // handled in the listener below.
        command.setCommand(0);
        command.setCommandAttribute(7);
        showSyncDialog(getString(R.string.haccp_load_desc));
        sendCommandOnBLE(command, new BLECommandListener() {
            @Override
            public void onBLECommandError(String errorMsg) {
                Log.e(TAG, "onBLECommandError " + errorMsg);
                hideSyncDialog();
                showErrorDialog(errorMsg);
            }

            @Override
            public void onBLECommandSuccess(String data, byte[] dataByte) {
                Log.d(TAG, "onBLEMessageReaded " + data);
                hideSyncDialog();
                try {
                    // Only a reply that passes the JSON check is saved and unlocks the spinner;
                    // otherwise the user gets an error dialog and the spinner is not built.
                    if (ServiceManager.isValidJSONForJSEntry(data)) {
                        HaccpManager.saveDescriptorsFile(AlarmsHistoryActivity.this, data);
                        initSpinner();
                    } else {
                        Log.d(TAG, "Error onBLEMessageReaded format");
                        Utils.showSimpleErrorDialog(AlarmsHistoryActivity.this, getString(R.string.haccp_load_desc_error));
                    }
                } catch (Exception e) {
                    // Failures while saving or building the spinner are only logged, so the sync
                    // dialog is already hidden but no error dialog appears.
                    Log.e(TAG, "Error onBLEMessageReaded", e);
                }
            }
        });
    }

    private void startRetrieveQueue() {
        // The dialog's cancel button sends an abort to the device; what happens to the remaining
        // queue after that depends on the listener callbacks.
        showSyncDialog(getString(R.string.haccp_retry_haccp_data), true, new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sendCommandAbortOnBLE();
            }
        });
        // element() throws on an empty queue; checkHaccpData calls this only after adding at least
        // one name.
        retrieveSingleHaccp(retrieveQueue.element());
    }

    /**
     * Requests one day's data; requests are chained, so the next starts only after this one
     * succeeds.
     */
    private void retrieveSingleHaccp(final String day) {
        JSCommand command = new JSCommand();
        command.setCommand(0);
        command.setCommandAttribute(2);
        command.setDate(day);
        sendCommandOnBLE(command, new BLECommandListener() {
            @Override
            public void onBLECommandError(String errorMsg) {
                Log.e(TAG, "HIDE onBLECommandError " + errorMsg);
                // An error stops the chain: the dialog is hidden, the remaining days stay queued
                // and the table is not reloaded.
                hideSyncDialog();
            }

            @Override
            public void onBLECommandSuccess(String data, byte[] dataByte) {
                Log.d(TAG, "HIDE onBLEMessageReaded " + dataByte);
                // The head is removed before the next request so element() then returns the
                // following day.
                retrieveQueue.poll();//Togli l'elemento attuale dalla lista
                if (HaccpManager.isValidHaccpData(data)) {
                    HaccpManager.saveHaccpFile(AlarmsHistoryActivity.this, day, dataByte);
                } else {
                    // Invalid data is not saved, but the chain goes on with the next day.
                    Log.e(TAG, "Error for file HACCP " + day + ".Error " + dataByte);
                }
                if (retrieveQueue.isEmpty()) {
                    hideSyncDialog();
                    // The table is loaded only after every queued day has returned, valid or not.
                    loadHaccpTable();
                } else {
                    retrieveSingleHaccp(retrieveQueue.element());
                }
            }
        });
    }
}
