package com.cynobex.usagemonitor.android.settings;

import android.content.Context;

import com.cynobex.usagemonitor.android.EventHub;
import com.quavatix.usagemonitor.android.UMApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Settings object provides access to the persistent settings
 * for the phone
 */
public class AppSettings extends BaseSettings {
  
  /**
   * Create a settings object connected to the persistent store
   * 
   * @param context for the app
   */
  public AppSettings(Context context) {
    // Old settings are copied in before the EULA migration and the defaults. This way the IfAbsent
    // defaults never overwrite migrated values.
    super(PersistentStore.getInstance(context, "UMSettings"));
    migrateSettings(store, context);
    migrateEula(store);
    // -1 means the key is absent. The server type is seeded once and must be stored before
    // loadDefaults, which builds the default URLs from it.
    if (getInteger("serverType").intValue() == -1) {
      PersistentStoreEditor editor = new PersistentStoreEditor(store);
      editor.putInteger("serverType", getDefaultServerType(context));
      editor.commit();
    }
    loadDefaults(false);
  }

  /*
   * Load application defaults expected to be required
   */
  @Override
  protected void loadDefaults(boolean reset) {
    // These are read before the editor is cleared, so a reset writes back the server type, server
    // URL and device GUID.
    PersistentStoreEditor editor = new PersistentStoreEditor(store);
    String serverUrl = getString("serverUrl");
    int serverType = getInteger("serverType");
    String deviceIdGUID = getString("deviceIdGuid");    
    if (reset) {
      editor.clear();
      editor.putIntegerIfAbsent("serverType", serverType);
      if (serverUrl != null) editor.putStringIfAbsent("serverUrl", serverUrl); 
    }
    // The GUID key is always written, even when no GUID exists yet.
    if (deviceIdGUID == null) deviceIdGUID = "";
    editor.putStringIfAbsent("deviceIdGuid", deviceIdGUID);
    
    // If serverUrl is set, default to that for server urls
    String defaultHttpsServer = serverUrl != null ? "https://" + serverUrl : getBaseUrl(serverType, false);
    // The time sync URL is built with http even when a server URL is set.
    String defaultHttpServer = serverUrl != null ? "http://" + serverUrl : getBaseUrl(serverType, true);
    
    // Every entry uses IfAbsent, so values already stored win and these only fill missing keys.
    editor.putIntegerIfAbsent("revision", 0);
    editor.putBooleanIfAbsent("enableMonitor_advertising", true);
    editor.putBooleanIfAbsent("enableMonitor_app", true);
    editor.putBooleanIfAbsent("enableMonitor_calendar", true);
    editor.putBooleanIfAbsent("enableMonitor_calls", true);
    editor.putBooleanIfAbsent("enableMonitor_download", true);
    editor.putBooleanIfAbsent("enableMonitor_messaging", true);
    editor.putBooleanIfAbsent("enableMonitor_network", true);
    editor.putBooleanIfAbsent("enableMonitor_power", true);
    editor.putBooleanIfAbsent("enableMonitor_web", true);
    editor.putBooleanIfAbsent("enableMonitor_display", true);
    editor.putBooleanIfAbsent("enableMonitor_memory", true);
    editor.putBooleanIfAbsent("enableMonitor_location", false);
    editor.putBooleanIfAbsent("enableMonitor_cpu", false);
    editor.putBooleanIfAbsent("enableMonitor_smartMirror", false);
    editor.putBooleanIfAbsent("debugGeneral", false);
    editor.putBooleanIfAbsent("debugMonitor_messaging", false);
    editor.putIntegerIfAbsent("dgpInterval", 1200);
    editor.putIntegerIfAbsent("dgpUploadIntervalNonroaming", 3600);
    editor.putIntegerIfAbsent("dgpUploadIntervalRoaming", 3600);
    editor.putIntegerIfAbsent("getSettingsMinInterval", 0);
    editor.putIntegerIfAbsent("jitterThreshold", 2000);
    editor.putStringIfAbsent("timeSyncUrl", defaultHttpServer + "Time/Get");
    editor.putStringIfAbsent("urlRegistration", defaultHttpsServer + "RegisterClient.ashx");
    editor.putStringIfAbsent("urlGetSettings", defaultHttpsServer + "GetSettings.ashx");
    editor.putStringIfAbsent("urlDgpUpload", defaultHttpsServer + "DgpHandler.ashx");
    editor.putStringIfAbsent("vpnTestUrl", "http://vpn-manager.example/vpnManager/api/isDeviceOnVpnOrProxy.php");
    editor.putStringIfAbsent("setSSLInterceptModeUrl", "https://vpn-manager.example/vpnManager/api/setSslInterceptMode.php");
    editor.putStringIfAbsent("rootCertificateName", "vpn-manager.example,OU=CA,O=ExampleOrg,L=Sampletown,ST=Sampleshire,C=UK");
    editor.putBooleanIfAbsent("locationUseFineAccuracy", false);
    editor.putIntegerIfAbsent("locationPollInterval", 30);
    editor.putIntegerIfAbsent("lastUploadTime", 0);
    editor.putBooleanIfAbsent("disableUploadButtonAndText", false);
    editor.putBooleanIfAbsent("singleScanMode", false);
    editor.putBooleanIfAbsent("singleScanComplete", false);
    editor.putBooleanIfAbsent("singleScanUploadFailed", false);
    editor.putIntegerIfAbsent("dgpUploadFileSizeThreshold", 50 * 1024);
    editor.putBooleanIfAbsent("androidUseSmsReceiver", false);
    editor.putIntegerIfAbsent("powerRequiredBatteryLevelChange", 5);
    editor.putIntegerIfAbsent("networkRequiredSignalStrengthChange", 5);
    editor.putIntegerIfAbsent("networkRequiredTimeSinceSignalStrengthChange", 5 * 60);
    editor.putIntegerIfAbsent("vpnCheckInterval", 10 * 60);// check every 10 minutes
    editor.putIntegerIfAbsent("vpnRetryUnusableConnectionInterval", 30 * 60);// if a connection was unusable, retry in 30 minutes
    editor.putBooleanIfAbsent("vpnPowerManagerEnabled", false);  
    editor.putBooleanIfAbsent("androidUseNotifcationForVpnPermission", false);  
    editor.putIntegerIfAbsent("vpnPermissionRejectedCount", 0);
    editor.putIntegerIfAbsent("vpnMaxPermissionRejectedCount", 3);
    editor.putBooleanIfAbsent("eulaVersionAccepted", false);
    editor.putStringIfAbsent("supportEmail", "support@company.example");
    editor.putStringIfAbsent("supportPasscode", "SUPPORT_PASSCODE");
    editor.putBooleanIfAbsent("supportScreenEnabled", true);
    editor.putBooleanIfAbsent("helpEnabled", true);
    editor.putBooleanIfAbsent("privacyModeEnabled", false);
    editor.putIntegerIfAbsent("privacyModeEndTime", 0);
    editor.putIntegerIfAbsent("lastSetPrivacyModeDuration", 0);
    editor.putIntegerIfAbsent("cpuPollInterval", 2);
    editor.putIntegerIfAbsent("appMonitorAppPollInterval", 10);
    editor.putIntegerIfAbsent("appMonitorRunningAppPollInterval",10);
    editor.putStringIfAbsent("smartMirrorMonitorThumbnailS3BucketName", "smartmirror");
    editor.putStringIfAbsent("smartMirrorMonitorThumbnailS3KeyPrefix", "thumbs/[clientkey]/");
    editor.putStringIfAbsent("dashboardUrlLabel", "");
    // Nothing is written until commit, so all defaults land together.
    editor.commit();
  }

  /**
   * Updates server URL. Necessary to update value stored under serverUrl, 
   * as well as the server actually used. Useful if the original url
   * has become deprecated.
   * 
   * @param baseURL the base url for the server, without the scheme
   */
  public void setServerUrl(String baseURL) {
    // baseURL must have no scheme and needs a trailing '/', since paths are appended directly.
    // Unlike loadDefaults, these writes replace existing values.
    String https = "https://" + baseURL;
    String http = "http://" + baseURL;
    PersistentStoreEditor editor = new PersistentStoreEditor(store);
    editor.putString("timeSyncUrl", http + "Time/Get");
    editor.putString("serverUrl", baseURL);
    editor.putString("urlRegistration", https + "RegisterClient.ashx");
    editor.putString("urlGetSettings", https + "GetSettings.ashx");
    editor.putString("urlDgpUpload", https + "DgpHandler.ashx");
    editor.commit();
  }

  /*
   * Post details of settings change
   */
  @Override
  protected void onKeysChanged(Set<String> keys) {
    // Listeners receive an immutable copy of the changed keys through the event hub.
    EventHub.getInstance().post(new SettingsChange(this, keys));
  }

  /*
   * Get revision number
   */
  @Override
  protected int getRevision() {
    return getInteger("revision");
  }

  /*
   * Get URL for making settings change requests
   */
  @Override
  protected String getSettingsUrl() {
    return getString("urlGetSettings");
  }

  /*
   * Get the client id, or the environment's one if it has not been saved
   */
  @Override
  protected String getClientId() {
    String clientId = getString("clientId");
    // The fallback is not stored, so hasUserAccount still sees no clientId.
    return clientId == null ? UMApplication.getEnvironment().getDeviceId() : clientId;
  }

  /*
   * User settings migration
   * User settings that were previously persisted but no longer are should be migrated
   */
  private void migrateEula(PersistentStore store) {
    // Detect if this is a migration from the old EulaVersion Integer to the new Eula boolean
    int oldEulaValue = store.getInteger("eulaVersionAccepted");
    // 0 maps to false and any positive version maps to true.
    if (oldEulaValue >= 0) {
      //because of no concept of null then -1 indicates value is absent
      boolean oldEulaValueBoolean = oldEulaValue > 0;
      PersistentStoreEditor editor = new PersistentStoreEditor(this.store);
      editor.putBoolean("eulaVersionAccepted", oldEulaValueBoolean);
      editor.commit();
    }
  }

  /*
   * User settings migration
   * User settings that were previously persisted but no longer are should be
   * migrated
   */
  private void migrateSettings(PersistentStore store, Context context) {
    // The marker makes this a one-time copy. A missing marker must read as false for the first run
    // to migrate.
    boolean needsMigration = !getBoolean("upgradedFromPersistentSettings");
    if (needsMigration) {
      PersistentSettingsReader reader = new PersistentSettingsReader();
      reader.load(context);
      HashMap<String, String> oldSettings = reader.snapshot();

      PersistentStoreEditor editor = new PersistentStoreEditor(this.store);
      // Every old value is written as a string and replaces any existing key of the same name.
      for (String key : oldSettings.keySet()) {
        String value = oldSettings.get(key);
        editor.putString(key, value);
      }
      // Written in the same commit as the copied values.
      editor.putBoolean("upgradedFromPersistentSettings", true);
      editor.commit();
    }
  }

  /**
   * Check whether the user has an account associated with this device by
   * checking for the existence of a user email address or client id
   * 
   * @return has an account
   */
  public boolean hasUserAccount() {
    return getString("clientId") != null
        || getString("userEmailAddress") != null;
  }

  /**
   * Returns the names after "enableMonitor_<id>." for keys stored as false. For example, id "web"
   * with "enableMonitor_web.foo" false yields "foo". The result is empty when there are none, and
   * its order follows the store's key set.
   */
  public String[] getDisabledFilters(String id) {
    // The trailing dot keeps "enableMonitor_web" itself and keys like "enableMonitor_webx.a" out
    // of the match.
    String prefix = "enableMonitor_" + id +".";
    ArrayList<String> list = new ArrayList<String>();
    int len = prefix.length();
    Set<String> keys = store.getKeys();
    for (String key : keys) {
      if (key.startsWith(prefix)) {
        boolean value = store.getBoolean(key);
        if (!value) {
          list.add(key.substring(len));
        }
      }
    }
    String[] result = new String[list.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = list.get(i);
    }
    return result;
  }
}
