/*
 * Sets a device id, a client id and two http browsers in Robolectric's environment, then drives
 * the counter sync both from the settings screen and through TnsCounter directly and reads the
 * started intents back from the shadows.
 */
package com.cynobex.usagemonitor.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.View;

import com.cynobex.usagemonitor.android.R;
import com.cynobex.usagemonitor.android.settings.SettingsEditor;
import com.quavatix.usagemonitor.android.UMApplication;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import ru.pelmeria.TnsCounter;

@RunWith(RobolectricTestRunner.class)
public class TnsSyncTest {

    /**
     * The Settings button opens the counter URL, with the installation id and the panelist's
     * code, in each installed browser: one now and one per return to the activity. From a
     * context that is not an activity, all open at once.
     */
    @Test
    public void syncButtonOpensEachBrowserWithCounterUrl() {
        Application app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID and clientId make the expected query, udid=a1b2c3d4e5&rcode=P-7,
        // known in advance.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5");
        SettingsEditor editor = UMApplication.getEnvironment().getPassiveSettings().edit();
        editor.putString("clientId", "P-7");
        editor.commit();
        ComponentName[] browsers = { new ComponentName("org.one", "org.one.Browse"), new ComponentName("org.two", "org.two.Browse") };
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        for (ComponentName browser : browsers) {
            // Each browser gets an ACTION_VIEW filter on the http scheme, so an http view intent
            // resolves to both.
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addDataScheme("http");
            packageManager.addActivityIfNotPresent(browser);
            packageManager.addIntentFilterForActivity(browser, filter);
        }
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View window = activity.getWindow().getDecorView();

        // The browsers are expected in the order they were registered, one per visibility change.
        activity.findViewById(R.id.tnsRussiaSyncContainer).performClick();
        for (ComponentName browser : browsers) {
            // Robolectric keeps the window hidden: show it, as a device does now and on each return.
            window.dispatchWindowVisibilityChanged(View.VISIBLE);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(browser, started.getComponent());
            // The trailing ts parameter changes from run to run and is stripped, so a query ending
            // in &ts=123 compares as udid=a1b2c3d4e5&rcode=P-7.
            assertEquals("udid=a1b2c3d4e5&rcode=P-7", started.getData().getQuery().replaceFirst("&ts=\\d+$", ""));
        }
        // A third visibility change finds no browser left, so nothing more starts.
        window.dispatchWindowVisibilityChanged(View.VISIBLE);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Called with the Application, both starts are recorded on it at once; they are gathered
        // into a set because their order is not checked.
        TnsCounter.getInstance().trackBrowser(app, "P-7");
        Set<ComponentName> opened = new HashSet<>();
        for (ComponentName browser : browsers) {
            opened.add(shadowOf(app).getNextStartedActivity().getComponent());
        }
        assertEquals(new HashSet<>(Arrays.asList(browsers)), opened);
    }
}
