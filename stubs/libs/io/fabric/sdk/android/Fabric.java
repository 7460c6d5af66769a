package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric, the crash-report service's start-up entry point, which no registry here
 * serves. A plain stand-in: it starts nothing and reports nothing.
 */
public class Fabric {

    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
