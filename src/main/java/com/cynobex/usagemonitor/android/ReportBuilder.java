package com.cynobex.usagemonitor.android;

import com.quavatix.usagemonitor.android.UMApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportBuilder {
    /**
     * Builds the device metadata object. Optional fields are left out when null. A JSONException
     * is swallowed, and whatever was added so far is returned.
     */
    public static JSONObject buildReport(int settingsRevision, String clientId, String filename) {
        final JSONObject globalObject = new JSONObject();
        final DeviceEnvironment environment = UMApplication.getEnvironment();

        try {
            globalObject.put("filename", filename);

            if (environment.getPhoneNumber() != null) {
                globalObject.put("telNum", environment.getPhoneNumber());
            }

            if (environment.getOsName() != null) {
                globalObject.put("osName", environment.getOsName());
            }

            if (environment.getOsVersion() != null) {
                globalObject.put("osVersion", environment.getOsVersion());
            }

            if (environment.getPackageName() != null) {
                globalObject.put("brandId", environment.getPackageName());
            }

            if (environment.getManufacturer() != null) {
                globalObject.put("deviceManufacturer", environment.getManufacturer());
            }

            if (environment.getModel() != null) {
                globalObject.put("deviceModel", environment.getModel());
            }

            globalObject.put("settingsRevision", settingsRevision);

            if (environment.getAppVersion() != null) {
                globalObject.put("appVersion", environment.getAppVersion());
            }
            globalObject.put("isJailbroken", environment.isJailbroken());

            // org.json removes the key when the value is null, so a missing advertiser id or
            // client key leaves the field out.
            globalObject.put("advertiserId", environment.getAdvertiserId());

            globalObject.put("clientKey", clientId);

            // On first use this may generate and persist a device GUID.
            globalObject.put("deviceId", environment.getDeviceId());
            globalObject.put("deviceIdVersion", environment.getDeviceIdVersion());

        } catch (JSONException e) {
        }

        return globalObject;
    }


}
