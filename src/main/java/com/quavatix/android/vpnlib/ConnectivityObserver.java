/*
 * Listens for system connectivity broadcasts. Each time the active network is connected, it starts
 * VpnManagerWakeIntentService with CHECK_LIVE_ACTION so the VPN manager runs a state check.
 * register must be called before any events arrive, and the inner receiver reads the
 * ConnectivityManager that register stores.
 */
package com.quavatix.android.vpnlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quavatix.android.wakeintentservice.WakeIntentService;

import java.util.concurrent.atomic.AtomicBoolean;

public class ConnectivityObserver {

    private final Context context;
    /**
     * Guards register so the receiver is registered at most once per observer.
     */
    private final AtomicBoolean registered;

    private ConnectivityManager connectivityManager;
    private ConnectivityReceiver receiver;

    public ConnectivityObserver(Context applicationContext) {
        this.context = applicationContext;
        this.registered = new AtomicBoolean();
    }

    public final void register() {
        // compareAndSet lets only the first caller proceed, even across threads; later calls
        // return without effect.
        if (!registered.compareAndSet(false, true)) {
            return;
        }

        // Set before registering so the receiver never sees a null manager.
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.receiver = new ConnectivityReceiver();

        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // Disconnect broadcasts, or a null active network, trigger nothing.
            if (networkInfo != null && networkInfo.isConnected()) {
                VpnLog.debug("Data connection observer received event, will trigger state check");

                Intent checkStateIntent = new Intent(ConnectivityObserver.this.context, VpnManagerWakeIntentService.class);
                checkStateIntent.setAction(VpnManagerWakeIntentService.CHECK_LIVE_ACTION);
                WakeIntentService.startNow(ConnectivityObserver.this.context, checkStateIntent);
            }
        }
    }

}
