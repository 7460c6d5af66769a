/*
 * Keeps per-device folders on storage, and keeps the current device and app settings in one
 * private SharedPreferences file. Folders sit under "GalsaNor", on external storage when
 * Utils.isSDAvailable() reports it and otherwise in the app files dir. Each device gets "DEV_"
 * plus its address (or its id when the address is blank) with non-alphanumerics removed, holding
 * device.json plus haccp and service subfolders. setCurrentDevice stores the device in
 * preferences, creates its folders and writes the descriptor, which is what later lets
 * getDevicesInStorage find it. Settings keys carry a "sett_" prefix, so they cannot collide with
 * the "currentDevice" key.
 */
package it.galsanor.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import cn.pedant.SweetAlert.SweetAlertDialog;

import it.galsanor.R;
import it.galsanor.beans.Device;
import it.galsanor.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class DeviceStorageManager {
    private final static String TAG = DeviceStorageManager.class.getSimpleName();

    /**
     * Name of the SharedPreferences file shared by the current-device entry and every app setting.
     */
    private final static String USER_PREF_KEY = "ble_pref";

    private final static String STORAGE_FOLDER_BASE = "GalsaNor";

    private final static String DEVICE_DESCRIPTOR_FILE = "device.json";

    private final static String STORAGE_HACCP_FOLDER_NAME = "haccp";
    private final static String STORAGE_SERVICE_FOLDER_NAME = "service";
    private final static String STORAGE_SERVICE_PARAMETERS_BACKUP_FOLDER_NAME = "backup";

    /**
     * Errors are not reported to the caller: setupDeviceStorage's result is ignored and
     * saveDeviceDescriptor only logs its own failures.
     */
    public static void setCurrentDevice(Context ctx, Device device){
        storeCurrentDevice(ctx, device);
        setupDeviceStorage(ctx, device);
        saveDeviceDescriptor(ctx, device);
    }

    /**
     * Reads preferences only, not the folders; the result is whatever Device.fromJson gives for
     * the stored JSON.
     */
    public static Device getCurrentDevice(Context ctx){
        return getCurrentDeviceFromPref(ctx);
    }

    /**
     * Filters by the connection type recorded in each folder's device.json, not by preferences.
     */
    public static List<Device> getLastLocalDevices(Context ctx){
        return getDevicesInStorage(ctx, Device.ConnectionType.OFFLINE);
    }

    public static List<Device> getLastBLEDevices(Context ctx){
        return getDevicesInStorage(ctx, Device.ConnectionType.BLUETOOTH);
    }

    /**
     * Lists only "DEV_" subfolders whose device.json parses to a device. A null connectionType
     * returns every type. Unreadable folders are logged and skipped, and an app folder that cannot
     * be listed gives an empty list.
     */
    public static List<Device> getDevicesInStorage(Context ctx, Device.ConnectionType connectionType){
        List<Device> toReturn = new ArrayList();
        File baseFolder = getAppFolder(ctx);
        if(baseFolder.exists()){
            for(File dir : ArrayUtils.nullToEmpty(baseFolder.listFiles(), File[].class)){
                if(dir.isDirectory() && dir.getName().startsWith("DEV_")){
                    try{
                        // getDeviceDescriptorInFolder returns null for a folder without a readable
                        // device.json, so fromJson receives null in that case.
                        Device device = Device.fromJson(getDeviceDescriptorInFolder(dir));
                        if(device != null &&
                            (connectionType == null || device.getConnectionType() == connectionType)){
                            toReturn.add(device);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error getDevicesInStorage", e);
                    }
                }
            }
        }

        return toReturn;
    }

    /**
     * Creates only the base app folder; returns true when it already exists or mkdirs succeeds.
     */
    public static boolean initDeviceStorage(Context ctx) {
        File baseFolder = getAppFolder(ctx);
        boolean success = true;
        if (!baseFolder.exists()) {
            success = success && baseFolder.mkdirs();
        }
        return success;
    }

    /**
     * Because && short-circuits, once one mkdirs fails the later missing folders are not
     * attempted; the result is true only if every missing folder was created. The service/backup
     * folder is not created here.
     */
    public static boolean setupDeviceStorage(Context ctx, Device device) {
        File deviceFolder = getDeviceFolder(ctx, device);
        boolean success = true;
        if (!deviceFolder.exists()) {
            success = success && deviceFolder.mkdirs();
        }
        File haccpFolder = new File(deviceFolder, STORAGE_HACCP_FOLDER_NAME);
        if(!haccpFolder.exists()){
            success = success && haccpFolder.mkdirs();
        }
        File serviceFolder = new File(deviceFolder, STORAGE_SERVICE_FOLDER_NAME );
        if(!serviceFolder.exists()) {
            success = success && serviceFolder.mkdirs();
        }
        return success;
    }

    /**
     * Example: address "AA:BB:CC:11:22:33" gives folder "DEV_AABBCC112233". A blank address with a
     * null id throws, and keys differing only in punctuation map to the same folder.
     */
    private static File getDeviceFolder(Context ctx, Device device){
        File basePath = getStorageBasePath(ctx);
        // Resolves to the same path as getAppFolder.
        File baseFolder = new File(basePath, STORAGE_FOLDER_BASE);
        String keyFixed = (StringUtils.isNotBlank(device.getDeviceAddress()) ?
                device.getDeviceAddress() : device.getDeviceId()).replaceAll("[^a-zA-Z0-9]+","");
        return new File(baseFolder, "DEV_" + keyFixed);
    }

    private static File getDeviceDescriptor(Context ctx, Device device){
        return new File(getDeviceFolder(ctx, device), DEVICE_DESCRIPTOR_FILE);
    }

    /**
     * Returns null, after logging, when device.json is missing or unreadable.
     */
    public static String getDeviceDescriptorInFolder(File folder){
        String toReturn = null;
        try{
            toReturn = FileUtils.readFileToString(new File(folder, DEVICE_DESCRIPTOR_FILE));
        } catch (Exception e) {
            Log.e(TAG, "Error getDeviceDescriptorInFolder", e);
        }
        return toReturn;
    }

    /**
     * Returns the written file, or null when writing failed; the Commons IO write creates missing
     * parent folders and uses the platform default charset.
     */
    private static File saveDeviceDescriptor(Context ctx, Device device){
        File fDevDescr = null;
        try{
            fDevDescr = getDeviceDescriptor(ctx, device);
            FileUtils.writeStringToFile(fDevDescr, device.toJson());
        } catch (Exception e) {
            Log.e(TAG, "Error saveDeviceDescriptor", e);
            fDevDescr = null;
        }
        return fDevDescr;
    }

    /**
     * Returns true only when the folder existed and was removed; an IOException is swallowed and
     * yields false.
     */
    public static boolean deleteDeviceStorage(Context ctx, Device device){
        boolean toReturn = false;
        File toDelete = getDeviceFolder(ctx, device);
        if (toDelete.exists()) {
            try {
                FileUtils.deleteDirectory(toDelete);
                toReturn = true;
            } catch (IOException e) { }
        }
        return toReturn;
    }

    public static File getHaccpFolder(Context ctx, Device device) {
        return new File(getDeviceFolder(ctx, device), STORAGE_HACCP_FOLDER_NAME);
    }

    public static File getServiceFolder(Context ctx, Device device) {
        return new File(getDeviceFolder(ctx, device), STORAGE_SERVICE_FOLDER_NAME);
    }

    /**
     * Not created by setupDeviceStorage; saveToServiceParametersBackupFolder still works because
     * writeStringToFile creates parent folders.
     */
    public static File getServiceParametersBackupFolder(Context ctx, Device device) {
        return new File(getServiceFolder(ctx, device), STORAGE_SERVICE_PARAMETERS_BACKUP_FOLDER_NAME);
    }

    /**
     * Overwrites any file of the same name; IOExceptions reach the caller.
     */
    public static File saveToServiceFolder(Context ctx, Device device, String json, String fileName) throws IOException {
        File destFile = new File(getServiceFolder(ctx, device), fileName);
        FileUtils.writeStringToFile(destFile, json);
        return destFile;
    }

    public static File saveToServiceParametersBackupFolder(Context ctx, Device device, String json, String fileName) throws IOException {
        File destFile = new File(getServiceParametersBackupFolder(ctx, device), fileName);
        FileUtils.writeStringToFile(destFile, json);
        return destFile;
    }

    /**
     * Unlike the string savers, FileOutputStream does not create parent folders, so the haccp
     * folder must already exist, as setupDeviceStorage makes it. The input stream is closed in
     * every case, even when the output file cannot be opened.
     */
    public static void saveToHaccpFolder(Context ctx, Device device, InputStream fileToSave, String fileName) throws IOException {
        File destFile = new File(getHaccpFolder(ctx, device), fileName);

        try{
            FileOutputStream outputStream = new FileOutputStream(destFile);
            try{
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream; the > 0 test also ends the copy on a
                // zero-length read.
                while ((len = fileToSave.read(buf)) > 0) {
                    outputStream.write(buf, 0, len);
                }
            }
            finally{
                // Inner finally closes the output first; the outer finally then closes the input
                // even if that close throws.
                outputStream.close();
            }
        }
        finally{
            fileToSave.close();
        }
    }


    public static File getAppFolder(Context ctx) {
        return new File(getStorageBasePath(ctx), STORAGE_FOLDER_BASE);
    }

    /**
     * The choice is made on every call, so all folder paths move if storage availability changes
     * between calls.
     */
    private static File getStorageBasePath(Context ctx) {
        File baseFolder = null;
        if (Utils.isSDAvailable()) {
            baseFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        else {
            baseFolder = ctx.getFilesDir();
        }
        return baseFolder;
    }

    public static void showErrorInitStorage(Context ctx){
        new SweetAlertDialog(ctx, SweetAlertDialog.WARNING_TYPE)
            .setTitleText(ctx.getString(R.string.main_dialog_error))
            .setContentText(ctx.getString(R.string.storage_dialog_error_init))
            .show();
    }

    /**
     * Returns null when reading fails and an empty list for an empty file. Empty fields are kept,
     * e.g. "a;;b" with separator ";" gives ["a", "", "b"].
     */
    public static List<String[]> readCSVFile(File file, String separator){
        List<String[]> toReturn = null;
        try{
            toReturn = new ArrayList<String[]>();
            List<String> lines = FileUtils.readLines(file);
            if(lines != null){
                for(String line : lines){
                    String[] row = StringUtils.splitByWholeSeparatorPreserveAllTokens(line, separator);
                    toReturn.add(row);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "readCSVFile", e);
            toReturn = null;
        }
        return toReturn;
    }

    /**
     * Returns null for any scheme other than content or file, or when copying fails. Each content
     * Uri produces a new temp file in the cache dir.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        String path = null;

        // "content" Uris are copied to a temporary file in the cache dir
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            try {
                // create a temporary file
                File tmp = File.createTempFile("tmp_upload", null, context.getCacheDir());
                // input stream for reading URI
                InputStream is = context.getContentResolver().openInputStream(uri);
                // copy the input stream to the temporary file
                FileUtils.copyInputStreamToFile(is, tmp);
                // extract the absolute path to the file
                path = tmp.getAbsolutePath();
            }
            catch (Exception e) {
            }
        }
        else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // the Uri points to an actual file
            path = uri.getPath();
        }
        return path;
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(USER_PREF_KEY, Context.MODE_PRIVATE);
    }

    public static Device getCurrentDeviceFromPref(Context ctx) {
        SharedPreferences prefs = getPreferences(ctx);
        // An empty string is passed to fromJson when no device has been stored.
        String json = prefs.getString("currentDevice", "");
        return Device.fromJson(json);
    }

    public static void removeCurrentDeviceFromPref(Context context) {
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("currentDevice");
        // commit writes synchronously, so the removal is on disk before this method returns.
        editor.commit();
    }

    public static void storeCurrentDevice(Context context, Device device) {
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Overwrites any previously stored current device.
        editor.putString("currentDevice", device.toJson());
        editor.commit();
    }

    public static String getAppSettings(Context ctx, String key) {
        // Unset keys read as "".
        return getAppSettings(ctx, key, "");
    }

    public static String getAppSettings(Context ctx, String key, String defaultValue) {
        SharedPreferences prefs = getPreferences(ctx);
        return prefs.getString("sett_" + key, defaultValue);
    }

    public static void removeAppSettings(Context context, String key) {
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("sett_" + key);
        editor.commit();
    }

    public static void storeAppSettings(Context context, String key, String value) {
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("sett_" + key, value);
        editor.commit();
    }
}
