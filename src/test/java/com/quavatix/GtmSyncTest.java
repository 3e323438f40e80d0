package com.quavatix;

import static org.junit.Assert.assertEquals;

import com.cynobex.usagemonitor.android.settings.SettingsEditor;
import com.google.android.gms.d.eo;
import com.google.android.gms.d.et;
import com.quavatix.usagemonitor.android.UMApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

        eo dataLayer = et.a(RuntimeEnvironment.getApplication()).a();
        assertEquals("P-1001", dataLayer.get("monitor_id"));
        assertEquals(eo.a(new Object[]{"screenName", "MainActivity"}), dataLayer.get("openScreen"));
    }
}
