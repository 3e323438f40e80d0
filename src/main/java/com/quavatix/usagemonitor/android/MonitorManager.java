/*
 * Fronts the Android usage monitor for the app: the constructor takes settings and the broadcast
 * sender from the application environment, subscribes to the event hub, then starts and binds the
 * monitoring service. When the binding callback fires, the bound service's monitor is kept as
 * engine, and upload calls reach it only while that binding is live. Registration calls store
 * their credentials in fields and start a registrar straight away, so a retry can resend the same
 * values. Settings changes, lookups and tests report back through the broadcast sender, not
 * through return values.
 */
package com.quavatix.usagemonitor.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.cynobex.usagemonitor.android.DeviceEnvironment;
import com.cynobex.usagemonitor.android.EventHub;
import com.cynobex.usagemonitor.android.LocalService;
import com.cynobex.usagemonitor.android.PassiveRegistrar;
import com.cynobex.usagemonitor.android.ProvIdFinder;
import com.cynobex.usagemonitor.android.TimeCorrectionManager;
import com.cynobex.usagemonitor.android.network.ResponseResult;
import com.cynobex.usagemonitor.android.network.ResultRequest;
import com.cynobex.usagemonitor.android.settings.AppSettings;
import com.cynobex.usagemonitor.android.settings.SettingsChange;
import com.cynobex.usagemonitor.android.settings.SettingsEditor;
import com.cynobex.usagemonitor.android.settings.SurveySettings;
import com.cynobex.usagemonitor.android.settings.SurveySettingsChangedEvent;
import com.cynobex.usagemonitor.android.util.TimestampFormatter;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;
import com.quavatix.usagemonitor.android.touchpoints.TouchpointsManager;

import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Entry point of the usage monitor on Android. It starts and binds the monitoring service,
 * handles registration and EULA acceptance, and reports results through the {@link BroadcastSender}.
 */
public class MonitorManager
{
    /**
     * Application context passed to the constructor; it starts, binds and stops the service and is
     * given to the provision id lookup.
     */
    private final Context context;

    /**
     * Values from the last saveAndRegister call, reused by retryRegistration. They stay null until
     * a registration call; register leaves provisionId null, and registerProvisioned leaves
     * userName and password null.
     */
    private String provisionId = null;
    private String userName = null;
    private String password = null;
    private String accountGroup = null;

    private final AppSettings passiveSettings;
    private final SurveySettings surveySettings;

    private LocalService service;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; startUpload and
     * forceUpload check it and do nothing while it is null.
     */
    private com.cynobex.usagemonitor.android.MonitorManager engine;
    private DeviceEnvironment environment;

    private BroadcastSender broadcastSender;

    // Passive settings that should trigger an update when modified
    private final ImmutableSet<String> passiveSettingKeys = ImmutableSet.of(
            "displayName",
            "lastUploadTime",
            "clientId",
            "userEmailAddress",
            "singleScanMode",
            "singleScanComplete",
            "singleScanUploadFailed",
            "dashboardUrl",
            "deactivateDevice",
            "deactivateDevice",
            "eulaVersionAccepted",
            "disableUploadButtonAndText",
            "privacyModeEndTime");

    // Survey settings that should trigger an update when modified
    private final ImmutableSet<String> surveySettingKeys = ImmutableSet.of(
            "touchpointsEnabled");

    protected MonitorManager(Context applicationContext) {
        context = applicationContext;
        environment = UMApplication.getEnvironment();
        passiveSettings = environment.getPassiveSettings();
        surveySettings = environment.getSurveySettings();
        broadcastSender = BroadcastSender.getInstance(applicationContext);
        environment.fetchAdvertiserId();

        EventHub.getInstance().register(this);
        TimeCorrectionManager.getInstance().updateBootTime();

        Intent serviceIntent = new Intent(context, LocalService.class);
        serviceIntent.setAction(LocalService.ACTION_START_MONITORING);
        // Marks this start as user initiated; acceptEula sends a different reason for the same
        // action.
        serviceIntent.putExtra("com.cynobex.usagemonitor.DgpStartReason", "startedByUser");
        context.startService(serviceIntent);
        // Binding completes later, so service and engine are still null when the constructor
        // returns.
        context.bindService(new Intent(context, LocalService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        TouchpointsManager.getInstance().initialise();
        SurveyManager.getInstance().initialise();
    }

    // Settings event listeners
    @Subscribe
    public void onPassiveSettingsModified(SettingsChange event) {
        // The intersection is non-empty when any changed key is watched. For example, keysAffected
        // {"clientId", "revision"} shares "clientId", so an update is sent, while {"revision"}
        // alone sends nothing.
        if (Sets.intersection(passiveSettingKeys, event.keysAffected).size() > 0) {
            broadcastSender.sendUpdateState();
        }
    }

    /**
     * Same test as for passive settings, but only a change to "touchpointsEnabled" sends an
     * update.
     */
    @Subscribe
    public void onSurveySettingsModified(SurveySettingsChangedEvent event) {
        if (Sets.intersection(surveySettingKeys, event.keysAffected).size() > 0) {
            broadcastSender.sendUpdateState();
        }
    }

    /**
     * Passes an incoming intent to the sender's acknowledge; resendUnacknowledged below asks the
     * same sender to resend.
     */
    public void handleIntent(Intent intent){
        broadcastSender.acknowledge(intent);
    }

    public void resendUnacknowledged(){
        broadcastSender.resendUnacknowledged();
    }

    /**
     * The client key is mapped to an account group name; no provision id or laid is sent.
     */
    public void register(String login, String password, String clientKey){
        String accountGroup = ApiKeyRegistry.getClientName(clientKey);
        saveAndRegister(null, login, password, accountGroup, null);
    }

    public void registerProvisioned(String provisionId, String clientKey){
        String accountGroup = ApiKeyRegistry.getClientName(clientKey);
        saveAndRegister(provisionId, null, null, accountGroup, null);
    }

    /**
     * Reuses the stored values with a new laid. If no registration call has run yet, every stored
     * value is still null.
     */
    public void retryRegistration(String laid){
        saveAndRegister(provisionId, userName, password, accountGroup, laid);
    }

    /**
     * The accepted flag is committed before the start request, so it is already stored when the
     * service is asked to restart. eulaVersionAccepted is one of the watched passive keys, so a
     * SettingsChange naming it makes onPassiveSettingsModified send an update.
     */
    public void acceptEula(){
        SettingsEditor passiveEditor = passiveSettings.edit();
        passiveEditor.putBoolean("eulaVersionAccepted", Boolean.valueOf(true));
        passiveEditor.commit();

        Intent serviceIntent = new Intent(context, LocalService.class);
        serviceIntent.setAction(LocalService.ACTION_START_MONITORING);
        serviceIntent.putExtra("com.cynobex.usagemonitor.DgpEndReason", "registration");
        serviceIntent.putExtra("com.cynobex.usagemonitor.DgpStartReason", "registration");
        serviceIntent.putExtra("com.cynobex.usagemonitor.ForceRestart", true);
        context.startService(serviceIntent);
    }

    /**
     * Stores the refusal and stops the service; the binding field is cleared only if
     * onServiceDisconnected is called.
     */
    public void declineEula(){
        SettingsEditor passiveEditor = passiveSettings.edit();
        passiveEditor.putBoolean("eulaVersionAccepted", Boolean.valueOf(false));
        passiveEditor.commit();

        context.stopService(new Intent(context, LocalService.class));
    }

    /**
     * Does nothing before the service connection is made or after it drops.
     */
    public final void startUpload(){
        if (engine != null){
            engine.uploadFiles();
        }
    }

    /**
     * Asks the engine to save and reset with the reason "forced"; like startUpload, it does
     * nothing while unbound.
     */
    public final void forceUpload()
    {
        if (engine != null) {
            engine.saveDgpAndReset("forced");
        }
    }

    /**
     * Builds a plain text report: a timestamp, device and app facts, both settings revisions, then
     * every entry of each settings store, and last the VPN result supplied by the caller. The
     * report is written to the debug log and also returned.
     */
    public final String getSupportReport(String testResult){
        StringBuilder sb = new StringBuilder();
        sb.append("Android Support Data: " + TimestampFormatter.formatTimestamp(new Date()) + "\n\n");
        sb.append("OS name: " + environment.getOsName() + "\n");
        sb.append("OS version: " + environment.getOsVersion() + "\n");
        sb.append("App version: " + environment.getAppVersion() + "\n");
        sb.append("App brand: " + environment.getPackageName() + "\n");
        sb.append("Device manufacturer: " + environment.getManufacturer() + "\n");
        sb.append("Device model: " + environment.getModel() + "\n");
        sb.append("Device ID: " + environment.getDeviceId() + "\n");
        sb.append("Device ID version: " + environment.getDeviceIdVersion() + "\n");
        sb.append("Device is rooted: " + environment.isJailbroken() + "\n");
        sb.append("Passive settings revision: " + passiveSettings.getInteger("revision") + "\n");
        sb.append("Survey settings revision: " + surveySettings.getInteger("revision") + "\n");
        // The stored value is used as epoch milliseconds for Date.
        sb.append("Last upload: " + TimestampFormatter.formatTimestamp(new Date(passiveSettings.getLong("lastUploadTime").longValue())) + "\n");
        sb.append("Passive ID: " + passiveSettings.getString("clientId") + "\n");
        sb.append("Survey ID: " + surveySettings.getString("surveyClientId") + "\n");

        // Gives a language-country pair such as "en-GB".
        sb.append("Device locale: " + Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry() + "\n");
        sb.append("\n");
        sb.append("Passive Settings:\n");
        // Entries come from a TreeMap, so each settings block is listed in key order.
        TreeMap<String, String> settingsMap = passiveSettings.getAllSettings();
        Iterator<Map.Entry<String, String>> it = settingsMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pairs = it.next();
            sb.append(pairs.getKey() + " = " + pairs.getValue() + "\n");
        }
        sb.append("\n");
        sb.append("Survey Settings:\n");
        settingsMap = surveySettings.getAllSettings();
        it = settingsMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pairs = it.next();
            sb.append(pairs.getKey() + " = " + pairs.getValue() + "\n");
        }
        sb.append("\n");
        sb.append("VPN test result: " + testResult + "\n");
        String report = sb.toString();

        environment.logDebug(report);

        return report;
    }

    /**
     * Returns at once; the lookup runs on a new thread, and the outcome arrives only as a found or
     * not-found broadcast, with a null id meaning not found.
     */
    public final void lookupProvisionId(final UMProvIdParser parser) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String provId = ProvIdFinder.findProvId(context, parser);
                if (provId == null) {
                    broadcastSender.sendProvIdNotFound();
                } else {
                    broadcastSender.sendProvIdFound(provId);
                }
            }
        }).start();
    }

    /**
     * The test URL is read on the worker thread when it runs. On success the response body goes
     * into the broadcast; any other result sends only the failure broadcast.
     */
    public final void checkVpnConnection() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                String url = passiveSettings.getString("vpnTestUrl");
                ResultRequest request = new ResultRequest(url);
                ResponseResult response = request.run();

                if (response.isSuccess()) {
                    broadcastSender.sendVpnTestSucceeded(response.getBody());
                } else {
                    broadcastSender.sendVpnTestFailed();
                }
            }
        }).start();
    }

    /**
     * Returns at once; the worker thread broadcasts success after the wait, and an interrupt only
     * cuts the wait short.
     */
    public final void requestNewPassword(String username) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reports success of the new password request after a fixed 5 second delay
                try {
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {}

                broadcastSender.sendNewPasswordRequestSucceeded();
            }
        }).start();
    }

    /**
     * Every field is overwritten, nulls included. laid is not stored, so retryRegistration must
     * supply it again.
     */
    final private void saveAndRegister(String provisionId, String userName, String password, String accountGroup, String laid) {
        this.userName = userName;
        this.password = password;
        this.accountGroup = accountGroup;
        this.provisionId = provisionId;
        PassiveRegistrar registrationSequence = new PassiveRegistrar(provisionId, userName, password, accountGroup, laid);
        registrationSequence.start();
    }
    /*
     *
     * Internal communication glue:
     *
     */
    final private ServiceConnection serviceConnection = new ServiceConnection() {
        // The cast holds because the binder comes from LocalService's own LocalBinder. service is
        // set before engine because engine is read from it.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            MonitorManager.this.service = ((LocalService.LocalBinder)service).getService();
            MonitorManager.this.engine = MonitorManager.this.service.getMonitor();
        }
        // Clearing both fields turns the upload calls into no-ops until the service connects
        // again.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            MonitorManager.this.service = null;
            MonitorManager.this.engine = null;
        }
    };
}
