/*
 * Shows a device's service parameters as one tab per non-empty child of the first entry in a
 * categories tree. The tree is read from a stored service image when the device is offline, or
 * from the categories file otherwise. Each tab is a Level0Fragment; the activity keeps the sort
 * order that fragments read through getCurrentOrder and forwards every backup action to the
 * fragment of the current page. A backup bar appears only on tabs whose category value is listed
 * in SERVICE_PARAMETERS_BACKUP_CATEGORIES, where backups can be listed, restored, deleted,
 * imported through a content picker or exported as shared JSON. Online devices can also fetch and
 * share a full service image through a BLE command.
 */
package it.galsanor.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ListHolder;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.orhanobut.dialogplus.ViewHolder;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TabPageIndicator;

import it.galsanor.BLEApplication;
import it.galsanor.R;
import it.galsanor.beans.BLECommandListener;
import it.galsanor.beans.BLEConnectionListener;
import it.galsanor.beans.JSCommand;
import it.galsanor.beans.JSEntry;
import it.galsanor.beans.JSServiceImage;
import it.galsanor.beans.JSServiceParametersBackup;
import it.galsanor.beans.TabAdapterPair;
import it.galsanor.beans.TabPagerAdapter;
import it.galsanor.fragments.Level0Fragment;
import it.galsanor.managers.DescriptionsManager;
import it.galsanor.managers.DeviceStorageManager;
import it.galsanor.managers.ServiceManager;
import it.galsanor.managers.ServiceUpdater;
import it.galsanor.utils.Utils;
import it.galsanor.views.ServiceUpdaterStatusView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class ServiceActivity extends BaseDeviceActivity implements BLEConnectionListener {

    private final static String TAG = ServiceActivity.class.getSimpleName();

    /**
     * currentOrder holds one of these values. The order dialog preselects the radio button whose
     * tag is the decimal string of currentOrder, and parses the tags back into these ints on
     * confirm.
     */
    public final static int ORDER_BY_NONE = 0;
    public final static int ORDER_BY_NAME_ASC = 1;
    public final static int ORDER_BY_NAME_DESC = 2;

    private ViewPager mPager;

    private TabPagerAdapter mAdapter;

    private PageIndicator mIndicator;

    /**
     * Root of the service tree. Tabs are built from getEntryListEmptyExcluded of its first child,
     * both in drawContent and in onPageSelected, so a page position indexes the same entry in both
     * places.
     */
    private JSEntry categories;

    /**
     * Changed only by the order dialog, and only when the picked value differs from the current
     * one.
     */
    private int currentOrder = ORDER_BY_NONE;

    /**
     * Assigned in drawContentBar. It is VISIBLE only while the selected tab's category is a backup
     * category, and GONE otherwise.
     */
    private LinearLayout backupBtnContainer;

    /**
     * Set to true on the first onBLEConnectionReady and never reset in this class.
     */
    private boolean syncDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Registers this activity as the BLE connection listener, and does so before
        // super.onCreate runs.
        connectToBLEDeviceIfPossible(this);

        super.onCreate(savedInstanceState);

        // Keeps the screen on for as long as this window is shown.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_service);

        // Must run before the page listener below can fire, because onPageSelected uses
        // backupBtnContainer, which this call assigns.
        drawContentBar();

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) findViewById(R.id.pager);
        mIndicator = (TabPageIndicator) findViewById(R.id.titles);

        mAdapter = new TabPagerAdapter(getSupportFragmentManager());

        mPager.setAdapter(mAdapter);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Rebuilds the tab list exactly as drawContent does, so position picks the entry
                // behind the selected tab. This relies on categories being loaded at this point.
                List<JSEntry> entryList = categories.getEntryList().get(0).getEntryListEmptyExcluded(ServiceActivity.this);

                int value = entryList.get(position).getValue();
                // Decides from the entry's numeric value, not from its title, whether this tab
                // offers backups.
                boolean categoryToBackup = ArrayUtils.contains(ServiceManager.SERVICE_PARAMETERS_BACKUP_CATEGORIES,value);

                if(categoryToBackup){
                    backupBtnContainer.setVisibility(View.VISIBLE);

                    // The listeners are set again each time a backup tab is selected. They look up
                    // the fragment only when clicked, so they always act on the page that is
                    // current at that moment.
                    ServiceUpdaterStatusView statusView = getServiceUpdaterStatusView();

                    if(statusView != null){
                        statusView.setConfirmModificationListner(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Finds the current page's fragment by the tag "android:switcher:"
                                // + pager id + ":" + position, a form used throughout this class.
                                // If no fragment carries that tag, the click does nothing.
                                Level0Fragment frag0 = (Level0Fragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + mPager.getCurrentItem());
                                if(frag0 != null)
                                    frag0.restoreParametersFromBackup();
                            }
                        });
                        statusView.setCancelModificationListner(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Level0Fragment frag0 = (Level0Fragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + mPager.getCurrentItem());
                                if(frag0 != null) {
                                    // Clears the queued values first, so that both the status view
                                    // and the fragment's list are then redrawn from an empty
                                    // queue.
                                    ServiceUpdater.getInstance(ServiceActivity.this).clearValuesToUpdate();
                                    refreshServiceUpdaterStatusView();
                                    frag0.refreshListData();
                                }
                            }
                        });
                    }
                }else{
                    backupBtnContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Bound only after the adapter is set, so the indicator can read the pager's pages.
        mIndicator.setViewPager(mPager);

        setTopBar();

        // Both branches fill categories and then build the tabs. The offline branch takes the tree
        // stored inside the saved service image.
        if(isOfflineDevice()){
            JSServiceImage image = ServiceManager.readJSServiceImageFromFile(this);
            categories = image.getService();
            drawContent();
        }else {
            categories = ServiceManager.readJSEntryFromCategoriesFile(this);
            drawContent();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        BLEApplication application = (BLEApplication) getApplication();
        // Re-enables the disconnection that is turned off before the file picker opens, so coming
        // back from the picker restores the normal lifecycle behaviour.
        application.getAppLifecycleHandler().setDisableDisconnection(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 256 is the request code used when launching the file picker in showListBackupPopup.
        switch (requestCode) {
            // backup file picked for import
            case 256:
                if(resultCode == RESULT_OK){
                    // On RESULT_OK the picker's result intent carries the chosen file's Uri.
                    Uri uri = data.getData();
                    Log.d(TAG, "File Uri: " + uri.toString());
                    // Get the path
                    String path = DeviceStorageManager.getPathFromUri(this, uri);
                    Log.d(TAG, "File Path: " + path);
                    importBackup(path);
                }
                break;
            // A RESULT_OK for this request closes the service screen as well.
            case ServiceUpdaterStatusView.SERVICE_UPDATED:
                if(resultCode == RESULT_OK){
                    finish();
                }
                break;
        }

        // Every result, handled or not, is still passed to the superclass after the switch.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void drawContentBar(){

        ImageView orderButton = (ImageView) findViewById(R.id.change_order_btn);
        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangeOrderPopup();
            }
        });

        ImageView exportButton = (ImageView) findViewById(R.id.export_btn);
        // Exporting needs a live BLE link, so offline devices get the export button's parent
        // container hidden instead of a click handler.
        if(isOnlineDevice())
            exportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // export service image to file and share it
                    exportServiceImage();
                }
            });
        else
            ((LinearLayout)exportButton.getParent()).setVisibility(View.GONE);

        backupBtnContainer = (LinearLayout) findViewById(R.id.backup_btn_container);
        ImageView backupButton = (ImageView) findViewById(R.id.backup_btn);
        backupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showListBackupPopup();
            }
        });
    }

    /**
     * Builds a list dialog of the stored parameter backups. Its header buttons close it, launch a
     * file picker for import, or ask for a name and export; tapping a row restores that backup
     * into the current tab.
     */
    private void showListBackupPopup(){
        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headerView = vi.inflate(R.layout.dialog_header_backup_list, null);
        TextView titleInput = headerView.findViewById(R.id.header_title);
        titleInput.setText(getString(R.string.service_backup_list));

        // Footer
        View footerView = vi.inflate(R.layout.dialog_footer, null);

        // Read once when the dialog is built. Later deletions change only the adapter, not this
        // list.
        final List<JSServiceParametersBackup> backups = ServiceManager.getServiceParametersBackupInStorage(this);

        final ListBackupAdapter backupAdapter = new ListBackupAdapter(this, R.layout.simple_list_item);
        // The dialog lists the backups held in storage when it opens. Deleting a row removes it
        // from the adapter only, so a click reads its row from the adapter.
        backupAdapter.addAll(backups);

        // Expanded list dialog. Its header carries the close, add and export buttons that onClick
        // tells apart by view id.
        final DialogPlus backupListDialog = DialogPlus.newDialog(this)
                .setHeader(headerView)
                .setContentHolder(new ListHolder())
                .setAdapter(backupAdapter)
                .setExpanded(true)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialogPlus, View view) {

                        if (view.getId() == R.id.header_close_btn) {
                            dialogPlus.dismiss();

                        } else if (view.getId() == R.id.header_add_btn) {
                            dialogPlus.dismiss();
                            // import backup file
                            BLEApplication application = (BLEApplication) getApplication();
                            // Disconnection stays off while the picker activity is in front.
                            // onResume turns it back on on return.
                            application.getAppLifecycleHandler().setDisableDisconnection(true);

                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            // Any MIME type can be picked. The result comes back in
                            // onActivityResult under request code 256.
                            intent.setType("*/*");

                            startActivityForResult(intent, 256);
                        }else if (view.getId() == R.id.export_btn){

                            dialogPlus.dismiss();

                            // The name dialog is opened 500 ms after the list dialog is dismissed,
                            // not immediately.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    exportBackupNameDialog();
                                }
                            }, 500);
                        }
                    }
                })
                .setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(DialogPlus dialogPlus, Object o, View view, int position) {

                        // The list closes before the values are loaded. If the current page has no
                        // fragment yet, the chosen backup is ignored.
                        dialogPlus.dismiss();

                        // DialogPlus already leaves the header out of the position, so it is the
                        // index in the adapter.
                        JSServiceParametersBackup backup = backupAdapter.getItem(position);

                        Level0Fragment frag0 = (Level0Fragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + mPager.getCurrentItem());
                        if(frag0 != null)
                            frag0.loadValuesFromBackup(backup);

                    }
                })
                .create();

        // Gives the adapter a reference to the dialog that shows it.
        backupAdapter.setDialogSource(backupListDialog);

        backupListDialog.show();

    }

    /**
     * Treated as backup mode whenever the ServiceUpdaterStatusView exists and reports itself
     * visible. A missing view counts as not in backup mode.
     */
    public boolean inBackupMode(){
        ServiceUpdaterStatusView statusView = getServiceUpdaterStatusView();
        return  (statusView != null && statusView.isVisible());
    }

    /**
     * Holds the backup rows of the list dialog. Each row shows the backup date and has a delete
     * button that asks for confirmation first.
     */
    private class ListBackupAdapter extends ArrayAdapter<JSServiceParametersBackup> {

        private DialogPlus dialogSource;

        public ListBackupAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        /**
         * Reuses convertView when the list passes one in, and otherwise inflates simple_list_item.
         * The row's fields are bound again on every call, so a recycled row never keeps the
         * previous backup's data.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {

                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.simple_list_item, null);
            }

            final JSServiceParametersBackup entry = getItem(position);
            if (entry != null) {

                TextView descView = (TextView) view.findViewById(R.id.device_name);
                descView.setText(entry.getBackupDate());

                ImageView deleteButton = (ImageView) view.findViewById(R.id.delete_device_btn);
                // A new listener replaces any set on a recycled row. It captures this row's entry,
                // so a delete always targets the backup that is shown.
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        new SweetAlertDialog(ServiceActivity.this, SweetAlertDialog.WARNING_TYPE)
                                .setTitleText(getString(R.string.service_backup_erase_dialog_title))
                                .setContentText(getString(R.string.service_backup_erase_dialog_text))
                                .setCancelText(getString(R.string.cancel))
                                .setConfirmText(getString(R.string.confirm))
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.dismissWithAnimation();
                                        // The file is deleted before the row is removed.
                                        // ArrayAdapter.remove then notifies the list, which
                                        // redraws without that row.
                                        ServiceManager.deleteServiceParametersBackupFile(getContext(), entry);
                                        remove(entry);
                                    }
                                })
                                .show();
                    }
                });
            }

            return view;
        }

        /**
         * Every row, including its delete button area, can be clicked.
         */
        @Override
        public boolean isEnabled(int position) {

            return true;
        }

        public DialogPlus getDialogSource() {
            return dialogSource;
        }

        public void setDialogSource(DialogPlus dialogSource) {
            this.dialogSource = dialogSource;
        }
    }


    /**
     * Shows a centred dialog with one radio button per order. On confirm it stores the chosen
     * order and tells the current tab's fragment to re-sort; the close buttons just dismiss it.
     */
    private void showChangeOrderPopup(){

        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headerView = vi.inflate(R.layout.dialog_header, null);
        TextView titleInput = headerView.findViewById(R.id.header_title);
        titleInput.setText(getString(R.string.service_order_by_popup_title));

        // Footer
        View footerView = vi.inflate(R.layout.dialog_footer, null);


        // Get the custom view for this dialog and configure it's components
        View editView = vi.inflate(R.layout.change_order, null);
        final RadioButton orderNone = (RadioButton) editView.findViewById(R.id.order_none);
        final RadioButton orderNameAsc = (RadioButton) editView.findViewById(R.id.order_name_asc);
        final RadioButton orderNameDesc = (RadioButton) editView.findViewById(R.id.order_name_desc);

        // If no radio button has a matching tag, none is preselected.
        final RadioButton current = (RadioButton) editView.findViewWithTag("" + currentOrder);
        if(current != null)
            current.setChecked(true);

        final DialogPlus dialogRow = DialogPlus.newDialog(this)
                .setHeader(headerView)
                .setFooter(footerView)
                .setGravity(Gravity.CENTER)
                .setContentHolder(new ViewHolder(editView))
                .setExpanded(false)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialogPlus, View view) {

                        if (view.getId() == R.id.footer_confirm_button) {

                            dialogPlus.dismiss();

                            // Starts from the current value, so if no button is checked the order
                            // stays unchanged. NumberUtils.toInt returns 0 for a tag that will not
                            // parse, and a null tag becomes the string "null", which gives 0
                            // (ORDER_BY_NONE). A tag of "2" gives ORDER_BY_NAME_DESC.
                            int newOrder = currentOrder;

                            if(orderNone.isChecked()) {
                                newOrder =  NumberUtils.toInt(""+orderNone.getTag());
                            }else if(orderNameAsc.isChecked()) {
                                newOrder =  NumberUtils.toInt(""+orderNameAsc.getTag());
                            }else if(orderNameDesc.isChecked()) {
                                newOrder =  NumberUtils.toInt(""+orderNameDesc.getTag());
                            }

                            // The fragment is notified only on a real change. Confirming the same
                            // order does nothing more than close the dialog.
                            if(newOrder != currentOrder){
                                currentOrder = newOrder;
                                Level0Fragment frag0 = (Level0Fragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + mPager.getCurrentItem());
                                if(frag0 != null)
                                    frag0.notifiedOrderChanged();
                            }

                        } else if (view.getId() == R.id.footer_close_button) {

                            dialogPlus.dismiss();
                        } else if (view.getId() == R.id.header_close_btn) {

                            dialogPlus.dismiss();
                        }
                    }
                })
                .create();

        dialogRow.show();


    }

    /**
     * Asks for a file name and exports the current tab's backup under that name. The keyboard is
     * hidden when the field loses focus and again on every dismissal.
     */
    private void exportBackupNameDialog(){

        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headerView = vi.inflate(R.layout.dialog_header, null);
        TextView titleInput = headerView.findViewById(R.id.header_title);
        titleInput.setText(getString(R.string.home_device_backup_name_title));

        // Footer
        View footerView = vi.inflate(R.layout.dialog_footer, null);


        // Get the custom view for this dialog and configure it's components
        View editView = vi.inflate(R.layout.new_backup_name, null);
        // Lets a touch on the surrounding view take focus from the text field, which fires the
        // focus listener and hides the keyboard.
        editView.setClickable(true);
        editView.setFocusableInTouchMode(true);

        final EditText newNameInput = (EditText) editView.findViewById(R.id.backup_name);
        newNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    Utils.setDefaultKeyboardHidden(ServiceActivity.this, newNameInput);
            }
        });

        final DialogPlus backupNameDialog = DialogPlus.newDialog(this)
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
                            // The raw text is used as given. An empty field produces a file named
                            // ".json".
                            exportBackup(newNameInput.getText().toString());
                            dialogPlus.dismiss();
                        }
                    }
                })
                .setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogPlus dialogPlus) {

                        Utils.setDefaultKeyboardHidden(ServiceActivity.this, newNameInput);
                    }
                })
                .create();

        backupNameDialog.show();
    }

    /**
     * Reads a backup from a file path and loads it into the current tab's fragment. A null result,
     * meaning the file could not be read as a backup, shows an error instead. With no current
     * fragment nothing happens.
     */
    private void importBackup(String filename){

        JSServiceParametersBackup backup =  ServiceManager.readJSServiceParametersBackupFromFile(ServiceActivity.this, filename);
        if(backup != null){

            Level0Fragment frag0 = (Level0Fragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + mPager.getCurrentItem());
            if(frag0 != null)
                frag0.loadValuesFromBackup(backup);
        }else{
            showErrorDialog(getString(R.string.service_backup_import_fail));
        }
    }

    /**
     * Writes the current tab's backup as JSON to a temporary file named filename + ".json" and
     * opens a share chooser for it. Any exception is logged and shown as the same export-failure
     * dialog used when no file is produced. With no current fragment nothing is exported and no
     * error is shown.
     */
    private void exportBackup(String filename){

        try{

            Level0Fragment frag0 = (Level0Fragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + mPager.getCurrentItem());
            if(frag0 != null)
            {
                JSServiceParametersBackup image = frag0.getCurrentJSServiceParametersBackup();

                File toExport = ServiceManager.saveGenericTmpFile(ServiceActivity.this, image.toJson(), filename+".json");
                if(toExport != null){
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Backup file");
                    intent.setType("application/json");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(toExport));
                    startActivity(Intent.createChooser(intent, "Share File"));
                }else{
                    showErrorDialog(getString(R.string.service_backup_export_fail));
                }
            }

        }catch(Exception e){
            Log.e(TAG, "exportBackup ", e);
            showErrorDialog(getString(R.string.service_backup_export_fail));
        }
    }

    /**
     * After the user confirms, sends a BLE command and treats the text reply as a JSON service
     * tree. A valid reply is wrapped in a JSServiceImage stamped with the trimmed device id, app
     * version, current date and gateway status, saved to a file and shared. An invalid reply shows
     * a sync error.
     */
    private void exportServiceImage(){

        new SweetAlertDialog(ServiceActivity.this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.service_export_image_dialog_title))
                .setContentText(getString(R.string.service_export_image_dialog_text))
                .setCancelText(getString(R.string.cancel))
                .setConfirmText(getString(R.string.confirm))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {

                        sDialog.dismissWithAnimation();

                        JSCommand command = new JSCommand();
                        // Command fields 0, 1 and 255 are passed as they stand. The reply message
                        // is expected to be JSON for a JSEntry.
                        command.setCommand(0);
                        command.setCommandAttribute(1);
                        command.setValue(255);

                        // The sync dialog stays up until either callback hides it.
                        showSyncDialog(getString(R.string.home_device_export_image_title));
                        sendCommandOnBLE(command, new BLECommandListener() {
                            @Override
                            public void onBLECommandError(String message) {
                                // A command error only logs and hides the dialog. The user sees no
                                // error message on this path.
                                Log.e(TAG, "onBLECommandError "+message);
                                hideSyncDialog();
                            }
                            @Override
                            public void onBLECommandSuccess(String message, byte[] data) {
                                Log.d(TAG, "onBLEMessageReaded "+ message);
                                hideSyncDialog();

                                // The reply is checked before parsing, so a malformed message
                                // never reaches readJSEntryFromJson.
                                if(ServiceManager.isValidJSONForJSEntry(message)){

                                    JSEntry service = ServiceManager.readJSEntryFromJson(message);
                                    JSServiceImage image = new JSServiceImage();
                                    image.setDeviceName(getCurrentDevice().getDeviceId().trim());
                                    image.setFromAppVersion(Utils.getAppVersionName(ServiceActivity.this));
                                    image.setImageDate(new Date());
                                    image.setStatusGateway(getCurrentDevice().getStatusGateway());
                                    image.setService(service);

                                    File toExport = ServiceManager.saveServiceImageToExportToFile(ServiceActivity.this, image.toJson());
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_SEND);
                                    intent.putExtra(Intent.EXTRA_SUBJECT, "Service file");
                                    intent.setType("application/json");
                                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(toExport));
                                    startActivity(Intent.createChooser(intent, "Share File"));

                                }else {
                                    Log.d(TAG, "Error onBLEMessageReaded format");
                                    Utils.showSimpleErrorDialog(ServiceActivity.this, getString(R.string.home_device_sync_service_error));
                                }

                            }
                        });
                    }
                })
                .show();
    }

    /**
     * Builds one tab per non-empty child of the root's first entry, titled by DescriptionsManager
     * and backed by a Level0Fragment that receives that entry. If categories is null or the list
     * is empty, the pager is given an empty tab list.
     */
    private void drawContent(){

        List<TabAdapterPair> tabs = new ArrayList<>();
        if(categories != null) {

            List<JSEntry> entryList = categories.getEntryList().get(0).getEntryListEmptyExcluded(this);
            if(entryList != null && entryList.size() > 0){
                for (JSEntry entry : entryList) {
                    tabs.add(new TabAdapterPair(DescriptionsManager.getInstance(this).getDescription(entry), Level0Fragment.class, entry));
                }
            }
        }

        mAdapter.setTabs(tabs);
        // The indicator is refreshed after setTabs so its titles match the new pages.
        mIndicator.notifyDataSetChanged();
    }


    /**
     * Shows a back button that closes the activity and sets the title. For an online device with
     * password level above 1, the level is appended on a second, smaller line; for example level 3
     * yields the title, then "<br/><small>", the level label, a space, "3", and "</small>",
     * rendered through Html.fromHtml.
     */
    private void setTopBar(){

        ImageView backButton = (ImageView) findViewById(R.id.top_bar_back_button);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        int currentLevel = getCurrentDevice().getStatusGateway().getPasswordLevel();

        TextView titleView = (TextView) findViewById(R.id.top_bar_title);

        String title =  getString(R.string.service_title);
        if(isOnlineDevice() && currentLevel > 1)
            title = title + "<br/><small>"+getString(R.string.settings_device_pwd_level)+" "+ currentLevel +"</small>";
        titleView.setText(Html.fromHtml(title));

    }

    /**
     * Only logs the change. This screen takes no other action on a state change.
     */
    @Override
    public void onBLEConnectionStateChange(boolean stateChange) {

        Log.d(TAG, "onBLEConnectionStateChange " + stateChange);

    }

    /**
     * Only records that the connection became ready. No sync is started here.
     */
    @Override
    public void onBLEConnectionReady() {

        if(!this.syncDone){
            this.syncDone = true;
        }
    }


    /**
     * Lets fragments read the order chosen in the order dialog. It returns ORDER_BY_NONE until the
     * user picks a different one.
     */
    public int getCurrentOrder() {
        return currentOrder;
    }
}
