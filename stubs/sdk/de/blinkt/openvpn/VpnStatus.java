/*
 * Stand-in for the embedded OpenVPN engine's status hub (the engine's log and its state reports), because the native OpenVPN engine can't run here. States reach the app as
 * local broadcasts carrying an OpenVpnState.
 */
package de.blinkt.openvpn;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class VpnStatus {

    /** Local broadcast of a state change; the state is the OpenVpnState under STATE_EXTRA. */
    public static final String STATE_ACTION = "de.blinkt.openvpn.VPN_STATUS";
    public static final String STATE_EXTRA = "status";

    /** Logs an error of the engine. */
    public static void logError(String message, Throwable throwable) {
        Log.e("OpenVPN", message, throwable);
    }

    /** Reports a state of the engine. */
    public static void updateState(Context context, OpenVpnState state) {
        Intent intent = new Intent(STATE_ACTION);
        intent.putExtra(STATE_EXTRA, (Parcelable) state);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
