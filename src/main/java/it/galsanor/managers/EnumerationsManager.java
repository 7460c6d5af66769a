/*
 * Loads an enumeration table into a map from enumeration id to an ordered list of (code, label)
 * pairs in the display language, and classifies "$$"-prefixed values as metatags. Each data row
 * adds one pair under its first-column id, so rows sharing an id build one list in file order. The
 * label column is the header cell equal, ignoring case and quotes, to
 * Utils.getDeviceDisplayLanguage, with column 3 as the default and as a per-row fallback for blank
 * cells. A same-named file in the app folder replaces the bundled asset wholesale, and needReload
 * drops the cached instance so the next getInstance reloads.
 */
package it.galsanor.managers;

import android.content.Context;
import android.util.Log;

import it.galsanor.beans.JSEntry;
import it.galsanor.utils.Utils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class EnumerationsManager {
    private final static String TAG = EnumerationsManager.class.getSimpleName();

    /**
     * Values starting with "$$" mark display states rather than text; the is* methods below each
     * match exactly one of these tags.
     */
    public final static String METATAG_GRAY = "$$gray";
    public final static String METATAG_HIDE = "$$hide";
    public final static String METATAG_ERROR = "$$error";
    public final static String METATAG_WAITING = "$$waiting";
    public final static String METATAG_BLANK = "$$blank";

    public final static String DESC_FILENAME = "enumerations_v6.csv";
    public final static String DESC_FILE_SEPARATOR = ";";

    private static EnumerationsManager instance = null;
    private Context ctx;

    /**
     * Lists keep file order, and duplicate codes under one id stay as separate pairs.
     */
    private Map<String, List<Pair<String, String>>> descMap = new HashMap<String, List<Pair<String, String>>>();

    public static synchronized EnumerationsManager getInstance(Context ctx){
        if (instance == null) {
            instance = new EnumerationsManager(ctx);
        }
        return instance;
    }

    /**
     * Clears only the static reference; holders of this object keep the old map.
     */
    public void needReload(){
        instance = null;
    }

    private EnumerationsManager(Context ctx) {
        this.ctx = ctx;
        loadDescriptions();
    }

    private void loadDescriptions() {
        try{
            String currentLanguage = Utils.getDeviceDisplayLanguage(ctx);

            List<String> lines;
            try (InputStream asset = ctx.getAssets().open(DESC_FILENAME)) {
                lines = IOUtils.readLines(asset);
            }

            //check for an enumerations file inside app folder to override onboard data
            File externalFile = new File(DeviceStorageManager.getAppFolder(ctx), DESC_FILENAME);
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
                    // Unlike the description table, the header cell is compared to the language
                    // with no "F_" prefix.
                    if(currentLanguage.equalsIgnoreCase(thval)){
                        langColumn = i;
                        break;
                    }
                }

                Log.d(TAG, "currentLanguage=" + currentLanguage + " langColumn=" + langColumn);

                lines.remove(0);
                for(String line : lines){
                    try{
                        String[] vals = line.split("\\;");

                        String id = vals[0].replaceAll("\"", "");
                        // A row with fewer than two fields, e.g. an empty line that splits to
                        // [""], throws here and is logged and skipped by the catch below.
                        String code = vals[1].replaceAll("\"", "");

                        String val = vals.length > langColumn ? vals[langColumn].replaceAll("\"", "") : "";
                        if(StringUtils.isBlank(val)){
                            //fallback to EN
                            final int langColumnEN = 3;
                            val = vals.length > langColumnEN ? vals[langColumnEN].replaceAll("\"", "") : "";
                        }

                        // Appending means a later row extends the id's list instead of replacing
                        // it.
                        if(descMap.containsKey(id))
                            descMap.get(id).add(new MutablePair(code, val));
                        else{
                            List<Pair<String, String>> values = new ArrayList();
                            values.add(new MutablePair(code, val));
                            descMap.put(id, values);
                        }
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
     * The key is getEnumeration() as a string; a null entry or an unknown id gives null. The
     * returned list is the stored one, so changes made by the caller alter the map.
     */
    public List<Pair<String, String>> getEnumerations(JSEntry entry){
        String value = entry == null ? null : "" + entry.getEnumeration();
        return descMap.get(value);
    }

    public boolean isMetatag(String value) {
        // A null value is never a metatag.
        return value != null ? value.startsWith("$$") : false;
    }

    /**
     * Any "$$" value other than the five tags gives false from every is* method.
     */
    public boolean isHidden(String value) {
        if(!isMetatag(value))
            return false;
        else if(METATAG_HIDE.equals(value))
            return true;

        return false;
    }

    public boolean isGray(String value) {
        if(!isMetatag(value))
            return false;
        else if(METATAG_GRAY.equals(value))
            return true;

        return false;
    }

    public boolean isError(String value) {
        if(!isMetatag(value))
            return false;
        else if(METATAG_ERROR.equals(value))
            return true;

        return false;
    }

    public boolean isWaiting(String value) {
        if(!isMetatag(value))
            return false;
        else if(METATAG_WAITING.equals(value))
            return true;

        return false;
    }


    public boolean isBlank(String value) {
        if(!isMetatag(value))
            return false;
        else if(METATAG_BLANK.equals(value))
            return true;

        return false;
    }
}
