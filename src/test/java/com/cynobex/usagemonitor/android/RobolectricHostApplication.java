package com.cynobex.usagemonitor.android;

import android.os.Handler;

import com.cynobex.usagemonitor.android.ui.UsageMonitorApplication;

/**
 * The tests' Application (named in robolectric.properties): the app's own, with the part of the
 * Android host that Robolectric leaves out, played by Host.
 */
public class RobolectricHostApplication extends UsageMonitorApplication
{
    @Override
    public void onCreate()
    {
        try
        {
            Host.prepareProcess();
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
        super.onCreate();
        Host.applicationCreated(this);
        // Runs before the bind callback that onCreate queued.
        new Handler(getMainLooper()).postAtFrontOfQueue(new Runnable()
        {
            @Override
            public void run()
            {
                Host.startService();
            }
        });
    }
}
