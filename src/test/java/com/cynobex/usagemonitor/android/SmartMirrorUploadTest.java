/*
 * Tests upload of smart mirror thumbnails from the app's private folder to S3. Before each test,
 * setup enables the monitor, stores a client id and S3 keys in the passive settings, and writes
 * one thumbnail. One test runs an S3 server process on port 443, calls MonitorManager.uploadFiles,
 * and expects the file copied under the client's key prefix and deleted locally. The other test
 * uploads with nothing listening and expects the file to stay.
 */
package com.cynobex.usagemonitor.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.cynobex.usagemonitor.android.settings.SettingsEditor;
import com.quavatix.usagemonitor.android.UMApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The S3 client keeps its real endpoint; the test JVM's hosts file (pom.xml argLine) leads it to
 * the S3 stand-in on 443.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartMirrorUploadTest {

    /**
     * Four known bytes, compared with what the S3 server stored.
     */
    private static final byte[] THUMBNAIL = { 1, 2, 3, 4 };

    private Application app;
    private File thumbnail;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SettingsEditor editor = UMApplication.getEnvironment().getPassiveSettings().edit();
        // The client id becomes part of the object key, thumbs/C42/t1.jpg.
        editor.putString("clientId", "C42");
        editor.putBoolean("enableMonitor_smartMirror", true);
        editor.putString("smartMirrorMonitorThumbnailS3AccessKey", "AKIDSTANDIN");
        editor.putString("smartMirrorMonitorThumbnailS3SecretKey", "standin-secret");
        editor.commit();
        // The upload reads this private folder, as the deletion checked below shows.
        thumbnail = new File(app.getDir("smartMirrorThumbnails", Context.MODE_PRIVATE), "t1.jpg");
        Files.write(thumbnail.toPath(), THUMBNAIL);
    }

    @Test
    public void engineUploadSendsThumbnailsToS3AndDeletesThem() throws Exception {
        // The S3 server keeps each object here at the path bucket/key.
        Path state = Files.createTempDirectory("s3");
        Process s3 = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("stub.server.classes"), "s3server.S3Server", state.toString(),
                System.getProperty("stub.tls.keystore"), "443").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try {
            // readLine blocks until the server prints READY, so the upload cannot start before the
            // port is open.
            assertEquals("READY https=443", new BufferedReader(new InputStreamReader(s3.getInputStream())).readLine());
            new MonitorManager(app).uploadFiles();
            // The upload finishes on another thread, so this polls for the deletion up to 500
            // times 20 ms, about 10 seconds.
            for (int i = 0; i < 500 && thumbnail.exists(); i++) {
                Thread.sleep(20);
            }

            assertFalse(thumbnail.exists());
            assertArrayEquals(THUMBNAIL, Files.readAllBytes(state.resolve("smartmirror/thumbs/C42/t1.jpg")));
        } finally {
            // Stopping the process in finally frees port 443 for the next test even if an assert
            // fails.
            s3.destroy();
            s3.waitFor();
        }
    }

    /** Nothing listens on 443: the file stays for the next upload. A missing folder sends nothing. */
    @Test
    public void failedUploadKeepsThumbnail() {
        ((UMApplication) app).uploadToAws(thumbnail.getParent(), "AKIDSTANDIN", "standin-secret", "smartmirror", "thumbs/C42/");
        ((UMApplication) app).uploadToAws(thumbnail.getPath() + ".d", "AKIDSTANDIN", "standin-secret", "smartmirror", "thumbs/C42/");

        assertTrue(thumbnail.exists());
    }
}
