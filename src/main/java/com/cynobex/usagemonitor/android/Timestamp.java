package com.cynobex.usagemonitor.android;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A moment recorded by the TimeCorrectionManager: the device time taken from the boot time plus
 * the time since boot, the clock drift known then, the code of the event that asked for it and
 * the global event counter value it was given.
 *
 * Local form (toJson / fromJson):
 * {"code":202,"counter":17,"deviceTime":1456840800000,"clockDrift":-1500}
 */
public abstract class Timestamp {

    protected final int code;
    protected final long counter;
    protected final long deviceTime;
    protected final long clockDrift;

    protected Timestamp(int code, long counter, long deviceTime, long clockDrift) {
        this.code = code;
        this.counter = counter;
        this.deviceTime = deviceTime;
        this.clockDrift = clockDrift;
    }

    /**
     * Reads the form written by toJson. A missing key throws JSONException.
     */
    public static Timestamp fromJson(JSONObject json) throws JSONException {
        return new TimestampNet4(json.getInt("code"),
                json.getLong("counter"),
                json.getLong("deviceTime"),
                json.getLong("clockDrift"));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("counter", counter);
        json.put("deviceTime", deviceTime);
        json.put("clockDrift", clockDrift);
        return json;
    }

    /**
     * The corrected time: device time plus the clock drift recorded with it.
     */
    public Date getVirtualTime() {
        return new Date(deviceTime + clockDrift);
    }

    /**
     * Puts this timestamp into an upload payload under the given key.
     */
    public abstract void writeTo(JSONObject target, String key) throws JSONException;
}
