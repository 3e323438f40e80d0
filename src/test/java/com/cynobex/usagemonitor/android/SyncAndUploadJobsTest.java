/*
 * Each test registers a panelist with register from ServerJobTestBase, which returns the client id
 * the server assigned, then changes what the server holds for that id with setSettings and starts
 * an app job such as uploadDgpFiles, startVpnTest or forceEndDgpAndUpload. The jobs finish off the
 * test thread, so results are polled with waitFor or awaitBroadcast rather than read right after
 * the call. The upload tests read back what the server received through getUploads, a JSON array
 * whose elements are JSON texts, and count the data files still held on the device with dataFiles.
 */
package com.cynobex.usagemonitor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cynobex.usagemonitor.android.settings.SettingsChange;
import com.cynobex.usagemonitor.android.settings.SettingsEditor;
import com.cynobex.usagemonitor.android.settings.SurveySettings;
import com.cynobex.usagemonitor.android.settings.SurveySettingsChangedEvent;
import com.cynobex.usagemonitor.android.settings.TimeCorrectionSettings;
import com.google.common.eventbus.Subscribe;
import com.quavatix.usagemonitor.android.UMApplication;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Settings sync, time sync, the VPN test and data upload, each from the app's call to the panel
 * server stand-in and back, after a registration.
 */
public class SyncAndUploadJobsTest extends ServerJobTestBase
{
    @Test
    public void syncsChangedPassiveAndSurveySettings() throws Exception
    {
        String clientId = register("panelist@panel.example", "secret1");
        SurveySettings surveySettings = UMApplication.getEnvironment().getSurveySettings();
        // The survey client id is only set once survey registration has finished; getString
        // returns null before that, and the survey-side setSettings below needs that id.
        waitFor("survey registration", () -> surveySettings.getString("surveyClientId") != null);
        // Synchronized because the subscribers may add keys on the thread that posts the events
        // while the test thread reads the set inside waitFor.
        Set<String> changedKeys = Collections.synchronizedSet(new HashSet<String>());
        // One anonymous subscriber collects the affected keys of both passive and survey change
        // events into the same set, so a single wait covers both syncs.
        EventHub.getInstance().register(new Object()
        {
            @Subscribe
            public void onPassive(SettingsChange event)
            {
                changedKeys.addAll(event.keysAffected);
            }

            @Subscribe
            public void onSurvey(SurveySettingsChangedEvent event)
            {
                changedKeys.addAll(event.keysAffected);
            }
        });
        // Passive and survey settings have separate client ids on the server, so each change is
        // keyed by its own id.
        server.setSettings(clientId, "displayName", "Pat Example");
        server.setSettings(surveySettings.getString("surveyClientId"), "surveyDisableSearch", "true");

        app.uploadDgpFiles();
        // A setting is stored before its change event is posted, so wait for the events.
        waitFor("settings-changed events",
                () -> changedKeys.contains("displayName") && changedKeys.contains("surveyDisableSearch"));

        // After both events, the new values must be visible through the app's getters, not only in
        // the stored settings.
        assertEquals("Pat Example", app.getDisplayName());
        assertTrue(SurveyManager.getInstance().disableSurveyAnswerSearch());
        assertEquals(2, app.getPassiveSettingsRevision());
        assertEquals(2, app.getSurveySettingsRevision());
    }

    @Test
    public void syncsTimeWithTheServerClock() throws Exception
    {
        register("panelist@panel.example", "secret1");
        // The drift is seeded with a full day, 86,400,000 ms, so the check below, under 60,000 ms,
        // can only pass once a sync has written a new drift.
        TimeCorrectionSettings timeSettings = new TimeCorrectionSettings(app);
        SettingsEditor editor = timeSettings.edit();
        editor.putLong("clockDrift", 86400000L);
        editor.commit();

        app.uploadDgpFiles();

        // Device and server share this machine's clock, so the drift found is small.
        waitFor("clock drift from the server", () -> Math.abs(timeSettings.getLong("clockDrift")) < 60000);
    }

    @Test
    public void vpnTestReadsTheServersAnswer() throws Exception
    {
        register("panelist@panel.example", "secret1");

        // The result comes back as a broadcast; only the start of its text is compared, so any
        // detail after it may vary.
        app.startVpnTest();

        assertTrue(awaitBroadcast("ACTION_VPN_TEST_SUCCEEDED").getStringExtra("EXTRA_VPN_TEST_RESULT")
                .startsWith("Device is not on a VPN or proxy"));
    }

    @Test
    public void uploadsDataFilesInBatches() throws Exception
    {
        String clientId = register("panelist@panel.example", "secret1");
        // Each upload test records accepted terms right after registering, before any data file is
        // ended.
        app.acceptedTerms();
        // One file per batch.
        server.setSettings(clientId, "dgpUploadFileSizeThreshold", "1");

        // Each forced end closes one data file; with one file per batch the two files make two
        // uploads, so the server's list reaches length 2 and the file store ends empty.
        app.forceEndDgpAndUpload();
        app.forceEndDgpAndUpload();
        waitFor("two files uploaded", () -> new JSONArray(server.getUploads(clientId)).length() == 2
                && dataFiles() == 0 && app.getLastUploadTime() > 0);

        // Index 1 is the second upload; its dgp object records why its file was ended, and the
        // forced end gives "forced".
        JSONObject dgp = new JSONObject(new JSONArray(server.getUploads(clientId)).getString(1)).getJSONObject("dgp");
        assertEquals("forced", dgp.getString("endReason"));
    }

    @Test
    public void singleScanUploadsOnceThenDropsFiles() throws Exception
    {
        String clientId = register("panelist@panel.example", "secret1");
        app.acceptedTerms();
        server.setSettings(clientId, "singleScanMode", "true");

        // The first forced end uploads and completes the single scan; the file from the second end
        // is removed without an upload, so the server still lists one.
        app.forceEndDgpAndUpload();
        waitFor("single scan complete", () -> app.isSingleScanComplete());
        app.forceEndDgpAndUpload();
        waitFor("file dropped", () -> dataFiles() == 0);

        assertEquals(1, new JSONArray(server.getUploads(clientId)).length());
    }

    @Test
    public void failedSingleScanUploadKeepsFiles() throws Exception
    {
        String clientId = register("panelist@panel.example", "secret1");
        app.acceptedTerms();
        // The upload URL names a handler the server does not have, so the upload fails: the file
        // stays, no upload time is recorded and the scan is not marked complete.
        server.setSettings(clientId, "singleScanMode", "true", "urlDgpUpload", "https://{server}NoSuchHandler.ashx");

        app.forceEndDgpAndUpload();
        waitFor("single scan failure", () -> app.didSingleScanUploadFail());

        assertEquals(1, dataFiles());
        assertEquals(0, app.getLastUploadTime());
        assertFalse(app.isSingleScanComplete());
    }

    @Test
    public void deactivatedDeviceKeepsFiles() throws Exception
    {
        String clientId = register("panelist@panel.example", "secret1");
        app.acceptedTerms();
        // Once the app holds the deactivation flag, its data file must neither be uploaded nor
        // removed, so the server's list stays "[]".
        server.setSettings(clientId, "deactivateDevice", "true");

        app.forceEndDgpAndUpload();
        waitFor("deactivation", () -> app.isDeviceDeactivated());
        // Upload runs are queued on one worker: once a later run has synced its settings, the
        // run above has finished its upload step.
        server.setSettings(clientId, "displayName", "After");
        app.uploadDgpFiles();
        waitFor("the later run", () -> "After".equals(app.getDisplayName()));

        assertEquals(1, dataFiles());
        assertEquals("[]", server.getUploads(clientId));
    }

    private int dataFiles()
    {
        // Number of files in the environment's file store, read as the data files not yet uploaded
        // or dropped.
        return UMApplication.getEnvironment().getFileStore().listFiles().size();
    }
}
