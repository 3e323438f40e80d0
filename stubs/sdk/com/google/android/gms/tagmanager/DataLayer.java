/*
 * Stand-in for Google Tag Manager's DataLayer, because the Tag Manager SDK can't be had here.
 * No tags are fired here: a push is logged when verbose logging is on.
 */
package com.google.android.gms.tagmanager;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class DataLayer {

    boolean verbose;

    DataLayer() {
    }

    public void push(String key, Object value) {
        if (verbose) {
            Log.v("GoogleTagManager", "DataLayer push: " + key + "=" + value);
        }
    }

    /** A map of the given keys and values: key1, value1, key2, value2, ... */
    public static Map<String, Object> mapOf(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
