/*
 * Receives scheduled or immediate wake intents and routes each action to the shared VpnManager.
 * CHECK_LIVE runs a state check, DISCONNECT_VPN disconnects, and RETRY_UNUSABLE_CONNECTION resumes
 * checks after an unusable connection.
 */
package com.quavatix.android.vpnlib;

import android.content.Intent;

import com.quavatix.android.wakeintentservice.WakeIntentService;

public class VpnManagerWakeIntentService extends WakeIntentService {

    /**
     * Actions are prefixed with this class's full name, giving them a namespace of their own.
     */
    private static final String PREFIX = VpnManagerWakeIntentService.class.getName() + ".";
    public static final String CHECK_LIVE_ACTION = PREFIX + "CHECK_LIVE";
    public static final String DISCONNECT_VPN_ACTION = PREFIX + "DISCONNECT_VPN";
    public static final String RETRY_UNUSABLE_CONNECTION_ACTION = PREFIX + "RETRY_UNUSABLE_CONNECTION";

    @Override
    protected void handleIntent(Intent intent) {
        String action = intent.getAction();
        VpnLog.warning("AndroidVpnLib - received intent under wakelock: " + action);

        VpnManager vpnManager = VpnManagerService.vpnManager;
        // Intents arriving before VpnManagerService has created the manager are only logged.
        if (vpnManager != null) {
            if (action != null) {
                // Any other action is ignored without a log entry.
                if (action.equals(CHECK_LIVE_ACTION)) {
                    vpnManager.performStateCheck();
                } else if (action.equals(DISCONNECT_VPN_ACTION)) {
                    vpnManager.disconnect();
                } else if (action.equals(RETRY_UNUSABLE_CONNECTION_ACTION)) {
                    vpnManager.resume();
                }
            } else {
                VpnLog.warning("Unable to handle wake intent as action was missing from intent");
            }
        } else {
            VpnLog.warning("Unable to handle wake intent as retrieved VpnManager was null");
        }
    }
}
