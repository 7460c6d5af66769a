/*
 * Stores, loads and edits a device's service data for the current device. JSON files hold the
 * service image, the category tree and dated parameter backups, and Gson turns them to and from
 * the bean classes. createEntryItemView builds the list row for one entry and its edit dialog.
 * That dialog records changed values through ServiceUpdater and reports the edit lifecycle to a
 * ParamEditingListener. refreshListViewVisibleItems queues one BLE read per visible row and copies
 * each reply back into that row's entry. All members are static and keep no state between calls;
 * file locations come from DeviceStorageManager and the device it reports as current.
 */
package it.galsanor.managers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.Gson;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.ViewHolder;

import it.galsanor.R;
import it.galsanor.activities.BaseDeviceActivity;
import it.galsanor.activities.ServiceActivity;
import it.galsanor.beans.BLECommandListener;
import it.galsanor.beans.BLECommandQueueListener;
import it.galsanor.beans.JSCommand;
import it.galsanor.beans.JSEntry;
import it.galsanor.beans.JSServiceImage;
import it.galsanor.beans.JSServiceParametersBackup;
import it.galsanor.beans.JSStatusGateway;
import it.galsanor.beans.ParamEditingListener;
import it.galsanor.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Static helpers only. The file helpers catch their own exceptions, log them, and report failure
 * as null or false instead of throwing, so callers must check those results.
 */
public class ServiceManager {

    private static final String TAG = ServiceManager.class.getSimpleName();

    /**
     * File names used inside the current device's service folder. The export prefix starts
     * timestamped copies of the service image so they don't replace the working file.
     */
    public static final String SERVICE_IMAGE_FILENAME = "service_image.json";
    public static final String SERVICE_IMAGE_EXPORT_PREFIX = "service_image_";
    public static final String SERVICE_CATEGORIES_FILENAME = "service_categories.json";

    /**
     * Refresh interval in seconds, offered to callers; nothing in this class reads it.
     */
    public static final int SERVICE_REFRESH_TIMER_INTERVAL_SECOND = 20;

    // Categorie di Entry per il backup dei parametri
    public static final int[] SERVICE_PARAMETERS_BACKUP_CATEGORIES = {
            1
    };

    /**
     * Resolves the path only; the file may not exist yet, which readJSServiceImageFromFile checks
     * before reading.
     */
    public static File getServiceImageFile(Context ctx) {
        File baseFolder = DeviceStorageManager.getServiceFolder(ctx, DeviceStorageManager.getCurrentDevice(ctx));
        return new File(baseFolder, SERVICE_IMAGE_FILENAME);
    }

    public static File getServiceCategoriesFile(Context ctx) {
        File baseFolder = DeviceStorageManager.getServiceFolder(ctx, DeviceStorageManager.getCurrentDevice(ctx));
        return new File(baseFolder, SERVICE_CATEGORIES_FILENAME);
    }

    /**
     * Parses a JSEntry from a JSON string. Any parse exception is logged and turned into null, so
     * callers such as the BLE reply handler below must null-check the result.
     */
    public static JSEntry readJSEntryFromJson(String json) {
        JSEntry entry = null;

        try {
            Gson gson = new Gson();
            entry = gson.fromJson(json, JSEntry.class);
        } catch (Exception e) {
            Log.e(TAG, "readJSEntryFromJson", e);
        }

        return entry;
    }

    public static JSStatusGateway readJSStatusGatewayFromJson(String json) {
        JSStatusGateway entry = null;

        try {
            Gson gson = new Gson();
            entry = gson.fromJson(json, JSStatusGateway.class);
        } catch (Exception e) {
            Log.e(TAG, "readJSStatusGatewayFromJson", e);
        }

        return entry;
    }

    public static JSServiceImage readJSServiceImageFromJson(String json) {
        JSServiceImage entry = null;

        try {
            Gson gson = new Gson();
            entry = gson.fromJson(json, JSServiceImage.class);
        } catch (Exception e) {
            Log.e(TAG, "readJSServiceImageFromJson", e);
        }

        return entry;
    }

    /**
     * Returns null both when the service image file is missing and when reading or parsing fails,
     * so callers can't tell the two cases apart. FileUtils.readFileToString(File) decodes with the
     * platform default charset.
     */
    public static JSServiceImage readJSServiceImageFromFile(Context ctx) {
        JSServiceImage entry = null;

        try {
            File serviceFile = getServiceImageFile(ctx);

            if (serviceFile != null && serviceFile.exists()) {
                Log.d(TAG, "Read Service file " + serviceFile.getAbsolutePath());

                String json = FileUtils.readFileToString(serviceFile);

                Gson gson = new Gson();
                entry = gson.fromJson(json, JSServiceImage.class);

                Log.d(TAG, "Read Service file content " + entry);
            }
        } catch (Exception e) {
            Log.e(TAG, "readJSServiceImageFromFile", e);
        }

        return entry;
    }

    /**
     * filename is a full path, as built by getServiceParametersBackupInStorage from each listed
     * file; the Context argument plays no part in the lookup.
     */
    public static JSServiceParametersBackup readJSServiceParametersBackupFromFile(Context ctx, String filename) {
        JSServiceParametersBackup entry = null;

        try {
            File serviceFile = new File(filename);

            if (serviceFile != null && serviceFile.exists()) {
                Log.d(TAG, "Read Service file with parameter backup " + serviceFile.getAbsolutePath());

                String json = FileUtils.readFileToString(serviceFile);

                Gson gson = new Gson();
                entry = gson.fromJson(json, JSServiceParametersBackup.class);

                Log.d(TAG, "Read Service file with parameter backup " + entry);
            }
        } catch (Exception e) {
            Log.e(TAG, "JSServiceParametersBackup", e);
        }

        return entry;
    }

    /**
     * The flag is kept as an app setting string. Any value that parses to a positive int counts as
     * true, and a missing or non-numeric value falls back to 0, meaning false.
     */
    public static boolean needServiceParametersBackup(Context ctx) {
        boolean state = false;

        String needBackupParameters = DeviceStorageManager.getAppSettings(ctx, "need_backup_parameters", "0");
        int nbpInt = NumberUtils.toInt(needBackupParameters, 0);
        if(nbpInt > 0) {
            state = true;
        }

        return state;
    }

    /**
     * Writes "1" or "0", the two values needServiceParametersBackup reads back as true and false.
     */
    public static void setNeedServiceParametersBackup(Context ctx, boolean need) {
        DeviceStorageManager.storeAppSettings(ctx, "need_backup_parameters", need == true ? "1" : "0");
    }

    /**
     * Same read-and-parse path as the service image, but for the category tree; null when the file
     * is missing or unparsable.
     */
    public static JSEntry readJSEntryFromCategoriesFile(Context ctx) {
        JSEntry entry = null;

        try {
            File serviceFile = getServiceCategoriesFile(ctx);

            if (serviceFile != null && serviceFile.exists()) {
                Log.d(TAG, "Read Service file " + serviceFile.getAbsolutePath());

                String json = FileUtils.readFileToString(serviceFile);

                Gson gson = new Gson();
                entry = gson.fromJson(json, JSEntry.class);
            }
        } catch (Exception e) {
            Log.e(TAG, "readJSEntryFromCategoriesFile", e);
        }

        return entry;
    }

    /**
     * Depth-first, pre-order search that returns the first node whose id matches, checking a
     * parent before its children and siblings in list order. root must not be null, and recursion
     * depth equals the tree depth.
     */
    public static JSEntry searchJSEntryWithID(JSEntry root, int id) {
        if (root.getId() == id) {
            return root;
        } else {
            if (root.getEntryList() != null && root.getEntryList().size() >= 1) {
                for (JSEntry entry : root.getEntryList()) {
                    // root is reused as the result of each child search; a non-null result ends
                    // the loop at once, so later siblings are never visited.
                    root = searchJSEntryWithID(entry, id);
                    if (root != null) {
                        return root;
                    }
                }

                return null;
            } else {
                return null;
            }
        }
    }

    /**
     * True only when the file returned by DeviceStorageManager exists afterwards. Any exception,
     * including a null return from the save, is caught and yields false.
     */
    public static boolean saveServiceImageToFile(Context ctx, String value) {
        boolean result = false;

        try {
            Log.e(TAG, "saveServiceFile value " + value);

            File tmpServiceFile = DeviceStorageManager.saveToServiceFolder(
                    ctx,
                    DeviceStorageManager.getCurrentDevice(ctx),
                    value,
                    SERVICE_IMAGE_FILENAME);

            if (tmpServiceFile.exists()){
                result = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "saveServiceImageToFile", e);
        }

        return result;
    }

    /**
     * The name carries the time to the minute, e.g. service_image_ followed by yyyyMMddHHmm and
     * .json. Two exports within the same minute therefore share a name. Returns null on failure.
     */
    public static File saveServiceImageToExportToFile(Context ctx, String value) {
        File toReturn = null;

        try {
            Log.e(TAG, "saveServiceImageToExportToFile value " + value);

            String filename = SERVICE_IMAGE_EXPORT_PREFIX
                    + DateFormatUtils.format(new Date(), "yyyyMMddHHmm")
                    + ".json";

            toReturn = DeviceStorageManager.saveToServiceFolder(
                    ctx,
                    DeviceStorageManager.getCurrentDevice(ctx),
                    value,
                    filename);
        } catch (Exception e) {
            Log.e(TAG, "saveServiceImageToExportToFile", e);
        }

        return toReturn;
    }

    /**
     * Writes into the app's external cache directory under the given name. On any exception the
     * result is reset to null, so a non-null return means the write completed.
     */
    public static File saveGenericTmpFile(Context ctx, String value, String fileName) {
        File toReturn = null;

        try {
            Log.e(TAG, "saveTmpFile value " + value + " fileName " + fileName);

            toReturn =  new File(ctx.getExternalCacheDir(), fileName);

            FileUtils.writeStringToFile(toReturn, value);
        } catch (Exception e) {
            Log.e(TAG, "saveServiceImageToExportToFile", e);
            toReturn = null;
        }

        return toReturn;
    }

    public static boolean saveServiceCategoriesToFile(Context ctx, String value) {
        boolean result = false;

        try {
            Log.e(TAG, "saveServiceCategoriesToFile value " + value);

            File tmpServiceFile = DeviceStorageManager.saveToServiceFolder(
                    ctx,
                    DeviceStorageManager.getCurrentDevice(ctx),
                    value,
                    SERVICE_CATEGORIES_FILENAME);

            if (tmpServiceFile.exists()){
                result = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "saveServiceCategoriesToFile", e);
        }

        return result;
    }

    /**
     * The backup is serialised with its own toJson. The file is named from its backup date in
     * epoch milliseconds, so two backups with the same timestamp map to the same file.
     */
    public static boolean saveServiceParametersBackupToFile(Context ctx, JSServiceParametersBackup entry) {
        boolean result = false;

        try {
            String json = entry.toJson();
            Log.e(TAG, "saveServiceParametersToFile value " + entry);

            // This naming must match deleteServiceParametersBackupFile, which finds a backup's
            // file only by rebuilding the same "<millis>.json" name.
            String filename = entry.getBackupDateAsDate().getTime() + ".json";

            File tmpServiceFile = DeviceStorageManager.saveToServiceParametersBackupFolder(
                    ctx,
                    DeviceStorageManager.getCurrentDevice(ctx),
                    json,
                    filename);

            if (tmpServiceFile.exists()){
                result = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "saveServiceParametersBackupToFile", e);
        }

        return result;
    }

    /**
     * Rebuilds the file name from the backup date and deletes it. Returns false if the file isn't
     * there or the delete throws; the IOException is swallowed on purpose so the result alone
     * reports failure.
     */
    public static boolean deleteServiceParametersBackupFile(Context ctx, JSServiceParametersBackup entry) {
        boolean result = false;

        String filename = entry.getBackupDateAsDate().getTime() + ".json";
        File toDelete = new File(DeviceStorageManager.getServiceParametersBackupFolder(ctx, DeviceStorageManager.getCurrentDevice(ctx)), filename);
        if(toDelete != null && toDelete.exists()) {
            try {
                FileUtils.forceDelete(toDelete);
                result = true;
            } catch (IOException e) {
                // Errore non faccio niente return false
            }
        }

        return result;
    }

    /**
     * Reads every plain file in the backup folder as a backup. Files that fail to parse come back
     * null and are skipped, and a missing folder gives an empty list.
     */
    public static List<JSServiceParametersBackup> getServiceParametersBackupInStorage(Context ctx) {
        List<JSServiceParametersBackup> toReturn = new ArrayList<>();

        File baseFolder = DeviceStorageManager.getServiceParametersBackupFolder(ctx, DeviceStorageManager.getCurrentDevice(ctx));
        if(baseFolder.exists()) {
            // listFiles may return null, for example on an I/O error, and nullToEmpty turns that
            // into an empty loop. The order of the files, and so of the returned list, is not
            // defined by File.
            for(File dir : ArrayUtils.nullToEmpty(baseFolder.listFiles(), File[].class)) {
                if(!dir.isDirectory()) {
                    JSServiceParametersBackup backup = ServiceManager.readJSServiceParametersBackupFromFile(ctx, dir.getAbsolutePath());
                    if(backup != null) {
                        toReturn.add(backup);
                    }
                }
            }
        }

        return toReturn;
    }

    /**
     * Requires both Utils.isJSONValid to accept the string and Gson to produce a non-null JSEntry.
     */
    public static boolean isValidJSONForJSEntry(String value) {
        boolean result = false;

        if (Utils.isJSONValid(value)) {
            JSEntry service = new Gson().fromJson(value, JSEntry.class);
            if (service != null) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Sorts entryList in place by its shown description, trimmed and lower-cased, so "  Alpha" and
     * "alpha" compare equal. ORDER_BY_NONE instead restores the order from originalEntryList, so
     * the caller must keep that unsorted copy. Any other sorting value leaves the list untouched.
     */
    public static void sortJSEntryList(final Context ctx, int sorting, List<JSEntry> entryList, List<JSEntry> originalEntryList) {
        // Riordino lista
        if (sorting == ServiceActivity.ORDER_BY_NONE) {
            // Clearing before addAll matters when entryList and originalEntryList are different
            // lists; the restored order is a copy of the original one.
            entryList.clear();
            entryList.addAll(originalEntryList);
        } else if (sorting == ServiceActivity.ORDER_BY_NAME_ASC) {
            Collections.sort(entryList, new Comparator<JSEntry>() {
                @Override
                public int compare(JSEntry lhs, JSEntry rhs) {
                    String left = DescriptionsManager.getInstance(ctx).getDescription(lhs).trim().toLowerCase();
                    String right = DescriptionsManager.getInstance(ctx).getDescription(rhs).trim().toLowerCase();
                    return left.compareTo(right);
                }
            });
        } else if (sorting == ServiceActivity.ORDER_BY_NAME_DESC) {
            Collections.sort(entryList, new Comparator<JSEntry>() {
                @Override
                public int compare(JSEntry lhs, JSEntry rhs) {
                    String left = DescriptionsManager.getInstance(ctx).getDescription(lhs).trim().toLowerCase();
                    String right = DescriptionsManager.getInstance(ctx).getDescription(rhs).trim().toLowerCase();
                    return right.compareTo(left);
                }
            });
        }
    }

    /**
     * Builds one list row for an entry, showing its description, current value and unit, any
     * pending update and, if editable, a lock icon and click handler. The row is inflated without
     * a parent, hence the lint suppression and the explicit AbsListView layout parameters that let
     * a ListView host it.
     */
    @SuppressLint("InflateParams")
    public static View createEntryItemView(Context ctx, final JSEntry item, final ParamEditingListener editingListener) {
        final LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Splits the value into its fractional and whole parts, with the sign on both: 12.34 gives
        // 0.34 and 12.00, and -1.25 gives -0.25 and -1.00. The min and max values below are split
        // the same way, so their whole parts set the integer picker's range.
        final BigDecimal value = item.getValueWithPrecision();
        final BigDecimal valueCents = value.remainder(BigDecimal.ONE);
        final BigDecimal valueInt = value.subtract(valueCents);
        // The decimal digits are read as an unsigned integer string, for example 12.34 (scale 2) →
        // 0.34 → 34 → "34" and -1.25 → "25", padded with leading zeros to the scale, so 12.05 →
        // "05". Each character becomes one 0–9 picker.
        final BigDecimal valueCentsValues = value.remainder(BigDecimal.ONE).movePointRight(value.scale()).abs();
        final String valueCentsValuesStr = StringUtils.leftPad(valueCentsValues.toString(), value.scale(), '0');

        Log.d(TAG, "value = " + value + " valueCents = " + valueCents + " valueInt = " + valueInt + " valueCentsValues = " + valueCentsValues);

        final BigDecimal minValue = item.getMinValueWithPrecision();
        final BigDecimal minValueCents = minValue.remainder(BigDecimal.ONE);
        final BigDecimal minValueInt = minValue.subtract(minValueCents);

        final BigDecimal maxValue = item.getMaxValueWithPrecision();
        final BigDecimal maxValueCents = maxValue.remainder(BigDecimal.ONE);
        final BigDecimal maxValueInt = maxValue.subtract(maxValueCents);

        // A new view is inflated on every call; this method takes no convertView to reuse.
        View viewItem = vi.inflate(R.layout.entry_level_1_item, null);
        viewItem.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView descView = (TextView) (viewItem.findViewById(R.id.entry_item_desc_text));
        descView.setText(DescriptionsManager.getInstance(ctx).getDescription(item));

        TextView desc2View = (TextView) (viewItem.findViewById(R.id.entry_item_desc_text2));
        desc2View.setText(item.getShortDesc());

        // Recupero eventuale update di valore da effettuare
        TextView valueView = (TextView) (viewItem.findViewById(R.id.entry_item_value_text));
        // A non-null result means ServiceUpdater already holds a pending new value for this entry.
        // That value is shown next to the current one, and the checkbox forwards its state to the
        // listener for backup restore.
        JSEntry entryUpdated = ServiceUpdater.getInstance(ctx).getValueUpdated(item);
        if(entryUpdated != null) {
            LinearLayout editContainer = (LinearLayout) (viewItem.findViewById(R.id.entry_item_edit_container));
            final TextView valueChangedText = (TextView) (viewItem.findViewById(R.id.entry_item_value_changed));
            final CheckBox valueChangedCheckBox = (CheckBox) (viewItem.findViewById(R.id.entry_item_value_changed_checkbox));

            editContainer.setVisibility(View.VISIBLE);
            // The pending value goes through the same enumeration lookup as the current value, so
            // an enumerated pending value shows its label rather than its number.
            Pair<Boolean, String> valPair = getEntryItemValue(ctx, entryUpdated);
            String valStr = valPair.getRight();
            valueChangedText.setText(valStr);
            valueChangedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(editingListener != null) {
                        editingListener.onItemBackupRestoreCheckboxChanged(item, isChecked);
                    }
                }
            });
        }

        // Trying to get enum values
        final EnumerationsManager enumerationsManager = EnumerationsManager.getInstance(ctx);
        // Fetched once per row and captured by the click handler below. The dialog's enum picker
        // and its confirm step both index into this same list.
        final List<Pair<String, String>> enumValues = enumerationsManager.getEnumerations(item);
        Pair<Boolean, String> valPair = getEntryItemValue(ctx, item);
        boolean isEnumValue = valPair.getLeft();
        String valStr = valPair.getRight();
        // Metatag values are placeholders rather than data. Gray dims the whole row and shows
        // "---", error shows the localized error text in red, waiting dims only the value, and
        // blank shows nothing.
        boolean isMetatag = enumerationsManager.isMetatag(valStr);
        if(isMetatag) {
            if(enumerationsManager.isGray(valStr)) {
                valStr = "---";
                viewItem.setAlpha(0.4f);
            } else if(enumerationsManager.isError(valStr)) {
                valStr = ctx.getString(R.string.error);
                valueView.setTextColor(ctx.getResources().getColor(R.color.red));
            } else if(enumerationsManager.isWaiting(valStr)) {
                valStr = "---";
                valueView.setAlpha(0.4f);
            } else if(enumerationsManager.isBlank(valStr)) {
                valStr = "";
            }
        }
        valueView.setText(valStr);
        TextView muView = (TextView) (viewItem.findViewById(R.id.entry_item_value_mu));
        muView.setText(" " + item.getMesurmentUnitDecoded(ctx, isEnumValue));

        // Defaults to online when the context is not a BaseDeviceActivity, so such hosts still get
        // editable rows for writable entries.
        boolean onlineDevice = true;
        if (ctx instanceof BaseDeviceActivity) {
            onlineDevice = ((BaseDeviceActivity) ctx).isOnlineDevice();
        }

        // Editing, and the lock icon, are offered only for writable entries on an online device.
        // Otherwise the row has no click handler at all.
        if (onlineDevice && item.canWrite()) {
            viewItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(editingListener != null) {
                        editingListener.onItemStartEdit(item);
                    }

                    // Popup da mostrare per la modifica del valore
                    View headerView = vi.inflate(R.layout.dialog_header, null);
                    TextView titleInput = (TextView) (headerView.findViewById(R.id.header_title));
                    titleInput.setText(DescriptionsManager.getInstance(ctx).getDescription(item));

                    View footerView = vi.inflate(R.layout.dialog_footer, null);

                    View editView = vi.inflate(R.layout.entry_edit_view, null);

                    TextView maxLabel = (TextView) (editView.findViewById(R.id.entry_value_text_max));
                    // Enumerated values have no numeric range, so the min and max labels are
                    // hidden for them.
                    if (isEnumValue) {
                        maxLabel.setVisibility(View.GONE);
                    } else {
                        maxLabel.setText("Max: " + maxValue.toString());
                    }

                    TextView minLabel = (TextView) (editView.findViewById(R.id.entry_value_text_min));
                    if (isEnumValue) {
                        minLabel.setVisibility(View.GONE);
                    } else {
                        minLabel.setText("Min: " + minValue.toString());
                    }

                    final NumberPicker intInput = (NumberPicker) (editView.findViewById(R.id.entry_value_int));

                    final LinearLayout centsContainer = (LinearLayout) (editView.findViewById(R.id.entry_value_cents_container));

                    TextView sepInput = (TextView) (editView.findViewById(R.id.entry_value_sep));

                    final List<NumberPicker> centsPickers = new ArrayList<>();

                    if (!isEnumValue) {
                        final boolean minusZeroFix;
                        // With a fractional precision and a negative minimum, the integer
                        // picker must offer both "-0" and "0", because a value such as -0.5 has
                        // integer part 0 and would otherwise lose its sign. This flag adds that
                        // extra slot; the formatter and the confirm handler repeat the same test
                        // and must stay in step with it.
                        if(item.getPrecision() > 0 && minValue.signum() < 0) {
                            minusZeroFix = true;
                        } else {
                            minusZeroFix = false;
                        }

                        // The picker stores an offset from the minimum's whole part, not the value
                        // itself. For min -5 and max 10 without the -0 slot, the range is 0..15,
                        // and the formatter adds -5 back to show -5..10.
                        final int minValueFix = minValueInt.intValue();
                        final int maxValueFix = maxValueInt.intValue();

                        intInput.setMinValue(0);
                        // With the -0 slot there is one extra position. For min -5.0 and max 5.0
                        // at precision 1 the picker runs 0..11: positions 0-4 show -5..-1, 5 shows
                        // "-0", 6 shows "0" and 11 shows 5.
                        intInput.setMaxValue(minusZeroFix ? maxValueFix - minValueFix + 1 : maxValueFix - minValueFix);

                        if(minusZeroFix) {
                            // Tracing min -5.0: a value of -0.5 has whole part 0 but is negative,
                            // so it maps to position 5 ("-0"); -3.2 maps to 2; and 2.3 maps to
                            // 2+5+1 = 8, which the formatter shows as 2. Non-negative values skip
                            // past the extra slot by the +1.
                            if (valueInt.intValue() == 0 && (value.floatValue() < 0)) {
                                // Si sta gia parlando di valore INT int == 0 e floar < 0 (-0)
                                intInput.setValue(valueInt.intValue() - minValueFix);
                            } else if(valueInt.intValue() < 0) {
                                intInput.setValue(valueInt.intValue() - minValueFix);
                            } else {
                                intInput.setValue(valueInt.intValue() - minValueFix + 1);
                            }
                        } else {
                            intInput.setValue(valueInt.intValue() - minValueFix);
                        }

                        intInput.setFormatter(new NumberPicker.Formatter() {
                            @Override
                            public String format(int value) {
                                // Inverse of the mapping above. An offset whose sum with the
                                // minimum is 0 is the "-0" slot, negative sums are shown as they
                                // are, and positive sums are shifted down by one to undo the extra
                                // slot.
                                return minusZeroFix ? ((minValueFix + value == 0) ? "-0" : (minValueFix + value < 0) ? Integer.toString(minValueFix + value) : Integer.toString((minValueFix + value) - 1)) : Integer.toString(minValueFix + value);

                            }
                        });

                        // One 0-9 picker per digit of the zero-padded fractional string. Their
                        // number follows the string's length, so a value whose scale differs from
                        // the entry's precision gets that many digit pickers.
                        if (item.getPrecision() > 0) {
                            for (int idx = 0; idx < valueCentsValuesStr.length(); idx++) {
                                NumberPicker np = new NumberPicker(ctx);
                                np.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                np.setMinValue(0);
                                np.setMaxValue(9);
                                np.setValue(NumberUtils.toInt(Character.toString(valueCentsValuesStr.charAt(idx)), 0));
                                centsPickers.add(np);
                                centsContainer.addView(np);
                            }
                        } else {
                            centsContainer.setVisibility(View.GONE);
                            sepInput.setVisibility(View.GONE);
                        }
                    } else {
                        centsContainer.setVisibility(View.GONE);
                        sepInput.setVisibility(View.GONE);

                        // Enumerated entries reuse the integer picker as a list of labels, with
                        // positions 0..n-1 in the order the enumeration list gives.
                        int count = 0, startValue = 0;
                        String[] keys = new String[enumValues.size()];
                        for (Pair<String, String> ev : enumValues) {
                            // Compares the raw stored value with each key parsed as an int; a key
                            // that isn't numeric parses as 0. If several keys match, the last one
                            // sets the start position.
                            if (item.getValue() == NumberUtils.toInt(ev.getLeft())) {
                                startValue = count;
                            }
                            keys[count++] = ev.getRight();
                        }
                        if (keys != null && keys.length > 0) {
                            intInput.setMinValue(0);
                            intInput.setMaxValue(keys.length - 1);
                            intInput.setValue(startValue);
                            intInput.setDisplayedValues(keys);
                        }
                    }

                    // Clicks on both close buttons just dismiss. Confirm saves the value first and
                    // then dismisses, so onItemStopEdit in the dismiss listener fires after
                    // onItemValueChangedConfirm on every path.
                    DialogPlus dialog = DialogPlus.newDialog(ctx)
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
                                        // The minus-zero test is repeated here and must give the
                                        // same answer as when the picker was set up. Otherwise
                                        // picker positions would be read back into the wrong whole
                                        // numbers.
                                        if (!isEnumValue) {
                                            final int minValueFix = minValueInt.intValue();
                                            final int valueFix = intInput.getValue() + minValueFix;
                                            final boolean minusZeroFix;
                                            if (item.getPrecision() > 0 && minValue.signum() < 0) {
                                                minusZeroFix = true;
                                            } else {
                                                minusZeroFix = false;
                                            }

                                            // Turns the offset back into text, e.g. with min -5:
                                            // position 5 gives "-0", 2 gives "-3" and 8 gives "2".
                                            // The digit pickers are then appended after a dot, so
                                            // "-0" with digit 5 gives "-0.5", a negative value.
                                            String valStr = "" + valueFix;
                                            if (minusZeroFix) {
                                                if (valueFix == 0) {
                                                    valStr = "-0";
                                                } else if (valueFix < 0) {
                                                    valStr = "" + valueFix;
                                                } else {
                                                    valStr = "" + (valueFix - 1);
                                                }
                                            }
                                            // Digits are concatenated in picker order, so pickers
                                            // showing 0 and 5 add ".05" and keep leading zeros.
                                            if (centsPickers.size() > 0) {
                                                valStr += ".";
                                                for (NumberPicker cp : centsPickers) {
                                                    valStr += cp.getValue();
                                                }
                                            }
                                            BigDecimal newValue = new BigDecimal(valStr);
                                            // BigDecimal.equals also compares scale, so 2.3 and
                                            // 2.30 differ. The update is queued only when value or
                                            // scale changed, and the entry is changed in place
                                            // before ServiceUpdater.addValuesToUpdate receives it.
                                            if (!item.getValueWithPrecision().equals(newValue)) {
                                                item.setValueWithPrecision(newValue);
                                                ServiceUpdater.getInstance(ctx).addValuesToUpdate(item);
                                            }
                                        } else {
                                            // The picker position indexes enumValues directly,
                                            // which works because the displayed labels were built
                                            // from this list in the same order.
                                            int newEnumIndex = intInput.getValue();
                                            Pair<String, String> ev = enumValues.get(newEnumIndex);
                                            int evInt = NumberUtils.toInt(ev.getLeft());
                                            if (item.getValue() != evInt) {
                                                item.setValue(evInt);
                                                ServiceUpdater.getInstance(ctx).addValuesToUpdate(item);
                                            }
                                        }

                                        // Called on every confirm, whether or not the value
                                        // actually changed.
                                        if(editingListener != null) {
                                            editingListener.onItemValueChangedConfirm(item);
                                        }

                                        dialogPlus.dismiss();
                                    }
                                }
                            })
                            .setOnDismissListener(new OnDismissListener() {
                                @Override
                                public void onDismiss(DialogPlus dialogPlus) {
                                    if(editingListener != null) {
                                        editingListener.onItemStopEdit(item);
                                    }
                                }
                            })
                            .create();

                    dialog.show();
                }
            });

            // The lock icon shows only on the editable rows set up above.
            ImageView lockIcon = (ImageView) (viewItem.findViewById(R.id.entry_item_lock));
            lockIcon.setVisibility(View.VISIBLE);
        }

        return viewItem;
    }

    /**
     * Returns whether the value matched an enumeration key, and either that key's label or the
     * plain value text. The match is on exact strings: a value of 1 at scale 0 is "1" and matches
     * key "1", but at scale 1 it is "1.0" and does not.
     */
    public static Pair<Boolean, String> getEntryItemValue(Context ctx, JSEntry entry) {
        boolean foundedInEnum = false;
        // Starts from the value's BigDecimal text, which is kept as the result when no enumeration
        // key matches.
        String valStr = "" + entry.getValueWithPrecision();
        List<Pair<String, String>> enumValues = EnumerationsManager.getInstance(ctx).getEnumerations(entry);
        if (enumValues != null && enumValues.size() > 0) {
            for (Pair<String, String> ev : enumValues) {
                if (ev.getLeft().equals(valStr)) {
                    valStr = ev.getRight();
                    foundedInEnum = true;
                    break;
                }
            }
        }

        return new ImmutablePair<>(foundedInEnum, valStr);
    }

    /**
     * Builds one read command per visible row and sends them all as a single queue through the
     * activity. Each reply updates its entry in place; the adapter is not notified here, so
     * redrawing is left to the caller, for example from the queue listener.
     */
    public static void refreshListViewVisibleItems(BaseDeviceActivity act, ListView listView, final ArrayAdapter<JSEntry> adapter, BLECommandQueueListener listener) {
        try {
            int firstRow = listView.getFirstVisiblePosition();
            int lastRow = listView.getLastVisiblePosition();

            Log.d(TAG, "Refresh items firstRow=" + firstRow + " lastRow=" + lastRow);

            List<JSCommand> commands = new ArrayList<>();
            // First and last visible positions are inclusive; rows whose adapter item is null get
            // no command.
            for (int i = firstRow; i <= lastRow; i++) {
                final JSEntry entry = adapter.getItem(i);

                if (entry != null) {
                    // Command code 0 with attribute 1 and the entry's id make the request for that
                    // entry; the reply is parsed as a JSEntry tree below.
                    JSCommand command = new JSCommand();
                    command.setCommand(0);
                    command.setCommandAttribute(1);
                    command.setId(entry.getId());

                    // Each command gets its own listener that captures its entry, so replies
                    // update the right object whichever order they are handled in.
                    command.setCommandListener(new BLECommandListener() {
                        @Override
                        public void onBLECommandSuccess(String data, byte[] dataByte) {
                            try {
                                JSEntry entryUpdated = readJSEntryFromJson(data);
                                if (entryUpdated != null) {
                                    int position = adapter.getPosition(entry);
                                    // The reply is a wrapper whose first child is the requested
                                    // entry, and its value and child list are taken from that
                                    // child. An empty or missing child list throws and is caught
                                    // by the handler below. position and currentValue are used
                                    // only for logging.
                                    int newValue = entryUpdated.getEntryList().get(0).getValue();
                                    List<JSEntry> newEntryList = entryUpdated.getEntryList().get(0).getEntryList();
                                    int currentValue = entry.getValue();

                                    Log.d(TAG, "position=" + position + " newValue=" + newValue + " currentValue=" + currentValue);

                                    // The child list is replaced before the value, and both are
                                    // written to the same object the adapter holds.
                                    entry.setEntryList(newEntryList);
                                    entry.setValue(newValue);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "refreshListViewVisibleItems onBLECommandSuccess", e);
                            }
                        }

                        // Errors for a single entry are ignored, so that row keeps its previous
                        // value.
                        @Override
                        public void onBLECommandError(String data) {

                        }
                    });

                    commands.add(command);
                }
            }

            // Any exception while building or sending the queue is caught and logged, so a failed
            // refresh never reaches the caller.
            act.sendCommandsOnBLEWithQueue(commands, listener);
        } catch (Exception e) {
            Log.d(TAG, "Error refreshListViewVisibleItems", e);
        }
    }
}
