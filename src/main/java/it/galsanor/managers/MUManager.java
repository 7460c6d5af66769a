/*
 * Reads a semicolon-separated table once, when getInstance first builds the shared instance, into
 * a map from the second field of each line to the sixth. It then answers lookups by an entry's
 * getMesurmentUnit value.
 */
package it.galsanor.managers;

import android.content.Context;
import android.util.Log;

import it.galsanor.beans.JSEntry;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class MUManager {

	private Context ctx;
	private static MUManager instance = null;

	public static final String DESC_FILENAME = "mu_v6.csv";
	public static final String DESC_FILE_SEPARATOR = ";";

	private Map<String, String> descMap;

	private static final String TAG = MUManager.class.getSimpleName();

	private MUManager(Context ctx) {
		descMap = new HashMap<>();
		this.ctx = ctx;

		loadDescriptions();

	}

	public synchronized static MUManager getInstance(Context ctx) {
		if (instance == null) {
			instance = new MUManager(ctx);
		}

		return instance;
	}

	/**
	 * Any failure opening or reading the file is only logged, leaving the map empty so every
	 * lookup returns an empty string.
	 */
	private void loadDescriptions() {
		try {

			List<String> lines;
			try (InputStream asset = ctx.getAssets().open(DESC_FILENAME)) {
				lines = IOUtils.readLines(asset);
			}

			// a copy in the app folder overrides the bundled asset
			File f = new File(DeviceStorageManager.getAppFolder(ctx), DESC_FILENAME);
			if (f != null) {
				if (f.exists()) {
					lines = FileUtils.readLines(f);
				}
			}

			if (lines != null) {
				if (lines.size() > 0) {
					// skip header
					lines.remove(0);

					for (String l : lines) {

						try {
							// Example: "a";"7";b;c;d;"kg" maps 7 to kg with the quotes stripped. A
							// line with under six fields maps to empty text, and one with under
							// two fields throws and is skipped. A repeated id keeps the later
							// line.
							String[] vals = l.split("\\" + DESC_FILE_SEPARATOR);

							String id = vals[1].replaceAll("\"", "");

							String desc = vals.length > 5 ? vals[5].replaceAll("\"", "") : "";

							descMap.put(id, desc);
						} catch (Exception e) {
							Log.e(TAG, "error in line " + l, e);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "loadDescriptions", e);
		}
	}

	public String getMU(JSEntry entry) {
		if (entry == null) {
			return null;
		} else {
			// Appending an empty string turns the value into text so it matches the string keys
			// read from the file.
			String id = entry.getMesurmentUnit() + "";

			String desc = descMap.get(id);

			if (desc == null) {
				desc = "";
			}

			return desc;
		}
	}
}
