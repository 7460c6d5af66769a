/*
 * Shows the device's current alarms in a list and refreshes them every 20 seconds. onCreate builds
 * the list and top bar, then calls onBLEConnectionReady directly, which sends one read command
 * over BLE through the base activity. The success handler fills the adapter and starts a timer
 * whose ticks repeat the same load on the UI thread. onPause cancels the timer. The adapter
 * expands each category entry into all its leaf entries, shown inside one row under a description
 * header.
 */
package it.galsanor.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.galsanor.R;
import it.galsanor.beans.BLECommandListener;
import it.galsanor.beans.BLEConnectionListener;
import it.galsanor.beans.JSCommand;
import it.galsanor.beans.JSEntry;
import it.galsanor.managers.DescriptionsManager;
import it.galsanor.managers.ServiceManager;
import it.galsanor.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AlarmsActivity extends BaseDeviceActivity implements BLEConnectionListener {

    private static final String TAG = AlarmsActivity.class.getSimpleName();

    private JSEntry entry;
    private List<JSEntry> entryList;
    private ListView listView;

    private AlarmsAdapter levelAdapter;

    /**
     * Non-null only while the periodic refresh is scheduled; startUpdater and stopUpdater use it
     * as the running flag.
     */
    private Timer refreshtimer;
    /**
     * Created during activity construction on the main thread, so runnables posted from the timer
     * thread run there.
     */
    private Handler handler = new Handler();
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.connectToBLEDeviceIfPossible(this);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_alarms);

        progressBar = (ProgressBar) findViewById(R.id.loading_progress_bar);
        drawContent();
        setTopBar();
        // Called directly so the first load happens during creation.
        onBLEConnectionReady();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopUpdater();
    }

    /**
     * Called after each successful reply; the null check keeps it to one timer. The first tick
     * comes after 20000 ms, then one every 20000 ms.
     */
    public void startUpdater() {
        if (refreshtimer == null) {
            refreshtimer = new Timer();
            refreshtimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // Timer runs tasks on its own background thread. Posting to the handler moves
                    // the load, which shows a dialog and changes the adapter, onto the main
                    // thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadCurrentAlarms();

                        }
                    });
                }
            }, 20000, 20000);
        }

    }

    public void stopUpdater() {
        if (refreshtimer != null) {
            // A cancelled Timer cannot be scheduled again, so the field is nulled and startUpdater
            // creates a new one.
            refreshtimer.cancel();
            refreshtimer = null;
        }
    }

    private void drawContent() {
        levelAdapter = new AlarmsAdapter(this, R.layout.entry_level_1_item_list);
        TextView emptyView = (TextView) findViewById(R.id.emptyElement);
        emptyView.setText(getString(R.string.alarms_current_no_text));
        listView = (ListView) findViewById(R.id.list);
        // The empty view shows whenever the adapter has no rows, for example after a reply with no
        // positive alarms.
        listView.setEmptyView(emptyView);

        listView.setAdapter(levelAdapter);

        if (entryList != null) {
            levelAdapter.addAll(entryList);
        }

        ImageView historyBtn = (ImageView) findViewById(R.id.history_btn);
        historyBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(AlarmsActivity.this, AlarmsHistoryActivity.class);
                startActivity(i);
            }
        });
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
        titleView.setText(getString(R.string.alarms_title));
    }

    @Override
    public void onBLEConnectionStateChange(boolean connected) {
        Log.d(TAG, "onBLEConnectionStateChange " + connected);
    }

    @Override
    public void onBLEConnectionReady() {

        loadCurrentAlarms();

    }

    /**
     * Each call shows the sync dialog and sends the same fixed read command; both reply paths hide
     * the dialog.
     */
    private void loadCurrentAlarms() {
        JSCommand command = new JSCommand();
        command.setCommand(0);
        command.setCommandAttribute(1);
        command.setValue(14);
        showSyncDialog(getString(R.string.alarms_current_loading_title));
        sendCommandOnBLE(command, new BLECommandListener() {

            @Override
            public void onBLECommandSuccess(String data, byte[] dataByte) {
                Log.d(TAG, "onBLEMessageReaded " + data);
                hideSyncDialog();
                // The list is cleared only for valid JSON, so a malformed reply leaves the
                // previous alarms on screen.
                if (Utils.isJSONValid(data)) {
                    levelAdapter.clear();

                    JSEntry entry = ServiceManager.readJSEntryFromJson(data);

                    if (entry != null) {
                        for (JSEntry alarm : entry.getEntryListEmptyExcluded(AlarmsActivity.this)) {
                            // Entries whose value is 0 or negative are left out of the list.
                            if(alarm.getValue() > 0)
                                levelAdapter.add(alarm);
                        }
                    }

                } else {
                    Log.d(TAG, "Error onBLEMessageReaded format");
                    Utils.showSimpleErrorDialog(AlarmsActivity.this, getString(R.string.real_time_sync_error));

                }
                // Reached for both valid and invalid replies, so refreshing continues after a
                // format error. The error callback below does not start it.
                startUpdater();

            }

            @Override
            public void onBLECommandError(String error) {
                Log.e(TAG, "onBLECommandError " + error);
                hideSyncDialog();
                
            }
        });

    }

    private class AlarmsAdapter extends ArrayAdapter<JSEntry> {
        public AlarmsAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and convertView is not used, so each row starts
            // with an empty container before items are added.
            View view = inflater.inflate(R.layout.entry_level_1_item_list, null);
            JSEntry entry = getItem(position);
            if (entry != null) {
                TextView headerView = (TextView) view.findViewById(R.id.entry_item_header);
                LinearLayout levelContainer = (LinearLayout) view.findViewById(R.id.entry_item_container);

                List<JSEntry> items = new ArrayList<JSEntry>();

                // A category gets a header and its flattened leaves. A plain entry becomes the
                // single item, and the header keeps the visibility set in the layout.
                if (entry.isCategory()) {


                    DescriptionsManager descriptionsManager = DescriptionsManager.getInstance(AlarmsActivity.this);
                    headerView.setText(descriptionsManager.getDescription(entry));
                    headerView.setVisibility(View.VISIBLE);
                    getAllItemsFromJsEntry(entry, items);

                } else {
                    items.add(entry);
                }

                for (JSEntry item : items) {
                    View viewItem = ServiceManager.createEntryItemView(AlarmsActivity.this, item, null);
                    // 15 dp is converted to pixels for the current screen density and applied to
                    // all four sides.
                    viewItem.findViewById(R.id.entry_item_container).setPadding(Utils.getPixelFromDpi(getContext(), 15),
                            Utils.getPixelFromDpi(getContext(), 15), Utils.getPixelFromDpi(getContext(), 15),
                            Utils.getPixelFromDpi(getContext(), 15));
                    levelContainer.addView(viewItem);
                }
            }
            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row reports itself enabled, including category rows.
            return true;
        }
        
        /**
         * Depth-first flattening that keeps order: for a category holding [x, [y, z], w], the list
         * receives x, y, z, w. A category whose filtered list is null or empty adds nothing.
         */
        private void getAllItemsFromJsEntry(JSEntry category, List<JSEntry> items){
            if(category.getEntryListEmptyExcluded(AlarmsActivity.this) != null && category.getEntryListEmptyExcluded(AlarmsActivity.this).size() >= 1){
                List<JSEntry> el = category.getEntryListEmptyExcluded(AlarmsActivity.this);
                for(JSEntry e : el){
                    if(e.isCategory()){
                        getAllItemsFromJsEntry(e, items);
                    } else{
                        items.add(e);
                    }
                }
            }
        }
    }

}
