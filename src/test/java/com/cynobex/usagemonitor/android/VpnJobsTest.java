/*
 * No scheduler runs under Robolectric, so the helpers drive the app by hand: fireNextAlarm fires
 * the earliest scheduled alarm, and runStartedServices then runs every service the app started,
 * idling the main looper before each, until none is left. Writing the passive settings makes the
 * app start services, which is why giveVpnSettings runs them right after the commit. The manager
 * under test is the static VpnManagerService.vpnManager, read through manager(); the pre-ICS test
 * replaces it with its own. engineAttempts is counted by a local broadcast receiver registered in
 * setUp, one for each RESOLVE state the engine reports.
 */
package com.cynobex.usagemonitor.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.security.KeyChain;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.cynobex.usagemonitor.android.settings.AppSettings;
import com.cynobex.usagemonitor.android.settings.SettingsEditor;
import com.cynobex.usagemonitor.android.ui.ActivateVpnActivity;
import com.cynobex.usagemonitor.android.ui.CertificateInstallationActivity;
import com.cynobex.usagemonitor.android.ui.VpnConfigurationActivity;
import com.quavatix.android.vpnlib.ConnectivityUtils;
import com.quavatix.android.vpnlib.VpnConfiguration;
import com.quavatix.android.vpnlib.VpnManager;
import com.quavatix.android.vpnlib.VpnManagerService;
import com.quavatix.android.vpnlib.VpnManagerWakeIntentService;
import com.quavatix.android.vpnlib.VpnState;
import com.quavatix.android.vpnlib.preics.VpnConnectionManager;
import com.quavatix.android.vpnlib.preics.vpn.IVpnService;
import com.quavatix.usagemonitor.android.UMApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import de.blinkt.openvpn.OpenVpnLauncherActivity;
import de.blinkt.openvpn.OpenVpnState;
import de.blinkt.openvpn.VpnStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

/**
 * The VPN jobs, driven the way the device drives them: the settings the server gives, the alarms
 * of the wake intent service (fired one at a time, earliest first), the services the app starts,
 * the permission prompt's result and the user's taps. The OpenVPN engine is its stand-in
 * (stubs/sdk); its states reach the app as local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnJobsTest {

    /**
     * Ids the tests look the app's notifications up by in the notification manager's shadow.
     */
    private static final int VPN_PERMISSION_NOTIFICATION_ID = 905529153;
    private static final int CERTIFICATE_NOTIFICATION_ID = 905529152;

    private UMApplication app;
    /**
     * Built on the first VpnManagerService start and reused for later ones, so every start command
     * reaches one created service instance, as a started service stays created on a device.
     */
    private ServiceController<VpnManagerService> vpnService;
    /** Connection attempts of the engine: its RESOLVE reports. */
    private int engineAttempts;

    @Before
    public void setUp() {
        app = (UMApplication) RuntimeEnvironment.getApplication();
        // Runs what was posted to the main looper while the application started, before the test
        // begins.
        idleMainLooper();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only RESOLVE counts, so engineAttempts counts connection attempts, not state
                // changes.
                if (intent.getParcelableExtra(VpnStatus.STATE_EXTRA) == OpenVpnState.RESOLVE) {
                    engineAttempts++;
                }
            }
        }, new IntentFilter(VpnStatus.STATE_ACTION));
    }

    /**
     * Refused: amber status and the permission notification. The notification asks again, and
     * once granted the engine connects.
     */
    @Test
    public void settingsConnectOncePermissionIsGranted() {
        SettingsEditor editor = passive().edit();
        // With a limit of one, the single refusal in this test is enough for the app to report the
        // permission as rejected.
        editor.putInteger("vpnMaxPermissionRejectedCount", 1);
        editor.commit();
        giveVpnSettings("localhost");
        // The first alarm after the settings runs the check that finds the permission missing and
        // starts the prompt activity.
        fireNextAlarm();
        assertEquals(VpnState.REQUIRE_USER_PERMISSION, manager().getState());

        // The prompt the manager started is read from the started activities; a cancelled result
        // is the user's refusal.
        answerPermissionPrompt(shadowOf(app).getNextStartedActivity(), Activity.RESULT_CANCELED);

        assertEquals(VpnState.USER_DENIED_PERMISSION, manager().getState());
        assertTrue(app.hasVPNPermissionBeenRejected());
        // The notification's content intent is a PendingIntent; its saved intent is the activity
        // it opens, built here as a tap on it would.
        Intent notificationTarget = shadowOf(notifications().getNotification(VPN_PERMISSION_NOTIFICATION_ID).contentIntent).getSavedIntent();
        Robolectric.buildActivity(ActivateVpnActivity.class, notificationTarget).setup();
        // A null prepare result makes VpnService.prepare report the permission as already granted
        // for the rest of the test.
        ShadowVpnService.setPrepareResult(null);
        answerPermissionPrompt(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK);
        // With the permission granted, the next check connects.
        fireNextAlarm();

        assertEquals(VpnState.CONNECTED, manager().getState());
        assertEquals("localhost", manager().getActiveConfiguration().hostName);
        assertFalse(app.hasVPNPermissionBeenRejected());
        assertNull(notifications().getNotification(VPN_PERMISSION_NOTIFICATION_ID));
    }

    /**
     * Refused as often as allowed: no more prompts, until the amber status's Connect button
     * (startVPN) has the manager ask again.
     */
    @Test
    public void connectButtonAsksAgainAfterTooManyRefusals() {
        SettingsEditor editor = passive().edit();
        // A count already at the allowed refusals, so the first check goes straight to
        // USER_DENIED_PERMISSION and starts no prompt.
        editor.putInteger("vpnPermissionRejectedCount", 3);
        editor.commit();
        giveVpnSettings("localhost");
        fireNextAlarm();
        assertEquals(VpnState.USER_DENIED_PERMISSION, manager().getState());
        assertNull(shadowOf(app).getNextStartedActivity());

        // startVPN works by starting services, so they must run before the alarm that asks again.
        app.startVPN();
        runStartedServices();
        fireNextAlarm();

        assertFalse(app.hasVPNPermissionBeenRejected());
        assertEquals(VpnState.REQUIRE_USER_PERMISSION, manager().getState());
        assertEquals(OpenVpnLauncherActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The liveness page answers (panel server stand-in on port 80, reached through the tests'
     * hosts file): no quick re-check. Then it fails three checks in a row: disconnected.
     */
    @Test
    public void threeFailedLivenessChecksDisconnect() throws Exception {
        connect();
        // Runs the panel server from its compiled classes in a separate JVM, with its data
        // directory, a fresh temporary directory and the TLS keystore; the last argument, 80, is
        // the port the liveness page is reached on.
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("stub.server.classes"), "panelserver.PanelServer",
                new File(System.getProperty("basedir", "."), "stubs/server/data").getPath(),
                Files.createTempDirectory("panelserver").toString(), System.getProperty("stub.tls.keystore"), "0", "80")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try {
            // The server prints a line starting with READY once it listens; reading it blocks
            // until then, so the check below cannot run before the page can answer.
            assertEquals("READY", new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().split(" ")[0]);
            fireNextAlarm();
            // A passed check leaves the regular 600-second interval, 600 * 1000 ms, on the next
            // alarm, showing no quick re-check was scheduled.
            assertEquals(600 * 1000L, alarms().peekNextScheduledAlarm().interval);
        } finally {
            // Waiting for the process to end makes sure the page no longer answers during the
            // checks that follow.
            server.destroy();
            server.waitFor();
        }
        // Two failed checks still leave the connection up; the third, below, disconnects it.
        fireNextAlarm();
        fireNextAlarm();
        assertEquals(VpnState.CONNECTED, manager().getState());

        fireNextAlarm();

        assertEquals(VpnState.IDLE, manager().getState());
    }

    /** A liveness page that never answers fails the check at its timeout, and the check closes its connection. */
    @Test
    public void silentLivenessPageFailsAndIsLetGo() throws Exception {
        try (ServerSocket page = new ServerSocket(0)) {
            // Nothing on the listening socket ever writes, so the check gives false; its
            // connection waits in the listen backlog and is accepted only afterwards.
            assertFalse(ConnectivityUtils.checkUrlContains("http://localhost:" + page.getLocalPort() + "/", "ok", 10, 300));
            Socket connection = page.accept();
            // A read timeout keeps the test from hanging if the check never closes its side;
            // reading then throws and the test fails.
            connection.setSoTimeout(5000);
            InputStream request = connection.getInputStream();
            // Reaching -1 shows the check closed its connection after giving up.
            while (request.read() != -1) {
                // The request, then the end of the stream once the check has let go.
            }
        }
    }

    /**
     * The engine cannot reach the server three times in a row: unusable, left alone until the
     * retry interval has passed, then tried again.
     */
    @Test
    public void unusableConnectionRetriedAfterItsInterval() {
        ShadowVpnService.setPrepareResult(null);
        // A host name that never resolves, so every engine attempt fails.
        giveVpnSettings("vpn.invalid");
        // These four alarms and the one fired after the retry is found make three engine attempts
        // in all, as asserted below; the last alarm shows an unusable connection is not tried
        // before its retry.
        for (int i = 0; i < 4; i++) {
            fireNextAlarm();
        }
        ScheduledAlarm retry = null;
        // The retry alarm is found by the action of the service intent inside its PendingIntent;
        // alarms without such an intent are skipped, and of several matches the last is kept.
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent serviceIntent = serviceIntent(alarm);
            if (serviceIntent != null && serviceIntent.getAction().equals(VpnManagerWakeIntentService.RETRY_UNUSABLE_CONNECTION_ACTION)) {
                retry = alarm;
            }
        }
        // The test clock has not moved since the alarm was set, so now plus 1800 seconds must
        // match its trigger time exactly.
        assertEquals(SystemClock.elapsedRealtime() + 1800 * 1000L, retry.triggerAtTime);
        fireNextAlarm();
        assertEquals(3, engineAttempts);

        // The retry alarm is fired out of order; the check after it makes the fourth attempt.
        alarms().fireAlarm(retry);
        runStartedServices();
        fireNextAlarm();

        assertEquals(4, engineAttempts);
    }

    /**
     * The system's VPN settings entry shows the app's connection; Disconnect sends the disabled
     * configuration, which drops it.
     */
    @Test
    public void vpnSettingsEntryShowsAndDisconnectsAppConnection() {
        connect();
        Intent settingsEntry = new Intent("android.net.vpn.SETTINGS");
        // The system's VPN settings action resolves to the app's own activity through its
        // manifest.
        assertEquals(VpnConfigurationActivity.class.getName(), app.getPackageManager().resolveActivity(settingsEntry, 0).activityInfo.name);

        AlertDialog dialog = openVpnSettingsEntry();

        assertEquals("Profile: Usage Monitor\nStatus: Connected", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button, Configure, is hidden for the app's own profile.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isShown());
        // The neutral button is Disconnect; it starts services with the disabled configuration, so
        // they must run before the checks.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        runStartedServices();
        assertFalse(manager().getConfiguration().enabled);
        assertEquals(VpnState.IDLE, manager().getState());
    }

    /**
     * Before ICS the system's VPN service connects an encrypted PPTP profile, through its IVpnService binder (a stand-in
     * handed over by a ContextWrapper). A profile the user runs himself shows with Configure, and
     * Disconnect stops it through the same binder.
     */
    @Test
    public void preIcsManagerUsesSystemVpnService() {
        final SystemVpnService system = new SystemVpnService();
        Context host = new ContextWrapper(app) {
            @Override
            public ComponentName startService(Intent service) {
                // The system's service is the only one started by action alone.
                return service.getComponent() == null ? null : super.startService(service);
            }

            @Override
            public boolean bindService(Intent service, ServiceConnection connection, int flags) {
                // Hands the stub over synchronously, so the manager holds the binder before
                // bindService returns.
                connection.onServiceConnected(new ComponentName("android", "VpnService"), system);
                return true;
            }
        };
        // Replaces the static manager that manager() reads with the pre-ICS one built on the
        // wrapping context.
        VpnManagerService.vpnManager = new VpnConnectionManager(host);
        manager().applyConfiguration(new VpnConfiguration("panelist", "secret", "vpn.panel.example", "Usage Monitor", 600 * 1000L, true, 1800 * 1000L), false);
        fireNextAlarm();
        // The profile reaches the stub as an Object, so its fields are read by reflection.
        assertEquals("vpn.panel.example", ReflectionHelpers.getField(system.profile, "serverName"));
        assertEquals(true, ReflectionHelpers.getField(system.profile, "encryption"));
        assertEquals("panelist:secret", system.account);
        // A system broadcast naming the app's own profile moves the manager to CONNECTED.
        systemStateBroadcast("Usage Monitor", VpnState.CONNECTED);
        assertEquals(VpnState.CONNECTED, manager().getState());

        // A profile under another name is one the user runs himself; the dialog then offers
        // Configure.
        systemStateBroadcast("Work", VpnState.CONNECTED);
        ResolveInfo systemSettings = new ResolveInfo();
        systemSettings.activityInfo = new ActivityInfo();
        systemSettings.activityInfo.packageName = "com.android.settings";
        systemSettings.activityInfo.name = "com.android.settings.vpn.VpnSettings";
        // Gives the VPN settings action a system target, which Configure opens.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.net.vpn.SETTINGS"), systemSettings);
        AlertDialog dialog = openVpnSettingsEntry();
        assertEquals("Profile: Work\nStatus: Connected", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        assertEquals("com.android.settings.vpn.VpnSettings", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Counted before the click, so the assertion shows exactly one disconnect through the
        // binder.
        int disconnects = system.disconnects;
        openVpnSettingsEntry().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idleMainLooper();
        assertEquals(disconnects + 1, system.disconnects);
    }

    /**
     * Settings that carry a root certificate show the certificate notification; it opens the
     * installer with that certificate and goes once it is installed.
     */
    @Test
    public void certificateNotificationOpensInstaller() {
        String certificate = "-----BEGIN CERTIFICATE-----\nMIIBstandin\n-----END CERTIFICATE-----\n";
        SettingsEditor editor = passive().edit();
        editor.putString("rootCertificate", certificate);
        editor.commit();

        Intent target = shadowOf(notifications().getNotification(CERTIFICATE_NOTIFICATION_ID).contentIntent).getSavedIntent();
        Activity activity = Robolectric.buildActivity(CertificateInstallationActivity.class, target).setup().get();
        Intent installer = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(KeyChain.createInstallIntent().getComponent(), installer.getComponent());
        assertArrayEquals(certificate.getBytes(), installer.getByteArrayExtra(KeyChain.EXTRA_CERTIFICATE));
        assertEquals(passive().getString("rootCertificateName"), installer.getStringExtra(KeyChain.EXTRA_NAME));
        shadowOf(activity).receiveResult(installer, Activity.RESULT_OK, null);
        assertNull(notifications().getNotification(CERTIFICATE_NOTIFICATION_ID));
    }

    /** The system's VPN service, handed to the pre-ICS manager by bindService. */
    private static class SystemVpnService extends IVpnService.VpnServiceStub {
        /**
         * Records what connect and disconnect received, for the assertions.
         */
        Object profile;
        String account;
        int disconnects;

        @Override
        public boolean connect(Object vpnProfile, String username, String password) {
            profile = vpnProfile;
            account = username + ":" + password;
            return true;
        }

        @Override
        public void disconnect() {
            disconnects++;
        }

        @Override
        public void saveProfile(Object vpnProfile) {
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder, the same object handed to onServiceConnected.
            return this;
        }
    }

    private void systemStateBroadcast(String profileName, VpnState state) {
        // The cast picks the Serializable overload of putExtra for the state.
        app.sendBroadcast(new Intent("vpn.connectivity").putExtra("profile_name", profileName).putExtra("connection_state", (Serializable) state));
        // Lets the receivers run before the caller asserts.
        idleMainLooper();
    }

    /** Without the permission prompt: the settings, then the first check connects. */
    private void connect() {
        ShadowVpnService.setPrepareResult(null);
        giveVpnSettings("localhost");
        fireNextAlarm();
        assertEquals(VpnState.CONNECTED, manager().getState());
    }

    /** The settings as a settings sync stores them; the app sends the configuration they make. */
    private void giveVpnSettings(String host) {
        SettingsEditor editor = passive().edit();
        editor.putBoolean("vpnEnabled", true);
        editor.putString("vpnHost", host);
        editor.putString("vpnUsername", "panelist");
        editor.putString("vpnPassword", "secret");
        editor.commit();
        // The commit makes the app start services; running them hands the configuration built from
        // these settings to VpnManagerService.
        runStartedServices();
    }

    private void answerPermissionPrompt(Intent launcher, int result) {
        assertEquals(OpenVpnLauncherActivity.class.getName(), launcher.getComponent().getClassName());
        Activity prompt = Robolectric.buildActivity(OpenVpnLauncherActivity.class, launcher).setup().get();
        // The launcher starts the system permission activity for a result; feeding back that
        // result gives the user's answer, and the services it starts are run.
        shadowOf(prompt).receiveResult(shadowOf(prompt).getNextStartedActivityForResult().intent, result, null);
        runStartedServices();
    }

    private AlertDialog openVpnSettingsEntry() {
        // The binder of a freshly built service is registered for bindService, so the activity's
        // bind to VpnManagerService gets it.
        IBinder binder = Robolectric.buildService(VpnManagerService.class).get().onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VpnManagerService.class), binder);
        Robolectric.buildActivity(VpnConfigurationActivity.class, new Intent("android.net.vpn.SETTINGS")).setup();
        idleMainLooper();
        // The dialog the activity shows once the binding has been answered on the main looper.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void fireNextAlarm() {
        // peekNextScheduledAlarm gives the earliest trigger time, so alarms fire in time order.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        runStartedServices();
    }

    /**
     * Runs what the app has started, in order: VpnManagerService (created once) and the wake
     * intent service (its worker thread waited for), until nothing more is started.
     */
    private void runStartedServices() {
        Intent intent;
        // idleMainLooper always gives true; it stands in the condition so posted work runs, and
        // may start more services, before each poll; the loop ends when none is queued.
        while (idleMainLooper() && (intent = shadowOf(app).getNextStartedService()) != null) {
            String service = intent.getComponent().getClassName();
            if (service.equals(VpnManagerService.class.getName())) {
                if (vpnService == null) {
                    vpnService = Robolectric.buildService(VpnManagerService.class).create();
                }
                // Flags 0 and start id 1 for onStartCommand.
                vpnService.withIntent(intent).startCommand(0, 1);
            } else if (service.equals(VpnManagerWakeIntentService.class.getName())) {
                // A new wake service for each intent: it is created, started, its worker looper
                // read by reflection and idled until the intent is handled, then destroyed.
                ServiceController<VpnManagerWakeIntentService> wakeService =
                        Robolectric.buildService(VpnManagerWakeIntentService.class, intent).create().startCommand(0, 1);
                Looper worker = ReflectionHelpers.getField(wakeService.get(), "mServiceLooper");
                shadowOf(worker).idle();
                wakeService.destroy();
            }
        }
    }

    private static boolean idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    private static Intent serviceIntent(ScheduledAlarm alarm) {
        // The alarm's PendingIntent carries the wrapped service intent in this extra; null when
        // the alarm has none.
        return shadowOf(alarm.operation).getSavedIntent().getParcelableExtra("com.quavatix.android.wakeintentservice.WakeIntentService.serviceIntent");
    }

    private VpnManager manager() {
        return VpnManagerService.vpnManager;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static AppSettings passive() {
        return UMApplication.getEnvironment().getPassiveSettings();
    }
}
