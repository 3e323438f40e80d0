package de.blinkt.openvpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStateReceiver extends BroadcastReceiver {

    private OpenVpnManagementThread managementThread;
    /**
     * -1 means no network is known, so the first connected broadcast always counts as a change.
     */
    private int lastNetworkType=-1;

    public NetworkStateReceiver(OpenVpnManagementThread managementThread) {
        this.managementThread = managementThread;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
            int newnet = networkInfo.getType();

            // reconnect() runs only when the network type changes, not on a reconnect to the same type.
            if (lastNetworkType != newnet) {
                this.managementThread.reconnect();
            }
            lastNetworkType = newnet;
        } else {
            // A network that is present but not connected leaves the state as it is. Only having
            // no active network resets it and calls pause().
            if(networkInfo==null){
                lastNetworkType=-1;
                this.managementThread.pause();
            }
        }
    }

    private NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager conn = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return conn.getActiveNetworkInfo();
    }

}
