/*
 * Stand-in for Google Tag Manager's TagManager, because the Tag Manager SDK can't be had here.
 * It fetches no container: it keeps the one data layer of the process, which logs the app's pushes.
 */
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.util.Log;

public class TagManager {

    private static TagManager instance;

    private final DataLayer dataLayer = new DataLayer();

    private TagManager() {
    }

    /** The one TagManager of the process. */
    public static synchronized TagManager getInstance(Context context) {
        if (instance == null) {
            instance = new TagManager();
        }
        return instance;
    }

    /** When on, every data layer push is logged. */
    public void setVerboseLoggingEnabled(boolean enabled) {
        dataLayer.verbose = enabled;
    }

    /**
     * No server holds containers here, so nothing is loaded; the real call answers a PendingResult,
     * which the app ignores.
     */
    public Object loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
        Log.v("GoogleTagManager", "Container " + containerId + " not loaded (stand-in)");
        return null;
    }

    public DataLayer getDataLayer() {
        return dataLayer;
    }
}
