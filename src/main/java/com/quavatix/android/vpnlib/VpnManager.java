/*
 * Drives a managed VPN connection through repeated state checks. applyConfiguration stores
 * settings under a lock and, on a change, resets state and arms a recurring check. Each check
 * arrives as a wake intent and runs performStateCheck, which connects, disconnects or reschedules
 * depending on the VpnState, the configuration and a liveness test. setState schedules a follow-up
 * check 5 s after every real state change, and subclasses supply the platform-specific connect,
 * disconnect and active-configuration calls.
 */
package com.quavatix.android.vpnlib;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.quavatix.android.vpnlib.postics.PostIcsVpnManager;
import com.quavatix.android.vpnlib.preics.VpnConnectionManager;
import com.quavatix.android.wakeintentservice.WakeIntentService;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class VpnManager {

    private static final long DELAY_TIME_MS = 5000;  // After a state change, wait this long before checking app current state
    /**
     * A 15 s bound on the liveness fetch, used both as the thread wait and as the connection
     * timeouts.
     */
    private static final long CHECK_CONTENT_RESPONSE_TIMEOUT_MS = 15 * 1000;
    /**
     * A CONNECTED check disconnects on the third consecutive failure; the counter resets on
     * success or on any state change.
     */
    private static final int MAX_LIVENESS_FAILURES = 3;

    // Liveness test
    private static final String CHECK_CONTENT_RESPONSE_URL = "http://www.apple.com/library/test/success.html";
    private static final String CHECK_CONTENT_RESPONSE_CONTAINS = "Success";
    private static final int CHECK_CONTENT_RESPONSE_LENGTH = 20 * 1024;

    // Intent scheduler
    private static final String DELAY_TIME_ALARM_TAG = "oneOffStateCheck";
    /**
     * Tag under which the recurring check is scheduled and later cancelled.
     */
    private static final String STATE_CHECK_ALARM_TAG = "recurringStateCheck";
    private static final String RETRY_UNUSABLE_ALARM_TAG = "retryUnusableConnection";

    /**
     * Intent extra names read by VpnManagerService: a VpnConfiguration parcelable, and a boolean
     * that forces reapplying it.
     */
    public static final String INTENT_EXTRA_CONFIGURATION = "vpnConfiguration";
    public static final String INTENT_EXTRA_APPLY_IMMEDIATELY = "vpnImmediate";

    private Context context;
    /**
     * Set when a check finds the connection UNUSABLE; while it is true, IDLE or UNKNOWN checks do
     * not reconnect. It is cleared by resume and by an applied configuration change.
     */
    private boolean connectionUnusable;
    private AtomicReference<VpnState> state = new AtomicReference<>(VpnState.UNKNOWN);
    /**
     * Initial disabled configuration with zero intervals, so any real configuration that differs
     * from it counts as a change on the first applyConfiguration.
     */
    private VpnConfiguration configuration = new VpnConfiguration("", "", "", "usageMonitorDefaultProfileName",  0, false, 0);
    private Lock lock = new ReentrantLock();
    private final AtomicInteger livenessFailures = new AtomicInteger();

    private final ConnectivityObserver connectivityObserver;

    protected VpnManager(Context context) {
        this.context = context;
        this.connectivityObserver = new ConnectivityObserver(this.context);

        // Clears any recurring check left scheduled under this tag before the first configuration
        // is applied; the observer then triggers checks on reconnects.
        cancelRecurringStateCheck();
        connectivityObserver.register();
    }

    static VpnManager create(Context context) {
        // Picks the implementation by API level: a new VpnConnectionManager before Ice Cream
        // Sandwich, otherwise PostIcsVpnManager's shared instance.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) ?
               new VpnConnectionManager(context) :
               PostIcsVpnManager.getInstance(context);
    }

    final public void applyConfiguration(VpnConfiguration configuration, boolean forceReapply) {
        boolean configChanged = false;

        lock.lock();
        try {
            configChanged = !configuration.equals(this.configuration);
            this.configuration = configuration;

            // Unchanged settings do nothing unless forceReapply is set.
            if (configChanged || forceReapply) {
                VpnLog.info("VpnManager handling configuration change: " + configuration.toString());
                connectionUnusable = false;
                // setState schedules a one-off check in 5 s when the previous state was different.
                setState(VpnState.UNKNOWN);
                disconnect();

                // Set up (or turn off) alarm
                if (this.configuration.enabled) {
                    // A delay of 0 starts checks now; a stateCheckInterval of zero or less
                    // schedules nothing.
                    scheduleRecurringStateCheck(0, this.configuration.stateCheckInterval);
                } else {
                    cancelRecurringStateCheck();
                }
            }
        } finally {
            lock.unlock();
        }
    }

    final public VpnConfiguration getConfiguration() {

        VpnConfiguration currentConfiguration;
        lock.lock();
        try {
            currentConfiguration = this.configuration;
        } finally {
            lock.unlock();
        }
        return currentConfiguration;
    }

    /**
     * Called for the retry-unusable wake intent. It clears the unusable flag so the next IDLE or
     * UNKNOWN check reconnects, and restarts the recurring check when enabled.
     */
    public void resume() {

        connectionUnusable = false;
        if (configuration.enabled) {
            scheduleRecurringStateCheck(0, configuration.stateCheckInterval);
        }
    }

    final protected void performStateCheck() {

        // Works on one snapshot of configuration and state for the whole check.
        VpnConfiguration configuration = getConfiguration();
        VpnState state = getState();
        VpnLog.warning("VpnManager - StateCheck: " + state);

        // User has disabled vpn, will kill managed instance
        if (!configuration.enabled) {
            // Disconnects only when the running connection uses this profile and is CONNECTED.
            // Either way the recurring check is then cancelled, so recurring checks stop until an
            // enabled configuration is applied again.
            VpnConfiguration activeConfiguration = getActiveConfiguration();
            if (activeConfiguration != null) {

                if (configuration.profileName.equals(activeConfiguration.profileName) &&
                        state == VpnState.CONNECTED) {
                    VpnLog.debug("Manager disabled and managed connection is still up, will kill it");
                    disconnect();
                } else {
                    VpnLog.debug("Manager disabled and managed connection is not connected, will do nothing");
                }
            } else {
                VpnLog.debug("Manager disabled and managed connection is not connected, will do nothing");
            }
            cancelRecurringStateCheck();
        } else {

            switch (state) {
                // Permission states stop the recurring check; only a later state change or
                // configuration apply schedules another.
                case REQUIRE_USER_PERMISSION:
                    cancelRecurringStateCheck();
                    break;

                case USER_DENIED_PERMISSION:
                    cancelRecurringStateCheck();
                    break;

                case CONNECTING:
                case DISCONNECTING:
                case CANCELLED:
                    // Do nothing while connecting, disconnecting or cancelled
                    break;

                case CONNECTED:
                    // A null or different active configuration fails equals and leads to a
                    // disconnect.
                    if (configuration.equals(getActiveConfiguration())) {
                        if (isInternetReachable()) {
                            VpnLog.debug("Connection good, passed liveness checks");
                            livenessFailures.set(0);
                        } else {
                            // With MAX_LIVENESS_FAILURES at 3: the first failure gives 1 and a
                            // retry in 5 s, the second gives 2 and another retry, and the third
                            // gives 3 and a disconnect.
                            int failures = livenessFailures.incrementAndGet();
                            if (failures >= MAX_LIVENESS_FAILURES) {

                                // If missed internet connectivity n times in a row, kill it
                                VpnLog.error("Connection failed " + MAX_LIVENESS_FAILURES + " liveness checks, will kill it");
                                disconnect();
                            } else {
                                VpnLog.warning("Connection failed liveness check " + failures + " of " + MAX_LIVENESS_FAILURES + ", will check again");

                                // Schedule another check shortly
                                scheduleOneOffStateCheck(DELAY_TIME_MS);
                            }
                        }
                    } else {
                        VpnLog.debug("Connection configuration is out of date, killing");
                        disconnect();
                    }
                    break;

                case UNUSABLE:
                    // Kill it and wait before retrying
                    connectionUnusable = true;
                    disconnect();

                    // Integer division of ms by 60000 truncates; for example, 1800000 logs 30
                    // minutes and 90000 logs 1.
                    VpnLog.debug("Connection is unusable - will retry after " + (this.configuration.retryUnusableConnectionInterval / (60 * 1000L)) + " minutes");
                    scheduleRetryUnusableConnectionCheck(this.configuration.retryUnusableConnectionInterval);
                    break;

                case IDLE:
                case UNKNOWN:
                    if (connectionUnusable) {
                        VpnLog.debug("Connection idle but previously found unusable, will wait until next check");
                    } else {

                        // Wait for data connection before trying to connect
                        if (ConnectivityUtils.isDataConnected(context)) {
                            VpnLog.debug("Connection idle, will start connection");

                            // Set before startConnection so checks arriving meanwhile see
                            // CONNECTING and do nothing; the change itself schedules a check in 5
                            // s.
                            setState(VpnState.CONNECTING); // Temporary change
                            startConnection(getConfiguration());
                        } else {
                            VpnLog.debug("Connection idle but device offline, will wait until next check");
                        }
                    }
                    break;

                default:
                    VpnLog.error("VpnManger - ERROR: unknown state");
            }
        }
    }

    private boolean isInternetReachable() {

        boolean internetReachable = false;
        boolean success = ConnectivityUtils.checkUrlContains(CHECK_CONTENT_RESPONSE_URL, CHECK_CONTENT_RESPONSE_CONTAINS, CHECK_CONTENT_RESPONSE_LENGTH, (int) CHECK_CONTENT_RESPONSE_TIMEOUT_MS);
        if (success) {
            VpnLog.info("Content retrieval test succeeded, connection is good");
            internetReachable = true;
        } else {
            VpnLog.info("Content retrieval test failed, connection has no route to internet");
        }
        return internetReachable;
    }

    private void scheduleOneOffStateCheck(long delay) {

        VpnLog.verbose("Scheduling one-off state check, delay = " + delay);

        Intent checkStateIntent = new Intent(context, VpnManagerWakeIntentService.class);
        checkStateIntent.setAction(VpnManagerWakeIntentService.CHECK_LIVE_ACTION);
        // Passes period 0 under a tag separate from the recurring check.
        WakeIntentService.schedule(context, checkStateIntent, DELAY_TIME_ALARM_TAG, delay, 0L, false);
    }

    private void scheduleRecurringStateCheck(long delay, long period) {

        // Non-positive periods are ignored, so nothing recurring is scheduled.
        if (period > 0) {
            VpnLog.verbose("Scheduling recurring state check, repeat interval = " + period / 1000 + " seconds");

            Intent checkStateIntent = new Intent(context, VpnManagerWakeIntentService.class);
            checkStateIntent.setAction(VpnManagerWakeIntentService.CHECK_LIVE_ACTION);
            WakeIntentService.schedule(context, checkStateIntent, STATE_CHECK_ALARM_TAG, delay, period, false);
        }
    }

    private void cancelRecurringStateCheck() {
        WakeIntentService.cancel(context, STATE_CHECK_ALARM_TAG);
    }


    final public void stop() {
        disconnect();
    }

    /**
     * getAndSet swaps atomically. A repeat of the current state does nothing, while a real change
     * resets the liveness counter and schedules a check in DELAY_TIME_MS.
     */
    final protected void setState(VpnState state) {

        VpnState oldState = this.state.getAndSet(state);
        if (!state.equals(oldState)) {
            VpnLog.info("VPN state changed from " + oldState + " to " + state);
            livenessFailures.set(0);
            scheduleOneOffStateCheck(DELAY_TIME_MS);
        }
    }

    final public VpnState getState() {
        return this.state.get();
    }

    /**
     * Configuration of the connection currently up, or null; performStateCheck compares it with
     * the stored settings.
     */
    abstract public VpnConfiguration getActiveConfiguration();

    abstract protected void startConnection(VpnConfiguration conf);

    abstract protected void disconnect();

    /**
     * Hook called by VpnManagerService for every start intent, after any configuration in it is
     * applied; it does nothing here.
     */
    protected void onServiceIntent(Intent intent) {
    }

    private void scheduleRetryUnusableConnectionCheck(long delay) {

        VpnLog.verbose("Scheduling retry unusable connection state check, delay = " + delay);

        Intent checkStateIntent = new Intent(context, VpnManagerWakeIntentService.class);
        // This action makes VpnManagerWakeIntentService call resume when the delay ends.
        checkStateIntent.setAction(VpnManagerWakeIntentService.RETRY_UNUSABLE_CONNECTION_ACTION);
        WakeIntentService.schedule(context, checkStateIntent, RETRY_UNUSABLE_ALARM_TAG, delay, 0L, false);
    }

}
