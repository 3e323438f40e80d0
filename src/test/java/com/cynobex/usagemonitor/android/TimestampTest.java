/*
 * Checks that a Timestamp from the TimeCorrectionManager singleton survives a trip through its
 * JSON text: fromJson on the stored string must give an object whose JSON and virtual time equal
 * the original's.
 */
package com.cynobex.usagemonitor.android;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimestampTest {

    /**
     * Survey instances keep their question display times in this form between app runs.
     */
    @Test
    public void toJsonRoundTripsThroughFromJson() throws Exception {
        Timestamp timestamp = TimeCorrectionManager.getInstance().createRealtimeTimestamp(202);
        String stored = timestamp.toJson().toString();

        Timestamp restored = Timestamp.fromJson(new JSONObject(stored));

        assertEquals(stored, restored.toJson().toString());
        assertEquals(timestamp.getVirtualTime(), restored.getVirtualTime());
    }
}
