/*
 * Loads a semicolon-separated description table into a map from id to text in the device language,
 * once per cached instance, and answers lookups from it. The private constructor reads the bundled
 * asset, or a same-named file in the app folder instead when one exists. It picks the column whose
 * header equals "F_" plus the language, and per row falls back to column 3 when that cell is
 * blank. needReload drops the cached instance so the next getInstance rebuilds the map.
 */
package it.galsanor.managers;

import android.content.Context;
import android.util.Log;

import it.galsanor.beans.JSEntry;
import it.galsanor.utils.Utils;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class DescriptionsManager {
    private final static String TAG = DescriptionsManager.class.getSimpleName();

    public final static String DESC_FILENAME = "descriptions_v6.csv";
    public final static String DESC_FILE_SEPARATOR = ";";

    private static DescriptionsManager instance = null;
    private Context ctx;

    /**
     * Keyed by the first column with quotes stripped; a later row with the same id overwrites an
     * earlier one.
     */
    private Map<String, String> descMap = new HashMap<String, String>();

    public static synchronized DescriptionsManager getInstance(Context ctx){
        if (instance == null) {
            instance = new DescriptionsManager(ctx);
        }
        return instance;
    }

    /**
     * Clears only the static reference; this object keeps its map, and callers still holding it
     * see the old data until they call getInstance again.
     */
    public void needReload(){
        instance = null;
    }

    private DescriptionsManager(Context ctx) {
        this.ctx = ctx;
        loadDescriptions();
    }

    private void loadDescriptions() {
        try{
            String currentLanguage = Utils.getDeviceLanguage(ctx);

            List<String> lines;
            try (InputStream asset = ctx.getAssets().open(DESC_FILENAME)) {
                lines = IOUtils.readLines(asset);
            }

            //check for a descriptions file inside app folder to override onboard data
            File externalFile = new File(DeviceStorageManager.getAppFolder(ctx), DESC_FILENAME);
            // The external file replaces the asset lines wholesale rather than merging; a file
            // holding only a header leaves the map empty.
            if(externalFile != null && externalFile.exists()){
                lines = FileUtils.readLines(externalFile);
            }

            if(lines != null && lines.size() > 0){
                String header = lines.get(0);
                //default column if the language is not found in the header
                int langColumn = 3;

                String[] th = StringUtils.split(header, DESC_FILE_SEPARATOR);
                for(int i=0; i<th.length; i++){
                    String thval = th[i].replaceAll("\"", "");
                    // The match ignores case and quotes, so language "it" matches a header cell
                    // "F_IT" or "\"f_it\"".
                    if(("F_"+currentLanguage).equalsIgnoreCase(thval)){
                        langColumn = i;
                        break;
                    }
                }

                Log.d(TAG, "desc currentLanguage=" + currentLanguage + " langColumn=" + langColumn);


                // Drops the header so the loop below sees only data rows.
                lines.remove(0);
                for(String line : lines){
                    try{
                        // String.split drops trailing empty fields, so a row ending in empty cells
                        // yields a shorter array; the length checks below turn the missing cells
                        // into "".
                        String[] vals = line.split("\\;");

                        String id = vals[0].replaceAll("\"", "");
                        String val = vals.length > langColumn ? vals[langColumn].replaceAll("\"", "") : "";
                        if(StringUtils.isBlank(val)){
                            //fallback to EN
                            final int langColumnEN = 3;
                            val = vals.length > langColumnEN ? vals[langColumnEN].replaceAll("\"", "") : "";
                        }

                        descMap.put(id, val);
                    }
                    catch(Exception e){
                        Log.e(TAG, "error in line " + line, e);
                    }
                }
            }
        }
        catch(Exception e){
            Log.e(TAG, "loadDescriptions", e);
        }
    }

    /**
     * A missing key, a blank value or the literal "NULL" all fall back to the entry's short
     * description; a null entry gives null.
     */
    public String getDescription(JSEntry entry){
        if(entry == null)
            return null;
        String value = descMap.get("" + entry.getDesc());
        if(StringUtils.isBlank(value) || "NULL".equals(value))
            value = entry.getShortDesc();
        return value;
    }

    /**
     * Unlike the JSEntry overload, a blank but non-null value is returned as is; only a missing
     * key or "NULL" yields defaultValue.
     */
    public String getDescription(String code, String defaultValue){
        String value = descMap.get(code);
        if(value == null || "NULL".equals(value))
            value = defaultValue;
        return value;
    }
}
