/*
 * Android service that owns the VpnManager. onCreate builds it into a static field that
 * VpnManagerWakeIntentService and bound clients read. Each start intent may carry a
 * VpnConfiguration to apply before the intent is passed to the manager's onServiceIntent hook.
 */
package com.quavatix.android.vpnlib;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class VpnManagerService extends Service {

    private final LocalBinder binder = new LocalBinder();
    /**
     * Null until onCreate runs; the wake service skips its work while it is null.
     */
    public static VpnManager vpnManager;

    @Override
    public void onCreate() {
        super.onCreate();
        VpnLog.debug("VpnManagerService onCreate()");
        vpnManager = VpnManager.create(this.getApplicationContext());
    }

    @Override
    public void onDestroy() {
        VpnLog.debug("VpnManagerService onDestroy()");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((flags & START_FLAG_REDELIVERY) != 0) {
            VpnLog.warning("VpnManagerService was started with re-delivered intent");
        }
        if ((flags & START_FLAG_RETRY) != 0) {
            VpnLog.warning("VpnManagerService was started after failed retry");
        }
        handleIntent(intent);
        // Asks the system to restart the service with the last intent if it is killed.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private void handleIntent(Intent intent) {
        if (intent.hasExtra(VpnManager.INTENT_EXTRA_CONFIGURATION)) {

            VpnConfiguration vpnConfiguration = intent.getParcelableExtra(VpnManager.INTENT_EXTRA_CONFIGURATION);
            if (vpnManager != null) {
                // The apply-immediately extra becomes forceReapply, defaulting to false.
                vpnManager.applyConfiguration(vpnConfiguration, intent.getBooleanExtra(VpnManager.INTENT_EXTRA_APPLY_IMMEDIATELY, false));
            }
        }

        if (vpnManager != null) {
            vpnManager.onServiceIntent(intent);
        }
    }

    public class LocalBinder extends Binder {
        /**
         * Returns the shared static manager, which may be null.
         */
        public VpnManager getVpnManager() {
            return vpnManager;
        }
    }
}
