package com.quavatix;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.provider.Settings;

import com.cynobex.usagemonitor.android.ReportBuilder;
import com.cynobex.usagemonitor.android.settings.AppSettings;
import com.quavatix.usagemonitor.android.UMApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdTest {

    /**
     * At start-up the app fetches the advertising id (kept for the install) on a thread of its
     * own and stores it; it goes into every report.
     */
    @Test
    public void advertisingIdReachesSettingsAndReport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5");
        String id = S3Uploader.getAdvertisingId(app);
        AppSettings settings = UMApplication.getEnvironment().getPassiveSettings();
        for (int i = 0; i < 250 && !id.equals(settings.getString("advertiserId")); i++) {
            Thread.sleep(20);
        }

        assertEquals(id, settings.getString("advertiserId"));
        assertEquals(id, ReportBuilder.buildReport(0, "C1", "f1").getString("advertiserId"));
    }
}
