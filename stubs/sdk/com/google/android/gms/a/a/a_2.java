/*
 * Stand-in for AdvertisingIdClient (Play services; the app calls it under the shrunk name
 * com.google.android.gms.a.a.a_2, a_2 being the decompiler's rename), because that SDK can't be
 * had under the names the app calls. The id is a random UUID made on first use and kept in the
 * app's private preferences, so it stays the same for the install.
 */
package com.google.android.gms.a.a;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class a_2 {

    /** getAdvertisingIdInfo */
    public static synchronized b b(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("advertising_id", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).commit();
        }
        return new b(id);
    }
}
