/*
 * Shows one level of service parameters for the current device. The entry comes as a Gson "json"
 * extra, and its non-empty children are sorted by the "currentOrder" extra. Each list row is
 * either a collapsible category header followed by all its nested leaf items flattened in order,
 * or a single item. For devices that are not offline, a Timer posts a refresh of the visible rows
 * to the main thread every 20 seconds. The canRefresh flag keeps refreshes from overlapping,
 * onPause stops the timer and onResume starts it again. A confirmed edit is sent over BLE and
 * removed from the ServiceUpdater pending list once it succeeds.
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

import com.google.gson.Gson;

import it.galsanor.R;
import it.galsanor.beans.BLECommandQueueListener;
import it.galsanor.beans.BLECommandSuccessListener;
import it.galsanor.beans.BLEConnectionListener;
import it.galsanor.beans.JSCommand;
import it.galsanor.beans.JSEntry;
import it.galsanor.beans.ParamEditingListener;
import it.galsanor.managers.DescriptionsManager;
import it.galsanor.managers.ServiceManager;
import it.galsanor.managers.ServiceUpdater;
import it.galsanor.utils.Utils;
import it.galsanor.views.ServiceUpdaterStatusView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Level1Activity extends BaseDeviceActivity implements BLEConnectionListener {
    private static final String TAG = Level1Activity.class.getSimpleName();

    private JSEntry entry;
    private List<JSEntry> entryList;
    /**
     * Overwritten in onCreate from the "currentOrder" extra, and used only for the initial sort.
     */
    private int currentOrder = ServiceActivity.ORDER_BY_NONE;
    private ProgressBar progressBar;
    private Level1Adapter levelAdapter;
    /**
     * Gate for the periodic refresh: true means no refresh is running. Cleared when a refresh
     * starts, and set again when the queue completes or stopUpdater runs.
     */
    private boolean canRefresh;
    private ListView listView;
    /**
     * Created together with the activity on the main thread, so runnables posted from the Timer
     * thread run where views can be touched.
     */
    private Handler handler = new Handler();
    /**
     * Non-null only while a refresh schedule is active. stopUpdater nulls it, and startUpdater
     * checks that to avoid creating a second timer.
     */
    private Timer refreshtimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registers this activity as the BLE listener. Here both callbacks only log or do nothing,
        // so connection events do not change this screen.
        connectToBLEDeviceIfPossible(this);
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_level_1);

        progressBar = (ProgressBar) findViewById(R.id.loading_progress_bar);

        canRefresh = true;
        // The sort order defaults to ORDER_BY_NONE when the extra is absent. The entry is rebuilt from the
        // "json" extra with Gson.
        currentOrder = getIntent().getIntExtra("currentOrder", ServiceActivity.ORDER_BY_NONE);
        String json = getIntent().getStringExtra("json");
        Gson gson = new Gson();
        entry = gson.fromJson(json, JSEntry.class);

        // Children without content are dropped. The list and a separate copy of it are both passed
        // to the sort, and the adapter later gets the list in its sorted order.
        entryList = entry.getEntryListEmptyExcluded(this);
        ServiceManager.sortJSEntryList(this, currentOrder, entryList, new ArrayList<>(entryList));

        // drawContent starts the updater for online devices. The onResume that follows calls
        // startUpdater again, which does nothing because the timer already exists.
        drawContent();
        setTopBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The refresh stopped in onPause starts again, as drawContent started it.
        if (entryList != null && !isOfflineDevice()) {
            startUpdater();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopUpdater();
    }

    public void startUpdater() {
        // Repeated starts are no-ops while a timer is active, so onCreate followed by onResume
        // schedules only one refresh task.
        if (refreshtimer == null) {
            refreshtimer = new Timer();
            // The first run comes 20000 ms after scheduling and then every 20000 ms. The TimerTask
            // runs on the Timer's own thread, so it only posts work to the handler.
            refreshtimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            //skip while the previous refresh is still running
                            if (canRefresh) {
                                // Cleared before the refresh starts and set again in the completion
                                // callback or by stopUpdater. If the queue never completes, every
                                // later tick is skipped until the timer is stopped.
                                canRefresh = false;
                                // Refreshes only the rows the ListView shows at the moment, and
                                // the listener runs when that command queue finishes.
                                ServiceManager.refreshListViewVisibleItems(Level1Activity.this, listView, levelAdapter, new BLECommandQueueListener() {
                                    @Override
                                    public void onBLECommandQueueComplete(List<JSCommand> successList, List<JSCommand> errorList) {
                                        // The rows are redrawn with the refreshed values before
                                        // the gate opens again. Both lists are ignored, so failed
                                        // commands still reopen the gate.
                                        levelAdapter.notifyDataSetChanged();
                                        canRefresh = true;
                                    }
                                });
                            } else {
                                Log.i(TAG, "Refresh wait for command editing or last execution completing!");
                            }
                        }
                    });
                }
            }, 20000, 20000); // refresh visible items every 20 sec
        }
    }

    public void stopUpdater() {
        if (refreshtimer != null) {
            // Nulling the timer lets startUpdater create a fresh one. The write queue is stopped
            // only when a timer was running; a refresh it stops never completes, so the gate
            // opens here.
            refreshtimer.cancel();
            refreshtimer = null;
            stopWriteCommandsQueue();
            canRefresh = true;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // A child that returns RESULT_OK for SERVICE_UPDATED makes this screen also return
            // RESULT_OK and finish, passing the result up to its own caller.
            case ServiceUpdaterStatusView.SERVICE_UPDATED:
                // Other request codes and results fall through to super without finishing.
                if (resultCode == RESULT_OK) {
                    Intent response = new Intent();
                    setResult(RESULT_OK, response);
                    this.finish();
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void drawContent() {
        // The adapter starts empty and is filled from entryList below. A null entryList leaves the
        // list empty and starts no updater.
        levelAdapter = new Level1Adapter(this, R.layout.entry_level_1_item_list);
        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(levelAdapter);

        if (entryList != null) {
            levelAdapter.addAll(entryList);
            if (!isOfflineDevice()) {
                startUpdater();
            }
        }
    }

    private void setTopBar() {
        // Back finishes without calling setResult, so the caller does not get RESULT_OK from here.
        ImageView backButton = (ImageView) findViewById(R.id.top_bar_back_button);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Level1Activity.this.finish();
            }
        });

        TextView titleView = (TextView) findViewById(R.id.top_bar_title);
        // The title is the description of the entry passed in, not of any of its children.
        String description = DescriptionsManager.getInstance(this).getDescription(entry);
        titleView.setText(description);
    }

    @Override
    public void onBLEConnectionStateChange(boolean isOn) {
        Log.d(TAG, "onBLEConnectionStateChange " + isOn);
    }

    @Override
    public void onBLEConnectionReady() {
    }

    /**
     * Each adapter item is one top-level child of the entry, and a category row holds every leaf
     * nested below it.
     */
    private class Level1Adapter extends ArrayAdapter<JSEntry> {

        public Level1Adapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup mainParent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and convertView is ignored, so nested item views
            // never pile up in a reused container. It also means a collapsed category goes back to
            // its layout default each time the adapter is notified.
            View view = inflater.inflate(R.layout.entry_level_1_item_list, null);
            JSEntry entry = getItem(position);
            if (entry != null) {
                //get items container and header
                final TextView headerView = (TextView) view.findViewById(R.id.entry_item_header);

                final LinearLayout levelContainer = (LinearLayout) view.findViewById(R.id.entry_item_container);

                //set listView items with items layout
                List<JSEntry> items = new ArrayList<>();
                // Categories show a selected header whose click toggles the item container between
                // VISIBLE and GONE and keeps the header's selected state in step.
                if (entry.isCategory()) {
                    String description = DescriptionsManager.getInstance(Level1Activity.this).getDescription(entry);
                    headerView.setText(description);
                    headerView.setVisibility(View.VISIBLE);
                    headerView.setSelected(true);

                    headerView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (levelContainer.getVisibility() == View.VISIBLE) {
                                levelContainer.setVisibility(View.GONE);
                                headerView.setSelected(false);
                            } else {
                                levelContainer.setVisibility(View.VISIBLE);
                                headerView.setSelected(true);
                            }
                        }
                    });

                    getAllItemsFromJsEntry(entry, items);
                } else {
                    // A plain entry becomes a one-item row. Its header is left as the layout
                    // defines it.
                    items.add(entry);
                }

                int count = 0;
                for (JSEntry item : items) {
                    // Each item view gets its own listener. Start edits and backup checkbox
                    // changes are ignored, and stop edits and confirms act on the ServiceUpdater.
                    View viewItem = ServiceManager.createEntryItemView(Level1Activity.this, item, new ParamEditingListener() {
                        @Override
                        public void onItemStartEdit(JSEntry entry) {
                        }

                        @Override
                        public void onItemStopEdit(JSEntry entry) {
                            refreshServiceUpdaterStatusView();
                        }

                        @Override
                        public void onItemValueChangedConfirm(JSEntry entry) {
                            // indexOf looks up the pending entry equal to the confirmed one, and
                            // nothing is sent when no pending entry matches. The id and value come
                            // from that pending entry, not from the entry passed to the callback.
                            List<JSEntry> list = ServiceUpdater.getInstance(Level1Activity.this).getValuesToUpdate();
                            if (list.indexOf(entry) >= 0) {
                                final JSEntry update = list.get(list.indexOf(entry));
                                JSCommand command = new JSCommand();
                                // The command code is 1, and the id and value are copied from the
                                // pending update.
                                command.setCommand(1);
                                command.setId(update.getId());
                                command.setValue(update.getValue());
                                sendCommandUpdateValueOnBLE(command, new BLECommandSuccessListener() {
                                    @Override
                                    public void onBLECommandSuccess(String data, byte[] arrayResult) {
                                        // Only a success listener is given, so the pending value
                                        // stays in the ServiceUpdater list until a send succeeds.
                                        ServiceUpdater.getInstance(Level1Activity.this).removeValuesToUpdate(update);
                                        refreshServiceUpdaterStatusView();
                                        levelAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onItemBackupRestoreCheckboxChanged(JSEntry entry, boolean checked) {

                        }
                    });
                    // 15 dp of padding on every side, converted to pixels for the current screen
                    // density.
                    viewItem.findViewById(R.id.entry_item_container).setPadding(Utils.getPixelFromDpi(getContext(), 15), Utils.getPixelFromDpi(getContext(), 15), Utils.getPixelFromDpi(getContext(), 15), Utils.getPixelFromDpi(getContext(), 15));

                    levelContainer.addView(viewItem);

                    // Separators go between items but not after the last one. With 3 items, a
                    // 1-pixel full-width line follows index 0 and index 1.
                    if (count != (items.size() - 1)) {
                        View sep = new View(Level1Activity.this);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                        sep.setLayoutParams(params);
                        sep.setBackgroundColor(getResources().getColor(R.color.divider_color));
                        levelContainer.addView(sep);
                    }
                    count++;
                }
            }
            return view;
        }

        /**
         * Walks the category depth-first and appends leaf entries in list order. A category whose
         * filtered child list is null or empty adds nothing.
         */
        private void getAllItemsFromJsEntry(JSEntry category, List<JSEntry> items) {
            if (category.getEntryListEmptyExcluded(Level1Activity.this) != null && category.getEntryListEmptyExcluded(Level1Activity.this).size() >= 1) {
                List<JSEntry> el = category.getEntryListEmptyExcluded(Level1Activity.this);
                for (JSEntry e : el) {
                    if (e.isCategory())
                        getAllItemsFromJsEntry(e, items);
                    else
                        items.add(e);
                }
            }
        }
    }
}
