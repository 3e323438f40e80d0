package com.quavatix.usagemonitor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.cynobex.usagemonitor.android.Host;
import com.cynobex.usagemonitor.android.LocalService;
import com.cynobex.usagemonitor.android.ui.UsageMonitorApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The manifest's Application class (not the tests' host Application) starts the core and binds
 * and starts LocalService with its start action.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = UsageMonitorApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStartTest
{
    @Test
    public void applicationStartsFromManifestAndBindsLocalService() throws Exception
    {
        Host.prepareProcess();
        Application app = org.robolectric.RuntimeEnvironment.getApplication();

        assertEquals(UsageMonitorApplication.class, app.getClass());
        assertNotNull(UMApplication.getEnvironment());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocalService.class.getName(), started.getComponent().getClassName());
        assertEquals(LocalService.ACTION_START_MONITORING, started.getAction());
    }
}
