/*
 * Stand-in for Google Tag Manager's TagManager (Play services; the app calls it under the shrunk
 * name com.google.android.gms.d.et), because that SDK can't be had under the names the app calls.
 * It fetches no container: it keeps the one data layer of the process, which logs the app's pushes.
 */
package com.google.android.gms.d;

import android.content.Context;
import android.util.Log;

public class et {

    private static et instance;

    private final eo dataLayer = new eo();

    private et() {
    }

    /** getInstance: the one TagManager of the process. */
    public static synchronized et a(Context context) {
        if (instance == null) {
            instance = new et();
        }
        return instance;
    }

    /** setVerboseLoggingEnabled: when on, every data layer push is logged. */
    public void a(boolean enabled) {
        dataLayer.verbose = enabled;
    }

    /**
     * loadContainerPreferNonDefault: no server holds containers here, so nothing is loaded; the
     * real call answers a PendingResult, which the app ignores.
     */
    public Object a(String containerId, int defaultContainerResourceId) {
        Log.v("GoogleTagManager", "Container " + containerId + " not loaded (stand-in)");
        return null;
    }

    /** getDataLayer */
    public eo a() {
        return dataLayer;
    }
}
