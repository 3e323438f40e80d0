/*
 * Stand-in for Play services' GooglePlayServicesUtil, because the host has no Google Play services
 * app. The Play services the app uses are the stand-ins beside it, which are always there.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    /** 0 is ConnectionResult.SUCCESS. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}
