/*
 * Shows the entries of one device category in a list and keeps them in step with the device over
 * BLE through the hosting ServiceActivity. The category must be set before onActivityCreated.
 * Offline, its entries come from memory; online, a read command fetches them once the page is
 * visible, and a successful load starts a 20-second timer that refreshes the visible rows. That
 * refresh is held back by canRefresh, editing and the activity's backup mode, and hiding or
 * stopping the page cancels it. Rows write a confirmed edit at once, while backup restore first
 * collects differing values into ServiceUpdater's pending list and then sends them as one queue.
 */
package it.galsanor.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.galsanor.R;
import it.galsanor.activities.Level1Activity;
import it.galsanor.activities.ServiceActivity;
import it.galsanor.beans.BLECommandListener;
import it.galsanor.beans.BLECommandQueueListener;
import it.galsanor.beans.BLECommandSuccessListener;
import it.galsanor.beans.JSCommand;
import it.galsanor.beans.JSEntry;
import it.galsanor.beans.JSServiceParametersBackup;
import it.galsanor.beans.ParamEditingListener;
import it.galsanor.managers.DescriptionsManager;
import it.galsanor.managers.ServiceManager;
import it.galsanor.managers.ServiceUpdater;
import it.galsanor.utils.Utils;
import it.galsanor.views.ServiceUpdaterStatusView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.ArrayUtils;

public class Level0Fragment extends Fragment {

    private final static String TAG = Level0Fragment.class.getSimpleName();
    /**
     * Holds the rows on screen. showJSEntryList refills it from entryList, so after each fill its
     * positions match entryList.
     */
    private Level0Adapter levelAdapter;

    /**
     * Entries of the category as shown, sorted in place by showJSEntryList. Row clicks index into
     * it by list position.
     */
    private List<JSEntry> entryList = new ArrayList<>();
    /**
     * Copy of the entries in load order, handed to the sort together with entryList. It is
     * refilled whenever entryList is reloaded.
     */
    private List<JSEntry> originalEntryList = new ArrayList<>();

    /**
     * Category this page shows, set through setCategory before the fragment is created. Its id
     * drives the online read command, and offline its entries are read directly.
     */
    private JSEntry category;
    private ListView listView;
    /**
     * Non-null only while the periodic refresh is scheduled; startUpdater checks it so a second
     * call does not create another timer.
     */
    private Timer refreshtimer;
    /**
     * Created with the fragment; each timer tick posts through it, so the list and adapter work
     * leaves the Timer thread.
     */
    private Handler handler = new Handler();
    /**
     * True once entries have been shown. It is reset when the page is hidden so the next showing
     * loads again, and onStart checks it before restarting the refresh.
     */
    private boolean categoryLoaded;
    /**
     * Gates the periodic refresh with editing. It is false while a refresh queue is running, and
     * editing is true while a row is being edited, so a refresh never overlaps another one or
     * overwrites a value being typed.
     */
    private boolean canRefresh;
    /**
     * Set by a row's editing listener between the start and the stop of an edit.
     */
    private boolean editing;
    /**
     * Root JSEntry of the last successful online read; this is what a parameters backup saves.
     */
    private JSEntry lastDataLoaded;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final ServiceActivity act = (ServiceActivity) getActivity();
        levelAdapter = new Level0Adapter(getActivity(), R.layout.entry_level_1_item);
        listView = (ListView) getView().findViewById(R.id.list);
        listView.setAdapter(levelAdapter);
        // Only category rows react. The entry is serialized with HTML escaping off, so characters
        // such as < or & reach the level 1 screen as written, and the current sort order goes
        // along with it.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSEntry entry = entryList.get(position);
                if (entry.isCategory()){
                    Intent intent = new Intent(act, Level1Activity.class);
                    Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                    String json = gson.toJson(entry);
                    intent.putExtra("json", json);
                    intent.putExtra("currentOrder", act.getCurrentOrder());
                    // request code for the level 1 screen
                    getActivity().startActivityForResult(intent, ServiceUpdaterStatusView.SERVICE_UPDATED);
                }
            }
        });

        // Offline data is already in memory, so it is shown at once. Online loading waits for the
        // page to be shown.
        if (act.isOfflineDevice()) {
            entryList.clear();
            entryList.addAll(category.getEntryListEmptyExcluded(getActivity()));
            originalEntryList.clear();
            originalEntryList.addAll(category.getEntryListEmptyExcluded(getActivity()));
            showJSEntryList();
            categoryLoaded = true;
        } else {
            categoryLoaded = false;
            // The pager marks its first page visible before the page is attached, when
            // setUserVisibleHint can't load it yet.
            if (getUserVisibleHint()) {
                loadJSEntry();
            }
        }
        // Set after either path so the first timer tick can refresh; the online load itself does
        // not touch it.
        canRefresh = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The refresh stopped in onStop starts again for a category still loaded from the device.
        if (categoryLoaded && ((ServiceActivity) getActivity()).isOnlineDevice()) {
            startUpdater();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        stopUpdater();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        ServiceActivity act = (ServiceActivity) getActivity();
        // getActivity is null before attach, so early hints are skipped here and picked up by the
        // visibility check in onActivityCreated. Offline pages ignore visibility.
        if (act != null && act.isOnlineDevice()) {

            Log.d(TAG, "setUserVisibleHint " + isVisibleToUser + " loaded=" + categoryLoaded + " category=" + category.toJson());
            if (isVisibleToUser) {
                if (!categoryLoaded) {
                    loadJSEntry();
                }
            } else {
                // Hiding the page empties the rows and marks the page unloaded, so showing it
                // again reads the category afresh; the refresh stops in the meantime.
                levelAdapter.clear();
                levelAdapter.notifyDataSetChanged();
                categoryLoaded = false;
                stopUpdater();
            }
        }
    }

    /**
     * Sorts entryList in place by the activity's current order, then rebuilds the adapter from it,
     * so adapter positions and entryList stay aligned for onItemClick. A null list leaves the
     * adapter empty.
     */
    private void showJSEntryList() {
        levelAdapter.clear();
        if (entryList != null) {
            ServiceActivity act = (ServiceActivity) getActivity();
            ServiceManager.sortJSEntryList(act, act.getCurrentOrder(), entryList, originalEntryList);
            for (JSEntry entry : entryList) {
                levelAdapter.add(entry);
            }
        }
        levelAdapter.notifyDataSetChanged();
    }

    /**
     * Schedules a tick every 20 s, the first one 20000 ms after the call, and does nothing while a
     * timer already exists. Each tick posts to the handler and starts a refresh only when the gate
     * is open, no row is being edited and the activity is not in backup mode. Otherwise that tick
     * is skipped and the next one tries again.
     */
    public void startUpdater() {
        final ServiceActivity act = (ServiceActivity) getActivity();
        if (refreshtimer == null) {
            refreshtimer = new Timer();
            refreshtimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            if (canRefresh && !editing && !act.inBackupMode()) {
                                // Closing the gate before the queue starts keeps later ticks out
                                // until onBLECommandQueueComplete reopens it, whether the commands
                                // succeeded or failed.
                                canRefresh = false;
                                ServiceManager.refreshListViewVisibleItems(act, listView, levelAdapter, new BLECommandQueueListener() {
                                    @Override
                                    public void onBLECommandQueueComplete(List<JSCommand> successCommands, List<JSCommand> errorCommands) {
                                        levelAdapter.notifyDataSetChanged();
                                        canRefresh = true;
                                    }
                                });
                            } else {
                                Log.i(TAG, "Refresh wait for command editing!");
                            }
                        }
                    });
                }
            }, 20000L, 20000L);
        }
    }

    public void stopUpdater() {
        if (refreshtimer != null) {
            refreshtimer.cancel();
            refreshtimer = null;

            ServiceActivity act = (ServiceActivity) getActivity();
            // Pending writes are stopped only when a timer was actually running. A refresh they
            // stop never completes, so the gate opens here.
            act.stopWriteCommandsQueue();
            canRefresh = true;
        }
    }

    /**
     * Called when the sort order changes. It reuses the loaded entries and only sorts and redraws
     * them.
     */
    public void notifiedOrderChanged() {
        Log.d(TAG, "notifiedOrderChanged ");
        showJSEntryList();
    }

    /**
     * Reads the category from the device with command 0, attribute 1 and the category id, behind a
     * blocking dialog whose button aborts the BLE command. Both success and error close the
     * dialog.
     */
    private void loadJSEntry() {
        final ServiceActivity act = (ServiceActivity) getActivity();
        JSCommand command = new JSCommand();
        command.setCommand(0);
        command.setCommandAttribute(1);
        command.setId(category.getId());
        act.showSyncDialog(getString(R.string.home_device_loading_title), true, new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                act.sendCommandAbortOnBLE();
            }
        });
        act.sendCommandOnBLE(command, new BLECommandListener() {
            public void onBLECommandError(String error) {
                Log.e(TAG, "onBLECommandError " + error);
                act.hideSyncDialog();
            }

            public void onBLECommandSuccess(String data, byte[] dataByte) {
                Log.d(TAG, "onBLEMessageReaded " + data);
                act.hideSyncDialog();
                // A response that fails the JSEntry format check leaves the list as it was and
                // shows an error dialog, and the refresh is not started.
                if (ServiceManager.isValidJSONForJSEntry(data)) {
                    categoryLoaded = true;
                    entryList.clear();
                    lastDataLoaded = ServiceManager.readJSEntryFromJson(data);
                    // The response root wraps the category, so only the first child's entries are
                    // shown, minus empty ones. A root with no children gives an empty list, which
                    // still counts as loaded.
                    if (lastDataLoaded != null && lastDataLoaded.getEntryList() != null && lastDataLoaded.getEntryList().size() > 0) {
                        entryList.addAll(lastDataLoaded.getEntryList().get(0).getEntryListEmptyExcluded(getActivity()));
                    }
                    originalEntryList.clear();
                    originalEntryList.addAll(entryList);
                    showJSEntryList();
                    // A pending backup request is satisfied by the first load of a category listed
                    // in SERVICE_PARAMETERS_BACKUP_CATEGORIES. Loads of other categories leave the
                    // flag set for a later load.
                    if (ServiceManager.needServiceParametersBackup(act)) {
                        int value = category.getValue();
                        boolean categoryToBackup = ArrayUtils.contains(ServiceManager.SERVICE_PARAMETERS_BACKUP_CATEGORIES, value);
                        if (categoryToBackup) {
                            JSServiceParametersBackup image = getCurrentJSServiceParametersBackup();
                            ServiceManager.saveServiceParametersBackupToFile(act, image);
                            ServiceManager.setNeedServiceParametersBackup(act, false);
                        }
                    }
                    // Called after every successful load; startUpdater ignores the call if a timer
                    // is already running.
                    startUpdater();
                } else {
                    Log.d(TAG, "Error onBLEMessageReaded format");
                    Utils.showSimpleErrorDialog(act, getString(R.string.home_device_sync_service_error));
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.level_0_fragment, null);
    }

    public List<JSEntry> getEntryList() {
        return entryList;
    }

    /**
     * Replaces the list reference without refilling the adapter; the next showJSEntryList or row
     * click uses the new list.
     */
    public void setEntryList(List<JSEntry> entryList) {
        this.entryList = entryList;
    }

    public JSEntry getCategory() {
        return category;
    }

    public void setCategory(JSEntry category) {
        this.category = category;
    }

    /**
     * Builds a backup of the device in use from its trimmed device id, the app version, the
     * current time, the gateway status and lastDataLoaded as its one category.
     */
    public JSServiceParametersBackup getCurrentJSServiceParametersBackup() {
        ServiceActivity act = (ServiceActivity) getActivity();
        JSServiceParametersBackup image = new JSServiceParametersBackup();
        image.setDeviceName(act.getCurrentDevice().getDeviceId().trim());
        image.setFromAppVersion(Utils.getAppVersionName(act));
        image.setBackupDate(new Date());
        image.setStatusGateway(act.getCurrentDevice().getStatusGateway());
        image.getCategories().add(lastDataLoaded);
        return image;
    }

    /**
     * First clears earlier pending values, then marks for update every shown entry, at any depth,
     * whose value differs from the entry with the same id in a backup category. Nothing is written
     * to the device here; restoreParametersFromBackup sends the list. An empty result only shows a
     * notice; otherwise the rows and the status view redraw.
     */
    public void loadValuesFromBackup(JSServiceParametersBackup backup) {
        ServiceActivity act = (ServiceActivity) getActivity();
        ServiceUpdater.getInstance(act).clearValuesToUpdate();
        List<JSEntry> categoriesInBackup = backup.getCategories();
        if (categoriesInBackup != null && categoriesInBackup.size() > 0) {
            for (JSEntry cate : categoriesInBackup) {
                // A bare JSEntry wrapping entryList lets the recursive merge walk every shown
                // entry as the children of one root.
                JSEntry currentService = new JSEntry();
                currentService.setEntryList(entryList);
                mergeServiceJSEntry(currentService, cate);
            }
        }
        List<JSEntry> entries = ServiceUpdater.getInstance(getActivity()).getValuesToUpdate();
        if (entries.size() < 1) {
            SweetAlertDialog sad = new SweetAlertDialog(act, SweetAlertDialog.NORMAL_TYPE)
                    .setTitleText(getString(R.string.service_backup_restore_nothing_to_update))
                    .setContentText(getString(R.string.service_backup_restore_nothing_to_update));
            sad.show();
        } else {
            levelAdapter.notifyDataSetChanged();
            act.refreshServiceUpdaterStatusView();
        }
    }

    /**
     * Sends each pending value that no row checkbox has filtered out as a write command, all in
     * one BLE queue. Filtered values are removed from the returned list before sending. Each
     * success copies the value onto the matching shown entry and drops it from the pending list.
     * When the queue ends, the dialog closes, the rows redraw and the counts are reported. Any
     * exception is logged and the restore stops.
     */
    public void restoreParametersFromBackup() {
        try {
            final ServiceActivity act = (ServiceActivity) getActivity();//restore data
            List<JSEntry> entries = ServiceUpdater.getInstance(getActivity()).getValuesToUpdate();
            if (entries.size() > 0) {
                List<JSCommand> commands = new ArrayList<>();
                for (Iterator<JSEntry> ite = entries.iterator(); ite.hasNext(); ) {
                    final JSEntry toUpdate = ite.next();
                    if (ServiceUpdater.getInstance(getActivity()).isValueToUpdateFiltered(toUpdate)) {
                        ite.remove();
                    } else {
                        JSCommand command = new JSCommand();
                        command.setCommand(1);
                        command.setId(toUpdate.getId());
                        command.setValue(toUpdate.getValue());
                        command.setCommandListener(new BLECommandListener() {
                            @Override
                            public void onBLECommandError(String error) {

                            }

                            @Override
                            public void onBLECommandSuccess(String data, byte[] dataByte) {
                                JSEntry currentService = new JSEntry();
                                currentService.setEntryList(entryList);
                                JSEntry toRefresh = ServiceManager.searchJSEntryWithID(currentService, toUpdate.getId());
                                if (toRefresh != null) {
                                    toRefresh.setValue(toUpdate.getValue());
                                }
                                ServiceUpdater.getInstance(getActivity()).removeValuesToUpdate(toUpdate);
                            }
                        });

                        // The dialog's button stops the write queue. The dialog is set up inside
                        // the loop, once for each command added.
                        act.showSyncDialog(getString(R.string.main_update_update_device), true, new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                act.stopWriteCommandsQueue();
                            }
                        });
                        commands.add(command);
                    }
                }
                act.sendCommandsOnBLEWithQueue(commands, new BLECommandQueueListener() {
                    @Override
                    public void onBLECommandQueueComplete(List<JSCommand> successCommands, List<JSCommand> errorCommands) {
                        Log.d(TAG, "successCommands = " + successCommands.size() + " errorCommands = " + errorCommands.size());
                        act.hideSyncDialog();
                        levelAdapter.notifyDataSetChanged();
                        if (errorCommands.size() == 0) {
                            SweetAlertDialog sad = new SweetAlertDialog(act, SweetAlertDialog.SUCCESS_TYPE)
                                    .setTitleText(getString(R.string.service_sync_success_title))
                                    .setContentText(getString(R.string.service_sync_success_messagge));
                            sad.show();
                            Utils.playSound(act);
                        } else {
                            // For example, 5 commands with 2 failures show the message1 text
                            // followed by 3 and, on the next line, the message2 text followed by
                            // 2.
                            String message = getString(R.string.service_sync_error_message1) + successCommands.size() + "\n";
                            message += getString(R.string.service_sync_error_message2) + errorCommands.size() + "\n";
                            SweetAlertDialog sad = new SweetAlertDialog(act, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText(getString(R.string.service_sync_error_title))
                                    .setContentText(message);
                            sad.show();
                        }
                        act.refreshServiceUpdaterStatusView();
                    }
                });
            } else {
                SweetAlertDialog sad = new SweetAlertDialog(act, SweetAlertDialog.NORMAL_TYPE)
                        .setTitleText(getString(R.string.service_backup_restore_nothing_to_update))
                        .setContentText(getString(R.string.service_backup_restore_nothing_to_update));
                sad.show();
            }
        } catch (Exception e) {
            Log.e(TAG, "restoreParametersFromBackup", e);
        }
    }

    /**
     * Recursive: checks current itself, then each child, each one against a search of the whole
     * backup category by id. Example: a shown entry with id 12 and value 4 against a backup entry
     * with id 12 and value 6 adds the backup entry (value 6) to the pending list. Equal values, or
     * an id not found in the backup, add nothing.
     */
    private void mergeServiceJSEntry(JSEntry current, JSEntry newService) {
        int id = current.getId();
        JSEntry newEntry = ServiceManager.searchJSEntryWithID(newService, id);
        if (newEntry != null) {
            if (newEntry.getValue() != current.getValue()) {
                ServiceUpdater.getInstance(getActivity()).addValuesToUpdate(newEntry);
            }
        }
        if (current.getEntryList() != null && current.getEntryList().size() > 0) {
            for (JSEntry inner : current.getEntryList()) {
                mergeServiceJSEntry(inner, newService);
            }
        }
    }

    /**
     * Redraws the rows from the current entry objects without sorting or reloading.
     */
    public void refreshListData() {
        levelAdapter.notifyDataSetChanged();
    }


    private class Level0Adapter extends ArrayAdapter<JSEntry> {

        public Level0Adapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        /**
         * Every row counts as enabled, so clicks reach onItemClick, which ignores rows that are
         * not categories.
         */
        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        /**
         * Inflates a new view on each call. Category rows get a description view with 15 dp of
         * padding on each side, converted to pixels for the screen density. Other rows get an
         * editable view from ServiceManager, with the same padding on its container and a listener
         * tied to this fragment's state.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final JSEntry entry = getItem(position);
            View view = null;
            if (entry.isCategory()) {
                view = vi.inflate(R.layout.entry_level_1_item, null);
                view.setPadding(Utils.getPixelFromDpi(getContext(), 15), Utils.getPixelFromDpi(getContext(), 15), Utils.getPixelFromDpi(getContext(), 15), Utils.getPixelFromDpi(getContext(), 15));
                TextView descView = (TextView) view.findViewById(R.id.entry_item_desc_text);
                descView.setText(DescriptionsManager.getInstance(getActivity()).getDescription(entry));
            } else {
                view = ServiceManager.createEntryItemView(getActivity(), entry, new ParamEditingListener() {
                    @Override
                    public void onItemStartEdit(JSEntry item) {
                        // Pauses the refresh ticks until the edit stops.
                        editing = true;
                    }

                    @Override
                    public void onItemStopEdit(JSEntry item) {
                        ((ServiceActivity) getActivity()).refreshServiceUpdaterStatusView();
                        editing = false;
                    }

                    @Override
                    public void onItemValueChangedConfirm(JSEntry item) {
                        Log.d(TAG, "Level0Fragment.onclick");
                        final ServiceActivity act = (ServiceActivity) getActivity();
                        List<JSEntry> entries = ServiceUpdater.getInstance(act).getValuesToUpdate();
                        if (entries.indexOf(entry) >= 0) {
                            final JSEntry update = entries.get(entries.indexOf(entry));
                            JSCommand command = new JSCommand();
                            command.setCommand(1);
                            command.setId(update.getId());
                            command.setValue(update.getValue());
                            act.sendCommandUpdateValueOnBLE(command, new BLECommandSuccessListener() {
                                public void onBLECommandSuccess(String data, byte[] dataByte) {
                                    ServiceUpdater.getInstance(act).removeValuesToUpdate(update);
                                    act.refreshServiceUpdaterStatusView();
                                    levelAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }

                    @Override
                    public void onItemBackupRestoreCheckboxChanged(JSEntry item, boolean checked) {
                        // An unchecked box filters the entry, so restoreParametersFromBackup skips
                        // it; checking the box again removes the filter.
                        if (!checked) {
                            ServiceUpdater.getInstance(getActivity()).filterValueToUpdate(item);
                        } else {
                            ServiceUpdater.getInstance(getActivity()).removeFilterValueToUpdate(item);
                        }
                        ((ServiceActivity) getActivity()).refreshServiceUpdaterStatusView();
                    }
                });
                View container = view.findViewById(R.id.entry_item_container);
                container.setPadding(Utils.getPixelFromDpi(getContext(), 15), Utils.getPixelFromDpi(getContext(), 15), Utils.getPixelFromDpi(getContext(), 15), Utils.getPixelFromDpi(getContext(), 15));
            }
            return view;
        }
    }

}
