package com.quavatix.android.vpnlib.postics;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.support.v4.content.LocalBroadcastManager;

import com.cynobex.usagemonitor.android.settings.AppSettings;
import com.cynobex.usagemonitor.android.settings.SettingsEditor;
import com.cynobex.usagemonitor.android.util.NotificationHelper;
import com.quavatix.android.vpnlib.ErrorPatternDetector;
import com.quavatix.android.vpnlib.VpnConfiguration;
import com.quavatix.android.vpnlib.VpnLog;
import com.quavatix.android.vpnlib.VpnManager;
import com.quavatix.android.vpnlib.VpnState;
import com.quavatix.android.vpnlib.preics.VpnConnectionManager;
import com.quavatix.usagemonitor.android.UMApplication;
import com.quavatix.usagemonitor.android.UMApplicationResources;

import de.blinkt.openvpn.NetworkStateReceiver;
import de.blinkt.openvpn.OpenVpnLauncherActivity;
import de.blinkt.openvpn.OpenVpnState;
import de.blinkt.openvpn.OpenVpnManagementThread;
import de.blinkt.openvpn.VpnStatus;

/**
 * The VpnManager for API 14 and later. The connection runs in the embedded OpenVPN engine, which
 * may start only once the user has given the app the VPN permission (VpnService.prepare).
 * <p/>
 * The permission is asked through OpenVpnLauncherActivity: at once, or from the VPN-permission
 * notification when the androidUseNotifcationForVpnPermission setting is on. A refusal is counted
 * in vpnPermissionRejectedCount and shows the notification. Once
 * UMApplication.hasVPNPermissionBeenRejected() holds, the manager stops asking until
 * UMApplication.startVPN() clears the count.
 */
public class PostIcsVpnManager extends VpnManager {

    private static final int PERMISSION_NOTIFICATION_ID = 905529153;

    private static PostIcsVpnManager instance;

    private final Context context;
    private final ErrorPatternDetector<VpnState> stateMatcher;
    private VpnConfiguration activeConfiguration;
    /**
     * The engine's management thread while a connection runs, else null.
     */
    private OpenVpnManagementThread managementThread;
    private NetworkStateReceiver networkStateReceiver;
    /**
     * Opens the permission prompt: OpenVpnLauncherActivity with the intent from VpnService.prepare.
     */
    private Intent permissionIntent;

    private PostIcsVpnManager(Context context) {
        super(context);
        this.context = context;
        // The same error pattern as before ICS.
        stateMatcher = VpnConnectionManager.createErrorPatternDetector();

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        IntentFilter permissionFilter = new IntentFilter(OpenVpnLauncherActivity.actionVpnPrepared);
        permissionFilter.addAction(OpenVpnLauncherActivity.actionUserDeniedPermission);
        broadcastManager.registerReceiver(permissionReceiver, permissionFilter);
        broadcastManager.registerReceiver(stateReceiver, new IntentFilter(VpnStatus.STATE_ACTION));
    }

    public static synchronized PostIcsVpnManager getInstance(Context context) {
        if (instance == null) {
            instance = new PostIcsVpnManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The configuration the engine was last started with, null before the first start.
     */
    @Override
    public VpnConfiguration getActiveConfiguration() {
        return activeConfiguration;
    }

    @Override
    protected synchronized void startConnection(VpnConfiguration configuration) {
        Intent prepareIntent = VpnService.prepare(context);
        if (prepareIntent == null) {
            // If new config, reset VPN state pattern matcher
            if (!configuration.equals(activeConfiguration)) {
                activeConfiguration = configuration;
                stateMatcher.reset();
            }
            managementThread = new OpenVpnManagementThread(context, configuration.hostName, configuration.userName, configuration.userPassword);
            networkStateReceiver = new NetworkStateReceiver(managementThread);
            context.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            managementThread.start();
        } else {
            askPermission(prepareIntent);
        }
    }

    @Override
    protected synchronized void disconnect() {
        if (managementThread != null) {
            // The engine then reports EXITING and DISCONNECTED, which end in IDLE.
            stopEngine();
        } else {
            // Nothing runs, so the manager is idle at once and the next check may connect.
            setState(VpnState.IDLE);
        }
    }

    private synchronized void stopEngine() {
        if (managementThread != null) {
            context.unregisterReceiver(networkStateReceiver);
            managementThread.stop();
            managementThread = null;
        }
    }

    private void askPermission(Intent prepareIntent) {
        permissionIntent = new Intent(context, OpenVpnLauncherActivity.class);
        permissionIntent.putExtra("vpnProfile", prepareIntent);
        permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (((UMApplication) context).hasVPNPermissionBeenRejected()) {
            VpnLog.info("VPN permission refused too often, will wait for the user to start the VPN");
            setState(VpnState.USER_DENIED_PERMISSION);
        } else {
            setState(VpnState.REQUIRE_USER_PERMISSION);
            if (getPassiveSettings().getBoolean("androidUseNotifcationForVpnPermission")) {
                showPermissionNotification();
            } else {
                context.startActivity(permissionIntent);
            }
        }
    }

    private void showPermissionNotification() {
        UMApplicationResources resources = ((UMApplication) context).getApplicationResources();
        Intent intent = new Intent();
        intent.setComponent(ComponentName.unflattenFromString(resources.getVpnPermissionNotificationActivityName()));
        intent.putExtra(resources.getVpnPermissionNotificationIntentKey(), permissionIntent);

        NotificationHelper.showNotification(context, PERMISSION_NOTIFICATION_ID,
                resources.getVpnPermissionNotificationTitle(), resources.getVpnPermissionNotificationSubtitle(),
                resources.getVpnPermissionNotificationIcon(), intent);
    }

    private static AppSettings getPassiveSettings() {
        return UMApplication.getEnvironment().getPassiveSettings();
    }

    private static void setPermissionRejectedCount(int count) {
        SettingsEditor editor = getPassiveSettings().edit();
        editor.putInteger("vpnPermissionRejectedCount", count);
        editor.commit();
    }

    /**
     * Results of the permission prompt, from OpenVpnLauncherActivity.
     */
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (OpenVpnLauncherActivity.actionVpnPrepared.equals(intent.getAction())) {
                setPermissionRejectedCount(0);
                NotificationHelper.cancelNotification(context, PERMISSION_NOTIFICATION_ID);

                // The checks stopped while the permission was wanted; they start again at once
                // and find the manager idle, so it connects.
                setState(VpnState.IDLE);
                resume();
            } else {
                setPermissionRejectedCount(getPassiveSettings().getInteger("vpnPermissionRejectedCount") + 1);
                setState(VpnState.USER_DENIED_PERMISSION);
                showPermissionNotification();
            }
        }
    };

    /**
     * States of the engine, from its status hub.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            OpenVpnState openVpnState = intent.getParcelableExtra(VpnStatus.STATE_EXTRA);
            if (openVpnState == OpenVpnState.DISCONNECTED) {
                // The engine has ended, whether asked to or not.
                stopEngine();
            }

            VpnState state = toVpnState(openVpnState);
            boolean foundError = stateMatcher.recordState(state);
            if (foundError) {
                stateMatcher.reset();
                setState(VpnState.UNUSABLE);
                VpnLog.error("Setting manager state UNUSABLE due to error");
            } else {
                setState(state);
            }
        }
    };

    /**
     * RESOLVE to ADD_ROUTES, and RECONNECTING, are steps towards a connection. EXITING is the
     * engine shutting down and DISCONNECTED its end.
     */
    private static VpnState toVpnState(OpenVpnState state) {
        switch (state) {
            case CONNECTED:
                return VpnState.CONNECTED;
            case EXITING:
                return VpnState.DISCONNECTING;
            case DISCONNECTED:
                return VpnState.IDLE;
            default:
                return VpnState.CONNECTING;
        }
    }
}
