/*
 * Connects and disconnects a PPTP VPN on pre-ICS Android by binding to the platform VPN service
 * over binder and listening for its state broadcasts. The constructor starts the service, binds to
 * it and registers the state receiver. Connect and disconnect requests run at once if the binding
 * is up; otherwise they rebind and retry every 100 ms, up to 10 times. Each broadcast state passes
 * through a pattern detector, which turns repeated failed connect cycles into UNUSABLE. Profiles
 * come from the platform VpnManager via reflection, with a locally built PptpProfile as the
 * fallback.
 */
package com.quavatix.android.vpnlib.preics;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.quavatix.android.vpnlib.ErrorPatternDetector;
import com.quavatix.android.vpnlib.VpnConfiguration;
import com.quavatix.android.vpnlib.VpnLog;
import com.quavatix.android.vpnlib.VpnManager;
import com.quavatix.android.vpnlib.VpnState;
import com.quavatix.android.vpnlib.preics.vpn.IVpnService;
import com.quavatix.android.vpnlib.preics.vpn.PptpProfile;
import com.quavatix.android.vpnlib.preics.vpn.VpnServiceConnector;
import com.quavatix.android.vpnlib.preics.vpn.VpnType;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class VpnConnectionManager extends VpnManager {
    private final ErrorPatternDetector<VpnState> stateMatcher;
    private final Context context;
    /**
     * Starts non-null so the receiver and bindAndConnect can compare against it before any
     * connection has been requested.
     */
    private VpnConfiguration activeConfiguration = new VpnConfiguration("", "", "", "", 0, false, 0);
    private VpnServiceConnector connector;
    private VpnServiceConnection serviceConnection;
    private Handler handler;

    public VpnConnectionManager(Context context) {
        super(context);
        this.context = context;
        stateMatcher = createErrorPatternDetector();
        // Binding starts here rather than on first use, so the service is often already bound by
        // the time startConnection runs; context must be assigned before this call.
        startAndBindVpnService();
    }

    @Override
    protected void startConnection(VpnConfiguration configuration) {
        // 10 attempts spaced 100 ms apart give the service about one second to bind before the
        // request is dropped with a log message.
        bindAndConnect(configuration, 10);
    }

    @Override
    protected void disconnect() {
        VpnLog.error("Someone called disconnectVpn()");
        disconnectWithRetry(10);
    }

    @Override
    public VpnConfiguration getActiveConfiguration() {
        return activeConfiguration;
    }

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String profileName = intent.getStringExtra("profile_name");
                // The state extra is matched by its name; a missing extra or an unknown name
                // throws, which the catch below logs, and no state is set.
                VpnState state = Enum.valueOf(VpnState.class, intent.getSerializableExtra("connection_state").toString());

                // A broadcast for a different profile replaces the active configuration with one
                // carrying only that profile name, so later comparisons in bindAndConnect see a
                // change.
                if (activeConfiguration == null || !activeConfiguration.profileName.equals(profileName))
                    activeConfiguration = new VpnConfiguration("", "", "", profileName, 0, false, 0);

                synchronized (this) {
                    // When recordState reports a match, the detector is reset so the next run of
                    // states starts from scratch, and UNUSABLE is published instead of the
                    // received state.
                    boolean foundError = stateMatcher.recordState(state);
                    if (foundError) {
                        stateMatcher.reset();
                        setState(VpnState.UNUSABLE);
                        VpnLog.error("Setting manager state UNUSABLE due to error");
                    } else setState(state);
                }
            } catch (Exception e) { // In case VpnState.valueOf() fails
                VpnLog.error("Failed to reconstruct VpnState", e);
            }
        }
    };

    /**
     * Example: CONNECTING, DISCONNECTING, IDLE received three times in a row, nine states in all,
     * matches the single pattern below.
     */
    public static ErrorPatternDetector<VpnState> createErrorPatternDetector() {
        // Three connect attempts in a row that each fall back to idle count as an error
        List<VpnState> errorPattern = new ArrayList<VpnState>();
        errorPattern.add(VpnState.CONNECTING);
        errorPattern.add(VpnState.DISCONNECTING);
        errorPattern.add(VpnState.IDLE);
        errorPattern.add(VpnState.CONNECTING);
        errorPattern.add(VpnState.DISCONNECTING);
        errorPattern.add(VpnState.IDLE);
        errorPattern.add(VpnState.CONNECTING);
        errorPattern.add(VpnState.DISCONNECTING);
        errorPattern.add(VpnState.IDLE);

        // The detector takes a set, so more failure sequences could sit alongside this one; here
        // it holds exactly one.
        HashSet<List<VpnState>> errorPatterns = new HashSet<List<VpnState>>();
        errorPatterns.add(errorPattern);

        return new ErrorPatternDetector<VpnState>(errorPatterns);
    }

    private void startAndBindVpnService() {
        handler = new Handler();
        serviceConnection = new VpnServiceConnection();
        connector = new VpnServiceConnector(context);

        // Start and bind to the VPN service
        connector.startAndBind(serviceConnection);
        connector.registerStateReceiver(stateReceiver);
    }

    /**
     * Resetting the detector on a configuration change keeps failures seen under the previous
     * configuration from counting toward the new one. If bound with a service present, the profile
     * is connected and then saved; if bound but the service is null, nothing happens and nothing
     * is retried.
     */
    private void bindAndConnect(final VpnConfiguration configuration, final int bindAttempts) {
        // If new config, reset VPN state pattern matcher
        if (!configuration.equals(activeConfiguration)) {
            activeConfiguration = configuration;
            stateMatcher.reset();
        }

        // If bound to the VPN service
        if (serviceConnection.isBound()) {
            IVpnService service = serviceConnection.getService();

            if (service != null) {
                try {
                    Object p = createProfile(configuration);
                    service.connect(p, configuration.userName, configuration.userPassword);
                    service.saveProfile(p);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } else if (bindAttempts > 0) {
            // Each retry requests the start and bind again, then checks once more after the delay.
            connector.startAndBind(serviceConnection);
            // The Handler was created in startAndBindVpnService on the constructor's thread, so
            // retries run on that thread's looper.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bindAndConnect(configuration, bindAttempts - 1);
                }
            }, 100);
        } else {
            VpnLog.error("Failed to bind to VPN service. This is probably running on ICS when it shouldn't be.");
        }
    }

    /**
     * Same retry scheme as bindAndConnect: 10 attempts at 100 ms, then give up with a log message.
     */
    private void disconnectWithRetry(final int bindAttempts) {
        if (serviceConnection.isBound()) {
            IVpnService service = serviceConnection.getService();

            if (service != null) {
                try {
                    service.disconnect();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } else if (bindAttempts > 0) {
            connector.startAndBind(serviceConnection);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    disconnectWithRetry(bindAttempts - 1);
                }
            }, 100);
        } else {
            VpnLog.error("Failed to bind to VPN service. This is probably running on ICS when it shouldn't be.");
        }
    }

    /**
     * Holds the bound flag and service proxy, which the system updates through these callbacks;
     * both are read by the connect and disconnect paths.
     */
    private class VpnServiceConnection implements ServiceConnection {
        private boolean bound;
        private IVpnService service;

        public IVpnService getService() {
            return service;
        }

        public boolean isBound() {
            return bound;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            bound = true;
            // asInterface returns the in-process object if there is one; otherwise it wraps the
            // binder in a proxy.
            service = IVpnService.VpnServiceStub.asInterface(binder);

            // Hand the current configuration to the service as soon as it is bound
            try {
                // Pushes a profile built from getConfiguration() as soon as the binding is
                // established.
                service.saveProfile(createProfile(getConfiguration()));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            bound = false;
            service = null;
        }
    }

    /**
     * Returns either the platform's own profile object or a PptpProfile; both are later written as
     * Parcelable by the binder proxy.
     */
    private Object createProfile(VpnConfiguration configuration) {
        // Try the platform's VpnManager via reflection first
        Object p = createProfileByReflection(configuration, context);
        if (p == null) {
            // Fall back to building the profile locally
            p = createPptpProfile(configuration);
        }
        return p;
    }

    /**
     * Builds a PPTP profile through the platform android.net.vpn.VpnManager:
     * createVpnProfile(PPTP, true), then server name from hostName, id and name from profileName,
     * and encryption on. Any exception, including missing classes or methods, is printed and
     * yields null, which triggers the local fallback.
     */
    private static Object createProfileByReflection(VpnConfiguration configuration, Context context) {
        Object p = null;
        try {
            Class<?> managerClass = Class.forName("android.net.vpn.VpnManager");
            Constructor<?> ctor = managerClass.getConstructor(Context.class);
            Object manager = ctor.newInstance(context);

            Class<?> vpnTypeClass = Class.forName("android.net.vpn.VpnType");
            Enum<?> pptpEnum = Enum.valueOf((Class<Enum>) Class.forName("android.net.vpn.VpnType"), "PPTP");
            Method createProfileMethod = managerClass.getMethod("createVpnProfile", vpnTypeClass, boolean.class);
            p = createProfileMethod.invoke(manager, pptpEnum, true);

            Class<?> profileClass = p.getClass();
            Method m = profileClass.getMethod("setServerName", String.class);
            m.invoke(p, configuration.hostName);
            m = profileClass.getMethod("setId", String.class);
            m.invoke(p, configuration.profileName);
            m = profileClass.getMethod("setName", String.class);
            m.invoke(p, configuration.profileName);
            m = profileClass.getMethod("setEncryptionEnabled", boolean.class);
            m.invoke(p, true);
        } catch (Exception e) {
            e.printStackTrace();
            p = null;
        }

        return p;
    }

    /**
     * Sets the same fields as the reflection path on a locally instantiated profile, created with
     * customized set to true.
     */
    private static Object createPptpProfile(VpnConfiguration configuration) {
        PptpProfile p = (PptpProfile) VpnServiceConnector.createProfile(VpnType.PPTP, true);
        p.setServerName(configuration.hostName);
        p.setId(configuration.profileName);
        p.setName(configuration.profileName);
        p.setEncryptionEnabled(true);
        return p;
    }
}
