/*
 * Stand-in for Google Tag Manager's DataLayer (Play services; the app calls it under the shrunk
 * name com.google.android.gms.d.eo), because that SDK can't be had under the names the app calls.
 * No tags are fired here: a push is logged when verbose logging is on.
 */
package com.google.android.gms.d;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class eo {

    boolean verbose;

    eo() {
    }

    /** push(key, value) */
    public void a(String key, Object value) {
        if (verbose) {
            Log.v("GoogleTagManager", "DataLayer push: " + key + "=" + value);
        }
    }

    /** mapOf(key1, value1, key2, value2, ...) */
    public static Map<String, Object> a(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
