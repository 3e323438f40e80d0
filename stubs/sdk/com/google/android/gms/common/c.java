/*
 * Stand-in for GooglePlayServicesUtil (Play services; the app calls it under the shrunk name
 * com.google.android.gms.common.c), because that SDK can't be had under the names the app calls.
 * The Play services the app uses are the stand-ins beside it, which are always there.
 */
package com.google.android.gms.common;

import android.content.Context;

public class c {

    /** isGooglePlayServicesAvailable: 0 is ConnectionResult.SUCCESS. */
    public static int a(Context context) {
        return 0;
    }
}
