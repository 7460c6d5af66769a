/*
 * Shows a device's real-time values as a list of collapsible category rows, read over BLE and
 * refreshed on a timer. Creation binds the BLE service, builds the list and top bar, then calls
 * onBLEConnectionReady, which finds the real-time id in the categories file and sends a read
 * command. A valid JSON reply fills the adapter and starts a timer that posts a refresh of the
 * visible rows to the main thread every 20 s. The canRefresh and editing flags gate those passes.
 * Editing sets editing, and confirming an edit sends a write for the matching pending entry from
 * ServiceUpdater.
 */
package it.galsanor.activities;

import android.content.Context;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RealTimeActivity extends BaseDeviceActivity implements BLEConnectionListener {

    private static final String TAG = RealTimeActivity.class.getSimpleName();
    private ListView listView;
    private List<JSEntry> entryList;
    private RealTimeAdapter levelAdapter;
    private JSEntry entry;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        connectToBLEDeviceIfPossible(this); // bind the service for handle BLE communication
        super.onCreate(savedInstanceState);

        // keep the screen on (no standby) while values are shown
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The layout must be set before drawContent and setTopBar, since both look up their views
        // in it.
        setContentView(R.layout.activity_real_time);

        progressBar = (ProgressBar) findViewById(R.id.loading_progress_bar);


        // Starts open so the first timer tick can run a refresh pass.
        canRefresh = true;

        drawContent();
        setTopBar();

        // Sends the first real-time read at creation; loadRealTime returns without sending
        // anything if the categories file yields no real-time id.
        onBLEConnectionReady();

    }


    @Override
    protected void onResume() {
        super.onResume();
        // The refresh stopped in onPause starts again once the first read has filled the list.
        if (!levelAdapter.isEmpty()) {
            startUpdater();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // stopUpdater also stops the write command queue and reopens the refresh gate, so a pass
        // cut short here does not block refreshes after resume.
        stopUpdater();
    }

    private boolean canRefresh;
    private boolean editing;
    private Timer refreshtimer;
    /**
     * Created with the activity on the main thread, so runnables posted from the Timer thread
     * update views and flags on the main thread.
     */
    private Handler handler = new Handler();

    /**
     * Does nothing while a timer already exists, so loadRealTime can call it after every
     * successful read without stacking timers. The first tick comes 20000 ms after scheduling,
     * then one every 20000 ms.
     */
    public void startUpdater() {

        if (refreshtimer == null) {
            refreshtimer = new Timer();
            /* refresh the visible items every 20000ms */
            refreshtimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask.run executes on the Timer's own background thread; posting moves
                    // the flag checks and the adapter work onto the main thread.
                    handler.post(new Runnable() {
                        public void run() {
                            // canRefresh is false while a pass is running and editing while any
                            // item is being edited, so at most one pass runs and none overwrites a
                            // value being edited.
                            if (canRefresh && !editing) {
                                /* method for read value for all loaded enities  */
                                canRefresh = false;

                                // Reads values again for the rows currently visible in listView;
                                // the completion listener runs whether commands succeed or fail,
                                // as it receives both lists.
                                ServiceManager.refreshListViewVisibleItems(RealTimeActivity.this, listView, levelAdapter, new BLECommandQueueListener() {
                                    @Override
                                    public void onBLECommandQueueComplete(List<JSCommand> successCommands, List<JSCommand> errorCommands) {
                                        levelAdapter.notifyDataSetChanged();
                                        // The gate reopens when the whole queue completes (or in stopUpdater), so
                                        // a pass that is still running makes later ticks just log
                                        // and skip.
                                        canRefresh = true;
                                    }
                                });
                            } else {
                                /* an edit or the previous pass is still going on: no new sync is run */
                                Log.i(TAG, "Refresh wait for command editing or last execution completing!");
                            }
                        }
                    });
                }
            }, 20000L, 20000L);
        }
    }

    /* is important to call this because if you loead another view without stop timer the other page is replaced by this one */
    public void stopUpdater() {
        if (refreshtimer != null) {
            refreshtimer.cancel();
            refreshtimer = null;
            // The write queue is stopped only when a timer was running; a refresh it stops never
            // completes, so the gate opens here.
            stopWriteCommandsQueue();
            canRefresh = true;
        }
    }

    /**
     * Method for visualize the first view to the customer(user) all command are associated on two level list view
     */
    private void drawContent() {

        // Views are looked up here, so this must run after setContentView.
        levelAdapter = new RealTimeAdapter(this, R.layout.entry_level_1_item_list);
        // ListView
        TextView emptyView = (TextView) findViewById(R.id.emptyElement);
        emptyView.setText(getString(R.string.real_time_no_text));
        listView = (ListView) findViewById(R.id.list);
        listView.setEmptyView(emptyView); //required for empty list
        listView.setAdapter(levelAdapter);


        // The list starts empty here; rows are added only when the first real-time reply arrives.
        if (entryList != null) {
            levelAdapter.addAll(entryList);
        }
    }

    /**
     * Set Topbar for this activity
     */
    private void setTopBar() {
        ImageView backButton = (ImageView) findViewById(R.id.top_bar_back_button);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Finishing leads to onPause, which stops the refresh timer.
                finish();
            }
        });

        TextView titleView = (TextView) findViewById(R.id.top_bar_title);
        titleView.setText(getString(R.string.real_time_title));
    }

    @Override
    public void onBLEConnectionStateChange(boolean isConnected) {
        // A connection change is only logged; it neither stops the timer nor reloads the list.
        Log.d(TAG, "onBLEConnectionStateChange " + isConnected);
    }

    /**
     * Load first real time informations
     */
    @Override
    public void onBLEConnectionReady() {
        // Always an initial load, so the sync dialog is shown and the list is cleared and rebuilt
        // from the reply.
        loadRealTime(false);
    }

    /**
     * Send a command to retrieve all real time informations
     */
    private void loadRealTime(final boolean refresh) {
        JSEntry mainEntry = ServiceManager.readJSEntryFromCategoriesFile(this);
        // Only the children of the first top-level entry are searched for the real-time service.
        if (null == mainEntry || mainEntry.getEntryList() == null || null == mainEntry.getEntryList().get(0).getEntryList())
            return;

        Integer id = null;
        //get main sub value service
        for (JSEntry entry : mainEntry.getEntryList().get(0).getEntryList()) {
            // The first child whose value equals 12 supplies the id; the break ignores any later
            // match.
            if (entry.getValue() == 12) {
                //that's the real time id
                id = entry.getId();
                break;
            }
        }
        if (null == id)
            return;

        //real asking for real time
        JSCommand jsCommand = new JSCommand();
        jsCommand.setCommand(0);
        jsCommand.setCommandAttribute(1);
        jsCommand.setId(id);


        // The sync dialog belongs to the initial load only; both callbacks hide it under the same
        // condition, so it closes on success and on error.
        if (!refresh)
            showSyncDialog(getString(R.string.real_time_loading_title));
        sendCommandOnBLE(jsCommand, new BLECommandListener() {
            @Override
            public void onBLECommandError(final String errorCode) {
                Log.e(TAG, "onBLECommandError " + errorCode);
                if (!refresh)
                    hideSyncDialog();
            }

            @Override
            public void onBLECommandSuccess(String message, byte[] data) {
                Log.d(TAG, "onBLEMessageReaded " + message);

                if (!refresh)
                    hideSyncDialog();
                // A reply that is not valid JSON shows an error dialog and does not start the
                // updater, so no periodic refresh runs after it.
                if (Utils.isJSONValid(message)) {
                    if (!refresh) {
                        // Clearing first makes the reply replace the rows instead of appending to
                        // those from an earlier load.
                        levelAdapter.clear();
                        JSEntry mainEntry = ServiceManager.readJSEntryFromJson(message);
                        if (mainEntry != null && mainEntry.getEntryList() != null && mainEntry.getEntryList().size() > 0) {
                            //loop on all attributes
                            levelAdapter.addAll(mainEntry.getEntryList().get(0).getEntryListEmptyExcluded(RealTimeActivity.this));
                        }
                    } else {
                        JSEntry mainEntry = ServiceManager.readJSEntryFromJson(message);
                        if (mainEntry != null && mainEntry.getEntryList() != null && mainEntry.getEntryList().size() > 0) {
                            //loop on all attributes
                            List<JSEntry> entryList = mainEntry.getEntryList().get(0).getEntryListEmptyExcluded(RealTimeActivity.this);
                            // Refresh replies update the existing rows by position instead of
                            // rebuilding them, so the reply must list entries in the same order as
                            // the rows. For example, a reply with entries a and b sets the values
                            // of rows 0 and 1.
                            int count = 0;
                            for (JSEntry entry : entryList) {
                                levelAdapter.getItem(count++).setValue(entry.getValue());
                            }
                            levelAdapter.notifyDataSetChanged();
                        }
                    }
                    // Reached for any valid JSON reply, including one that produced no rows.
                    startUpdater();
                } else {
                    Log.d(TAG, "Error onBLEMessageReaded format");
                    Utils.showSimpleErrorDialog(RealTimeActivity.this, getString(R.string.real_time_sync_error));
                }
            }
        });
    }

    /**
     * Update only a specific position of the list view
     *
     * @param position
     */
    @SuppressWarnings("unused")
    private void updateItemAtPosition(int position) {
        Log.d(TAG, "updateItemAtPosition position=" + position);
        // Child views are indexed from the first visible row, so position 7 with first visible
        // position 5 maps to child 2.
        int visiblePosition = listView.getFirstVisiblePosition();
        View view = listView.getChildAt(position - visiblePosition);

        levelAdapter.getView(position, view, listView);

    }


    /**
     * Adapter of the real-time list: one row per top-level entry.
     */
    private class RealTimeAdapter extends ArrayAdapter<JSEntry> {

        public RealTimeAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            Log.d(TAG, "getView " + position + " convertView=" + convertView + " parent=" + parent);


            // convertView is not reused: each call inflates a new row and builds its item views
            // again.
            View resultView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.entry_level_1_item_list, null);


            /*  get the current view model */
            final JSEntry entry = getItem(position);



            // A null item leaves the freshly inflated row without header text or items.
            if (entry != null) {

                final TextView headerView = (TextView) resultView.findViewById(R.id.entry_item_header);
                final LinearLayout levelContainer = (LinearLayout) resultView.findViewById(R.id.entry_item_container);

                List<JSEntry> entryList = new ArrayList<JSEntry>();
                // Categories get a clickable header and show all their leaf entries; any other
                // entry is shown as a single item.
                if (entry.isCategory()) {
                    headerView.setText(DescriptionsManager.getInstance(RealTimeActivity.this).getDescription(entry));
                    headerView.setVisibility(View.VISIBLE);


                    // The selected state marks an expanded row; the click handler keeps it in step
                    // with the container's visibility.
                    headerView.setSelected(true);

                    headerView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Toggles only this row's view; since getView builds a new row each
                            // time, the collapsed state is not kept once the row is rebuilt.
                            if (levelContainer.getVisibility() == View.VISIBLE) {
                                levelContainer.setVisibility(View.GONE);
                                headerView.setSelected(false);
                            } else {
                                levelContainer.setVisibility(View.VISIBLE);
                                headerView.setSelected(true);
                            }
                        }
                    });
                    // Nested categories are flattened into this list, so only the top category's
                    // header is shown above all its leaves.
                    getAllItemsFromJsEntry(entry, entryList);
                } else {
                    entryList.add(entry);
                }

                int count = 0;
                for (JSEntry mainEntry : entryList) {
                    View entryItem = ServiceManager.createEntryItemView(RealTimeActivity.this, mainEntry, new ParamEditingListener() {

                        @Override
                        public void onItemStartEdit(JSEntry entryToEdit) {
                            // Blocks new refresh passes while a value is edited; a pass already
                            // running is not stopped.
                            editing = true;

                        }

                        @Override
                        public void onItemStopEdit(JSEntry entryEdited) {
                            // Refreshes the status view before reopening the gate for timer
                            // passes.
                            refreshServiceUpdaterStatusView();
                            editing = false;
                        }

                        @Override
                        public void onItemBackupRestoreCheckboxChanged(JSEntry entry, boolean checked) {
                            //not handled here
                        }

                        @Override
                        public void onItemValueChangedConfirm(JSEntry entryEdited) {
                            //send command to edit value on bluetooth
                            final List<JSEntry> entryToUpdateList = ServiceUpdater.getInstance(RealTimeActivity.this).getValuesToUpdate();

                            // Only an entry present in ServiceUpdater's pending list is sent; the
                            // match uses JSEntry equality, and the pending copy's id and value are
                            // written.
                            if (entryToUpdateList.indexOf(entryEdited) >= 0) {
                                final JSEntry entryToUpdate = entryToUpdateList.get(entryToUpdateList.indexOf(entryEdited));

                                JSCommand jsCommand = new JSCommand();
                                // Write command 1 carries the id and the new value of the pending
                                // entry.
                                jsCommand.setCommand(1);
                                jsCommand.setId(entryToUpdate.getId());
                                jsCommand.setValue(entryToUpdate.getValue());

                                // Only success is handled here, so an entry whose write fails
                                // stays in the pending list.
                                sendCommandUpdateValueOnBLE(jsCommand, new BLECommandSuccessListener() {

                                    @Override
                                    public void onBLECommandSuccess(String message, byte[] data) {
                                        //remove from updating list
                                        ServiceUpdater.getInstance(RealTimeActivity.this).removeValuesToUpdate(entryToUpdate);
                                        refreshServiceUpdaterStatusView();
                                        // Redraws the rows so the confirmed value and the updated
                                        // pending state are shown.
                                        levelAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }

                    });

                    // padding of the item view
                    entryItem.findViewById(R.id.entry_item_container).setPadding(Utils.getPixelFromDpi(getContext(), 15),
                            Utils.getPixelFromDpi(getContext(), 15),
                            Utils.getPixelFromDpi(getContext(), 15),
                            Utils.getPixelFromDpi(getContext(), 15));

                    levelContainer.addView(entryItem);
                    // Separators go between items, not after the last: with three items, one
                    // follows item 0 and one follows item 1.
                    if (count != entryList.size() - 1) {
                        View separator = new View(RealTimeActivity.this);
                        // A full-width line one pixel high.
                        separator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1));
                        separator.setBackgroundColor(getResources().getColor(R.color.divider_color));
                        levelContainer.addView(separator);
                    }
                    count++;

                }
            }


            return resultView;
        }

        /**
         * All menu items are enabled
         */
        @Override
        public boolean isEnabled(int position) {

            return true;
        }

        /**
         * Collects all leaf entries of a category recursively, since a category can contain other
         * categories.
         */
        private void getAllItemsFromJsEntry(JSEntry entry, List<JSEntry> itemList) {
            // A null or empty child list ends the recursion without adding anything.
            if (entry.getEntryListEmptyExcluded(RealTimeActivity.this) == null || entry.getEntryListEmptyExcluded(RealTimeActivity.this).size() < 1)
                return;
            List<JSEntry> entryList = entry.getEntryListEmptyExcluded(RealTimeActivity.this);
            for (JSEntry tempEntryItem : entryList) {
                if (tempEntryItem.isCategory()) {
                    // Depth-first, so leaves keep their nesting order: leaf x, then category B
                    // holding y and z, then leaf w gives x, y, z, w.
                    getAllItemsFromJsEntry(tempEntryItem, itemList);
                } else {
                    itemList.add(tempEntryItem);
                }
            }
        }

    }


}
