package com.cynobex.usagemonitor.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cynobex.usagemonitor.android.settings.AppSettings;
import com.cynobex.usagemonitor.android.settings.SettingsEditor;
import com.cynobex.usagemonitor.android.settings.SurveySettings;
import com.cynobex.usagemonitor.android.util.PermissionUtils;
import com.quavatix.usagemonitor.android.UMApplication;

import java.io.File;
import java.util.UUID;

/**
 * Gives access to the app context, the passive and survey settings, two DGP file stores, and
 * device and telephony details.
 */
public class DeviceEnvironment {

    private final AppSettings passiveSettings;
    private final DgpFileStore fileStore;
    private final SurveySettings surveySettings;

    public AppSettings getPassiveSettings() {
        return passiveSettings;
    }

    private final DgpFileStore surveyFileStore;
    private final Context context;

    public DgpFileStore getFileStore() {
        return fileStore;
    }

    public SurveySettings getSurveySettings() { return surveySettings; }

    public DgpFileStore getSurveyFileStore() {
        return surveyFileStore;
    }

    public DeviceEnvironment(Context context, AppSettings passiveSettings, SurveySettings surveySettings) {
        this.context = context;
        this.passiveSettings = passiveSettings;
        this.surveySettings = surveySettings;
        // Main DGP files live in the app files directory. Survey DGP files live in a separate
        // private "surveyDgps" directory.
        this.fileStore = new DgpFileStore(context.getFilesDir());
        this.surveyFileStore = new DgpFileStore(context.getDir("surveyDgps", Context.MODE_PRIVATE));
    }

    public boolean isRoaming() {
        TelephonyManager telMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telMan.isNetworkRoaming();
    }

    public void logError(String msg) {
        Log.e("UsageMonitor", msg);
    }

    public void logWarning(String msg) {
        Log.w("UsageMonitor", msg);
    }

    public void logDebug(String msg) {
        Log.d("UsageMonitor", msg);
    }

    /**
     * Returns null without READ_PHONE_STATE permission or when the telephony service reports no
     * number.
     */
    public String getPhoneNumber() {
        String telNum = null;

        if (PermissionUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager telMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            telNum = telMan.getLine1Number();
        }

        return telNum;
    }

    /**
     * 1 once a generated GUID has been stored, otherwise 0.
     */
    public int getDeviceIdVersion() {
        return passiveSettings.getString("deviceIdGuid").length() > 0 ? 1 : 0;
    }

    /**
     * Uses the telephony device id when permitted, otherwise ANDROID_ID. An id made only of '*'
     * and '0' characters is replaced by a stored GUID, which is generated and persisted on first
     * use.
     */
    public String getDeviceId() {
        String deviceId = null;

        if (PermissionUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager telMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telMan.getDeviceId();
        }

        if (deviceId == null) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        // The stripped copy is only tested. A non-placeholder id is returned unchanged. Example:
        // "000000000000000" strips to "" and triggers the GUID path.
        String deviceIdCopy = deviceId.replaceAll("\\*", "").replaceAll("0", "");

        if (deviceIdCopy.length() == 0) {
            deviceId = passiveSettings.getString("deviceIdGuid");
            if (deviceId.length() == 0) {
                // A random UUID without dashes: 32 hex characters.
                deviceId = UUID.randomUUID().toString().replaceAll("-", "");
                SettingsEditor editor = passiveSettings.edit();
                editor.putString("deviceIdGuid", deviceId);
                editor.commit();
            }
        }

        return deviceId;
    }

    public String getOsName() {
        return "Android";
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Splits the operator code into MCC (first three characters) and MNC (the rest). Example:
     * "310260" gives {"310", "260"}. Codes of three characters or fewer give {null, null}.
     */
    private String[] _getMccMnc(boolean fromSim) {
        String mccmnc[] = new String[] { null, null };

        TelephonyManager telMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String mccMncRaw = null;

        if (fromSim) {
            mccMncRaw = telMan.getSimOperator();
        } else {
            mccMncRaw = telMan.getNetworkOperator();
        }

        if (mccMncRaw != null) {
            if (mccMncRaw.length() > 3) {
                mccmnc[0] = mccMncRaw.substring(0, 3);
                mccmnc[1] = mccMncRaw.substring(3);
            }
        }

        return mccmnc;
    }

    public String[] getNetworkMccMnc() { return _getMccMnc(false); }
    public String[] getSimMccMnc() { return _getMccMnc(true); }

    /**
     * The SIM name is read only when the SIM is ready. Otherwise the network operator name is
     * used, except on CDMA. Blank names become null.
     */
    private String _getCarrierName(boolean fromSim) {
        String carrierName = null;
        TelephonyManager telMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (fromSim && telMan.getSimState() == TelephonyManager.SIM_STATE_READY) {
            carrierName = telMan.getSimOperatorName();
        } else if (telMan.getNetworkType() != TelephonyManager.NETWORK_TYPE_CDMA) {
            carrierName = telMan.getNetworkOperatorName();
        }

        if (carrierName != null) {
            if (carrierName.trim().length() == 0) {
                carrierName = null;
            }
        }

        return carrierName;
    }

    public String getSimCarrierName() { return _getCarrierName(true); }

    public Context getAppContext() {
        return context;
    }

    /**
     * Returns "unknown" when the package lookup fails.
     */
    public String getAppVersion() {
        String versionName = "unknown";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return versionName;
    }

    public String getAdvertiserId() {
        return passiveSettings.getString("advertiserId");
    }

    /**
     * On the main thread this re-runs itself on a new thread and returns at once, so the stored id
     * updates later. A null id removes the stored key.
     */
    public void fetchAdvertiserId() {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            String id = null;
            UMApplication app = (UMApplication) UMApplication.getEnvironment().getAppContext().getApplicationContext();
            id = app.getAdvertiserId();
            SettingsEditor edit = passiveSettings.edit();
            if (id != null) {
                edit.putString("advertiserId", id);
            } else {
                edit.remove("advertiserId");
            }
            edit.commit();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    fetchAdvertiserId();
                }
            }).start();
        }
    }

    /**
     * Reports rooted when the build carries test-keys tags or Superuser.apk exists. A Throwable
     * from the file check counts as not rooted.
     */
    public boolean isJailbroken() {
        boolean rooted = false;
        String tags = Build.TAGS;

        // Test 1
        if (tags != null && tags.contains("test-keys")) {
            rooted = true;
        }

        // Test 2
        if (!rooted) {
            File file = null;
            try {
                file = new File("/system/app/Superuser.apk");
                if (file.exists()) {
                    rooted = true;
                }
            } catch (Throwable ignored) {
            }
        }

        return rooted;
    }
}
