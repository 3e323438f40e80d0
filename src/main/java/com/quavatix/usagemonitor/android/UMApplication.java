/*
 * Application base that builds the settings, device environment, time correction and
 * MonitorManager once per process in onCreate. Screens then ask it about the app's state. Reads
 * come mostly from the passive settings reached through the static environment. Actions are handed
 * to MonitorManager, and a few settings are written directly. Subclasses supply resources and the
 * upload, tag and advertiser id hooks. Every accessor depends on onCreate having run, because
 * until then the environment and monitorManager are null.
 */
package com.quavatix.usagemonitor.android;

import android.app.Application;
import android.content.Intent;

import com.cynobex.usagemonitor.android.DeviceEnvironment;
import com.cynobex.usagemonitor.android.EventHub;
import com.cynobex.usagemonitor.android.TimeCorrectionManager;
import com.cynobex.usagemonitor.android.VpnConfigurationManager;
import com.cynobex.usagemonitor.android.settings.AppSettings;
import com.cynobex.usagemonitor.android.settings.SettingsChange;
import com.cynobex.usagemonitor.android.settings.SettingsEditor;
import com.cynobex.usagemonitor.android.settings.SurveySettings;
import com.cynobex.usagemonitor.android.settings.TimeCorrectionSettings;
import com.google.common.eventbus.Subscribe;

/**
 * The application base: builds the settings, the device environment, time correction and the
 * MonitorManager when the process starts, and answers the screens' questions about the app's state
 * from them. The app subclass supplies its resources and the upload, tag and advertiser id hooks.
 */
public abstract class UMApplication extends Application
{
    /**
     * Static so that code without an application instance, such as the VPN manager, can reach the
     * settings. It is set only in onCreate.
     */
    private static DeviceEnvironment environment;

    private MonitorManager monitorManager;
    private long appStartTime;
    /** Set when a reset leaves registration or the terms to be done again; kept in memory only. */
    private boolean resetPending = false;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Taken before any other setup, so it marks when this process's application started.
        appStartTime = System.currentTimeMillis();

        // Passive settings come first, because the survey settings need their serverType.
        AppSettings passiveSettings = new AppSettings(this);
        SurveySettings surveySettings = new SurveySettings(this, passiveSettings.getInteger("serverType"));
        TimeCorrectionSettings timeCorrectionSettings = new TimeCorrectionSettings(this);
        // Must be set before uploadTagsIfEnabled below, which reads the settings through this
        // environment.
        environment = new DeviceEnvironment(this, passiveSettings, surveySettings);
        TimeCorrectionManager.initialise(timeCorrectionSettings);

        // Built after the environment and time correction, so it can use them.
        monitorManager = new MonitorManager(this);

        // Registering lets onPassiveSettingsModified receive SettingsChange events from now on.
        EventHub.getInstance().register(this);
        // Covers a client id already stored from an earlier run. Later changes arrive through
        // onPassiveSettingsModified.
        uploadTagsIfEnabled();
        VpnConfigurationManager.initialise(this);
    }

    public static DeviceEnvironment getEnvironment()
    {
        return environment;
    }

    /** True when the app talks to a server other than the production one. */
    public static boolean isUsingDevServer()
    {
        AppSettings settings = environment.getPassiveSettings();
        // Example: serverType 0 with no serverUrl is the only case that returns false. A non-zero
        // type, or any serverUrl at all, returns true.
        return settings.getInteger("serverType") != 0 || settings.getString("serverUrl") != null;
    }

    /** The server in use: the serverUrl setting, or the base URL of the server type. */
    public static String getServerUrl()
    {
        AppSettings settings = environment.getPassiveSettings();
        String serverUrl = settings.getString("serverUrl");
        // Example: with serverUrl unset and serverType 2, the result is getBaseUrl(2, false). Any
        // serverUrl wins over the type.
        return serverUrl != null ? serverUrl : settings.getBaseUrl(settings.getInteger("serverType"), false);
    }

    // Hooks supplied by the app

    public abstract String getAdvertiserId();

    public abstract void uploadToAws(String path, String accessKey, String secretKey, String bucket, String prefix);

    public abstract void uploadTags(int gtmDefaultContainerId, String panelistId);

    public abstract UMApplicationResources getApplicationResources();

    @Subscribe
    public void onPassiveSettingsModified(SettingsChange event)
    {
        // Changes to other keys are ignored, so tags are synced again only when the client id
        // changes.
        if (event.keysAffected.contains("clientId"))
        {
            uploadTagsIfEnabled();
        }
    }

    /** Syncs the panelist id to Tag Manager once the resources enable it and the client id is known. */
    private void uploadTagsIfEnabled()
    {
        UMApplicationResources resources = getApplicationResources();
        String clientId = getPassiveSettings().getString("clientId");
        // Both conditions must hold. A null client id skips the sync until one is stored.
        if (resources.isIntageGtmSyncEnabled() && clientId != null)
        {
            uploadTags(resources.getGtmDefaultContainerId(), clientId);
        }
    }

    // Broadcasts

    public void acknowledgeBroadcast(Intent intent)
    {
        // The screens' acknowledgement goes to MonitorManager, which owns the broadcasts it sent.
        monitorManager.handleIntent(intent);
    }

    public void resendUnacknowledgedBroadcasts()
    {
        monitorManager.resendUnacknowledged();
    }

    // Registration and terms

    public boolean isUserRegistered()
    {
        return getPassiveSettings().hasUserAccount();
    }

    public void register(String provId, String clientKey)
    {
        // The provisioned path, taken when the dialog asked for a prov id. The client key is
        // passed through unchanged.
        monitorManager.registerProvisioned(provId, clientKey);
    }

    public void register(String email, String password, String clientKey)
    {
        monitorManager.register(email, password, clientKey);
    }

    public void getProvId(UMProvIdParser parser)
    {
        monitorManager.lookupProvisionId(parser);
    }

    public void selectClientIdentifier(String clientIdentifier)
    {
        // The identifier the user picked is used to retry the registration that asked for a
        // choice.
        monitorManager.retryRegistration(clientIdentifier);
    }

    public void requestNewPassword(String email)
    {
        monitorManager.requestNewPassword(email);
    }

    public boolean areTermsAgreed()
    {
        return getPassiveSettings().getBoolean("eulaVersionAccepted");
    }

    public void acceptedTerms()
    {
        monitorManager.acceptEula();
    }

    /** Takes back the agreement: the terms count as declined until acceptedTerms. */
    public void declinedTerms()
    {
        monitorManager.declineEula();
    }

    public boolean isResetPending()
    {
        // Starts false in every new process, because the flag is never saved.
        return resetPending;
    }

    public void setResetPending(boolean resetPending)
    {
        this.resetPending = resetPending;
    }

    public String getLicenceUrl()
    {
        return getPassiveSettings().getString("licenceUrl");
    }

    public String getTermsUrl()
    {
        return getPassiveSettings().getString("termsUrl");
    }

    public String getPrivacyPolicyUrl()
    {
        return getPassiveSettings().getString("privacyPolicyUrl");
    }

    public String getRegistrationSurveyUrl()
    {
        return getPassiveSettings().getString("registrationSurveyUrl");
    }

    // Data upload

    public long getAppStartTime()
    {
        return appStartTime;
    }

    /** In seconds, for the roaming state the device is in now. */
    public int getDgpUploadInterval()
    {
        // The roaming state is read on each call, so the interval follows the device as it moves
        // in or out of roaming.
        return getPassiveSettings().getInteger(
                environment.isRoaming() ? "dgpUploadIntervalRoaming" : "dgpUploadIntervalNonroaming");
    }

    public long getLastUploadTime()
    {
        return getPassiveSettings().getLong("lastUploadTime");
    }

    public boolean isDataToUpload()
    {
        // True when either the data store or the survey store holds at least one file.
        return environment.getFileStore().count() > 0 || environment.getSurveyFileStore().count() > 0;
    }

    /** Returns at once; the upload runs on the engine's worker. */
    public void uploadDgpFiles()
    {
        monitorManager.startUpload();
    }

    public void forceEndDgpAndUpload()
    {
        // forceUpload runs first, then the same startUpload that uploadDgpFiles uses.
        monitorManager.forceUpload();
        monitorManager.startUpload();
    }

    public boolean isUploadUiDisabled()
    {
        return getPassiveSettings().getBoolean("disableUploadButtonAndText");
    }

    public boolean isSingleScanMode()
    {
        return getPassiveSettings().getBoolean("singleScanMode");
    }

    public boolean isSingleScanComplete()
    {
        return getPassiveSettings().getBoolean("singleScanComplete");
    }

    public boolean didSingleScanUploadFail()
    {
        return getPassiveSettings().getBoolean("singleScanUploadFailed");
    }

    public boolean isDeviceDeactivated()
    {
        return getPassiveSettings().getBoolean("deactivateDevice");
    }

    // Privacy mode

    public boolean isPrivacyModeEnabled()
    {
        // This boolean setting is separate from privacyModeEndTime, and none of the privacy
        // methods here write it.
        return getPassiveSettings().getBoolean("privacyModeEnabled");
    }

    public void startPrivacyMode(long durationMs)
    {
        SettingsEditor editor = getPassiveSettings().edit();
        // Example: at now = 1,000,000 ms with a duration of 60,000 ms, the end time stored is
        // 1,060,000.
        editor.putLong("privacyModeEndTime", System.currentTimeMillis() + durationMs);
        // Kept separately from the end time, so stopPrivacyMode leaves it and
        // getLastSetDurationForPrivacyMode still returns it.
        editor.putLong("lastSetPrivacyModeDuration", durationMs);
        editor.commit();
    }

    public void stopPrivacyMode()
    {
        SettingsEditor editor = getPassiveSettings().edit();
        // An end time of 0 lies in the past, so the remaining duration reads as 0 at once.
        editor.putLong("privacyModeEndTime", 0L);
        editor.commit();
    }

    /** In ms, 0 when privacy mode is off or has run out. */
    public long getRemainingDurationInPrivacyMode()
    {
        // Example: with the end time 45,000 ms ahead, the result is 45,000. After stopPrivacyMode
        // the difference is negative, and max turns it into 0.
        return Math.max(0, getPassiveSettings().getLong("privacyModeEndTime") - System.currentTimeMillis());
    }

    public long getLastSetDurationForPrivacyMode()
    {
        return getPassiveSettings().getLong("lastSetPrivacyModeDuration");
    }

    // Status and links

    public boolean isSurveysEnabled()
    {
        return getPassiveSettings().getBoolean("surveysEnabled");
    }

    public String getDisplayName()
    {
        return getPassiveSettings().getString("displayName");
    }

    public String getDashboardUrl()
    {
        return getPassiveSettings().getString("dashboardUrl");
    }

    public String getDashboardLabel()
    {
        return getPassiveSettings().getString("dashboardUrlLabel");
    }

    public String getFaqUrl()
    {
        return getPassiveSettings().getString("faqUrl");
    }

    // Help and support

    public boolean helpEnabled()
    {
        return getPassiveSettings().getBoolean("helpEnabled");
    }

    public String getSupportEmail()
    {
        return getPassiveSettings().getString("supportEmail");
    }

    public String getSupportPhoneNumber()
    {
        return getPassiveSettings().getString("supportPhoneNumber");
    }

    public boolean getSupportScreenEnabled()
    {
        return getPassiveSettings().getBoolean("supportScreenEnabled");
    }

    public String getSupportPasscode()
    {
        return getPassiveSettings().getString("supportPasscode");
    }

    public String getSupportData(String vpnTestResult)
    {
        return monitorManager.getSupportReport(vpnTestResult);
    }

    public int getPassiveSettingsRevision()
    {
        return getPassiveSettings().getInteger("revision");
    }

    public int getSurveySettingsRevision()
    {
        return environment.getSurveySettings().getInteger("revision");
    }

    public boolean isVpnTestAvailable()
    {
        String url = getPassiveSettings().getString("vpnTestUrl");
        // A null or empty test URL makes the test unavailable.
        return url != null && url.length() > 0;
    }

    public void startVpnTest()
    {
        monitorManager.checkVpnConnection();
    }

    // VPN

    /** Asks for the VPN permission again: clears the refusals and has the configuration applied anew. */
    public void startVPN()
    {
        SettingsEditor editor = getPassiveSettings().edit();
        // The count is cleared before the configuration is sent, so hasVPNPermissionBeenRejected
        // is false when the VPN manager asks for permission again.
        editor.putInteger("vpnPermissionRejectedCount", 0);
        editor.commit();
        VpnConfigurationManager.sendConfiguration(this, true);
    }

    /** True once the user has refused the VPN permission as often as vpnMaxPermissionRejectedCount allows. */
    public boolean hasVPNPermissionBeenRejected()
    {
        // Example: with a maximum of 3, counts 0 to 2 return false and 3 returns true. A maximum
        // of 0 makes any count from 0 up return true.
        return getPassiveSettings().getInteger("vpnPermissionRejectedCount")
                >= getPassiveSettings().getInteger("vpnMaxPermissionRejectedCount");
    }

    private AppSettings getPassiveSettings()
    {
        // Goes through the static environment, so it works only after onCreate has set it.
        return environment.getPassiveSettings();
    }
}
