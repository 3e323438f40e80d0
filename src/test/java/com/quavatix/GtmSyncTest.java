package com.quavatix;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import com.cynobex.usagemonitor.android.settings.SettingsEditor;
import com.quavatix.usagemonitor.android.UMApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GtmSyncTest {

    /**
     * Tag Manager sync is enabled in bools.xml: once registration stores the client id, the app
     * pushes it to the data layer as the panelist id, then the screen entry.
     */
    @Test
    public void registrationPushesPanelistId() {
        SettingsEditor editor = UMApplication.getEnvironment().getPassiveSettings().edit();
        editor.putString("clientId", "P-1001");
        editor.commit();

        List<String> pushes = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleTagManager")) {
            if (item.type == Log.VERBOSE && item.msg.startsWith("DataLayer push: ")) {
                pushes.add(item.msg.substring("DataLayer push: ".length()));
            }
        }
        assertEquals("[monitor_id=P-1001, openScreen={screenName=MainActivity}]", pushes.toString());
    }
}
