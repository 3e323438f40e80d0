package com.quavatix.usagemonitor.android.custom;

import android.app.Activity;
import android.content.Context;

import com.quavatix.usagemonitor.android.UMApplication;

import ru.pelmeria.TnsCounter;

/**
 * Link to the TNS web counter: opens the counter URL, carrying the panelist's code, in each
 * browser installed on the device.
 */
public class TnsSdkWrapper
{
    public static void initialise(Context context)
    {
        TnsCounter.getInstance().initialize(context);
    }

    /** The browsers are started from the activity, one per return to it. */
    public static void performSync(Activity activity)
    {
        TnsCounter.getInstance().trackBrowser(activity,
                UMApplication.getEnvironment().getPassiveSettings().getString("clientId"));
    }
}
