package com.quavatix.usagemonitor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.cynobex.usagemonitor.android.DgpFile;
import com.cynobex.usagemonitor.android.ErrorLog;
import com.cynobex.usagemonitor.android.Host;
import com.cynobex.usagemonitor.android.settings.AppSettings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The jobs the core offers through UMApplication, with the app started as Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest
{
    private UMApplication app;

    @Before
    public void start()
    {
        app = (UMApplication) RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void forceEndWritesDataFileWithDrainedErrors() throws Exception
    {
        app.acceptedTerms();
        Host.deliverStartedServices();
        int before = UMApplication.getEnvironment().getFileStore().count();
        ErrorLog.getInstance().log("disk full", new IllegalStateException("no space"));

        app.forceEndDgpAndUpload();

        List<DgpFile> files = UMApplication.getEnvironment().getFileStore().listFiles();
        assertEquals(before + 1, files.size());
        JSONObject data = new JSONObject(Host.readDataFile(files.get(files.size() - 1)));
        JSONObject dgp = data.getJSONObject("dgp");
        assertEquals("forced", dgp.getString("endReason"));
        assertEquals("registration", dgp.getString("startReason"));
        assertEquals("disk full", dgp.getJSONArray("errors").getJSONObject(0).getString("message"));
        assertEquals("5c1d2e3f4a5b6c7d", data.getJSONObject("global").getString("deviceId"));
        assertEquals(0, ErrorLog.getInstance().drainErrors().length());
    }

    /** After a restart, a settings file cut short on disk loads as empty: reads go on and give the defaults. */
    @Test
    public void cutShortSettingsFileGivesDefaultsAfterARestart() throws Exception
    {
        Host.prepareProcess();
        Files.write(new File(app.getFilesDir(), "umsettings").toPath(), "{\"str_dgpInterval\":\"9".getBytes());

        Future<Integer> interval = Executors.newSingleThreadExecutor().submit(() -> new AppSettings(app).getInteger("dgpInterval"));
        assertEquals(1200, interval.get(10, TimeUnit.SECONDS).intValue());
    }

    @Test
    public void dataFileRollsOverEveryDgpInterval()
    {
        app.acceptedTerms();
        Host.deliverStartedServices();
        int before = UMApplication.getEnvironment().getFileStore().count();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1199));
        assertEquals(before, UMApplication.getEnvironment().getFileStore().count());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(before + 1, UMApplication.getEnvironment().getFileStore().count());
    }

    @Test
    public void nothingIsWrittenBeforeTheTermsAreAgreed()
    {
        app.forceEndDgpAndUpload();

        assertEquals(0, UMApplication.getEnvironment().getFileStore().count());
    }

    @Test
    public void privacyModeStartsCountsDownAndStops()
    {
        final List<String> updates = new ArrayList<String>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                updates.add(intent.getAction());
            }
        }, new IntentFilter("ACTION_UPDATE_STATE"));

        app.startPrivacyMode(30 * 60000L);
        shadowOf(Looper.getMainLooper()).idle();
        long remaining = app.getRemainingDurationInPrivacyMode();
        assertTrue(remaining > 29 * 60000L && remaining <= 30 * 60000L);
        assertEquals(30 * 60000L, app.getLastSetDurationForPrivacyMode());
        assertEquals(1, updates.size());

        app.stopPrivacyMode();
        assertEquals(0, app.getRemainingDurationInPrivacyMode());
        assertEquals(30 * 60000L, app.getLastSetDurationForPrivacyMode());
    }

    @Test
    public void restartInPrivacyModeStaysPausedUntilTheUserStopsIt() throws Exception
    {
        app.acceptedTerms();
        Host.deliverStartedServices();
        app.startPrivacyMode(30 * 60000L);
        shadowOf(Looper.getMainLooper()).idle();
        int paused = UMApplication.getEnvironment().getFileStore().count();

        app.acceptedTerms();
        Host.idle();
        app.forceEndDgpAndUpload();
        assertEquals(paused, UMApplication.getEnvironment().getFileStore().count());

        app.stopPrivacyMode();
        shadowOf(Looper.getMainLooper()).idle();
        app.forceEndDgpAndUpload();
        List<DgpFile> files = UMApplication.getEnvironment().getFileStore().listFiles();
        assertEquals(paused + 1, files.size());
        JSONObject dgp = new JSONObject(Host.readDataFile(files.get(files.size() - 1))).getJSONObject("dgp");
        assertEquals("privacyModeEnded", dgp.getString("startReason"));
    }

    @Test
    public void supportReportHoldsDeviceIdsAndSortedSettings()
    {
        String report = app.getSupportData("on VPN");

        assertTrue(report.contains("Device ID: 5c1d2e3f4a5b6c7d\n"));
        assertTrue(report.contains("VPN test result: on VPN\n"));
        assertTrue(report.indexOf("dgpInterval = 1200") < report.indexOf("helpEnabled = true"));
        assertTrue(report.contains("Survey Settings:\ndefaultSurveyLocale = en\n"));
    }
}
