/*
 * Lazily creates one shared instance holding the first Context passed to getInstance; later calls
 * return it and ignore their argument.
 */
package it.galsanor.managers;

import android.content.Context;

public class DeviceSyncManager {

    private static DeviceSyncManager instance = null;
    private Context ctx;

    public static synchronized DeviceSyncManager getInstance(Context ctx){
        if (instance == null) {
            instance = new DeviceSyncManager(ctx);
        }
        return instance;
    }

    private DeviceSyncManager(Context ctx) {
        this.ctx = ctx;
    }
}
