package com.cynobex.usagemonitor.android;

import android.os.SystemClock;

import com.cynobex.usagemonitor.android.network.ResponseResult;
import com.cynobex.usagemonitor.android.network.ResultRequest;
import com.cynobex.usagemonitor.android.settings.SettingsEditor;
import com.cynobex.usagemonitor.android.settings.TimeCorrectionSettings;
import com.quavatix.usagemonitor.android.UMApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes the app's timestamps. Device time is the stored boot time plus the time since boot, so a
 * clock change after boot does not move it. The clock drift (server time minus device time) comes
 * from syncTime. All three values live in TimeCorrectionSettings: bootDateTime, clockDrift and
 * globalEventCounter (the last counter value given out).
 */
public class TimeCorrectionManager {

    private static TimeCorrectionManager instance;

    private final TimeCorrectionSettings settings;

    private TimeCorrectionManager(TimeCorrectionSettings settings) {
        this.settings = settings;
    }

    /**
     * Called once by the application, after its TimeCorrectionSettings exist. Until then
     * getInstance returns null and isInitialized false.
     */
    public static synchronized void initialise(TimeCorrectionSettings settings) {
        instance = new TimeCorrectionManager(settings);
    }

    public static synchronized TimeCorrectionManager getInstance() {
        return instance;
    }

    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    /**
     * Stores the wall-clock time of the last boot: the current time minus the time since boot.
     */
    public synchronized void updateBootTime() {
        long bootDateTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        SettingsEditor editor = settings.edit();
        editor.putLong("bootDateTime", bootDateTime);
        editor.commit();
    }

    /**
     * A timestamp of the current device time with the current clock drift and the next counter
     * value.
     */
    public synchronized TimestampNet4 createRealtimeTimestamp(int code) {
        return new TimestampNet4(code, nextCounter(), getDeviceTime(), settings.getLong("clockDrift"));
    }

    /**
     * A copy of the source's device time under a new code and the next counter value. With
     * applyCurrentDrift the clock drift known now replaces the one recorded with the source.
     */
    public synchronized Timestamp cloneTimestamp(Timestamp source, int code, boolean applyCurrentDrift) {
        long clockDrift = applyCurrentDrift ? settings.getLong("clockDrift") : source.clockDrift;
        return new TimestampNet4(code, nextCounter(), source.deviceTime, clockDrift);
    }

    /**
     * Blocking. Asks the timeSyncUrl server for its time ({"utc": epoch milliseconds}) and stores
     * the clock drift, taking the answer to belong to the middle of the round trip. Returns false,
     * keeping the old drift, when the request or its body fails.
     */
    public boolean syncTime() {
        String url = UMApplication.getEnvironment().getPassiveSettings().getString("timeSyncUrl");
        long sent = getDeviceTime();
        ResponseResult response = new ResultRequest(url).run();
        long received = getDeviceTime();

        boolean success = false;
        if (response.isSuccess()) {
            try {
                long serverTime = new JSONObject(response.getBody()).getLong("utc");
                long clockDrift = serverTime - (sent + received) / 2;
                SettingsEditor editor = settings.edit();
                editor.putLong("clockDrift", clockDrift);
                editor.commit();
                success = true;
            } catch (JSONException e) {
                UMApplication.getEnvironment().logError("TimeCorrectionManager invalid time response: " + e.getMessage());
            }
        }
        return success;
    }

    private long getDeviceTime() {
        return settings.getLong("bootDateTime") + SystemClock.elapsedRealtime();
    }

    private long nextCounter() {
        long counter = settings.getLong("globalEventCounter") + 1;
        SettingsEditor editor = settings.edit();
        editor.putLong("globalEventCounter", counter);
        editor.commit();
        return counter;
    }
}
