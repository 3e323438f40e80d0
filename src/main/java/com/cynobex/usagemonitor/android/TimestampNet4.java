package com.cynobex.usagemonitor.android;

import com.cynobex.usagemonitor.android.util.TimestampFormatter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The timestamp in the upload form read by the server's handlers:
 * "key":{"time":"2016-03-01T14:05:09.120+0000","clockDrift":-1500,"code":202,"counter":17}
 * where "time" is the corrected (virtual) time.
 */
public class TimestampNet4 extends Timestamp {

    TimestampNet4(int code, long counter, long deviceTime, long clockDrift) {
        super(code, counter, deviceTime, clockDrift);
    }

    @Override
    public void writeTo(JSONObject target, String key) throws JSONException {
        JSONObject value = new JSONObject();
        value.put("time", TimestampFormatter.formatTimestamp(getVirtualTime()));
        value.put("clockDrift", clockDrift);
        value.put("code", code);
        value.put("counter", counter);
        target.put(key, value);
    }
}
