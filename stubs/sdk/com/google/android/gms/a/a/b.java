/*
 * Stand-in for AdvertisingIdClient.Info (Play services; the app calls it under the shrunk name
 * com.google.android.gms.a.a.b), because that SDK can't be had under the names the app calls.
 */
package com.google.android.gms.a.a;

public class b {

    private final String id;

    b(String id) {
        this.id = id;
    }

    /** getId */
    public String a() {
        return id;
    }
}
