package com.cynobex.usagemonitor.android.ui;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the notice screens: a notice can close itself after a delay unless the user answers it
 * first.
 */
public class AutoDismissNotificationActivity extends FragmentActivity
{
    private final Handler handler = new Handler();

    private final Runnable autoDismiss = new Runnable()
    {
        @Override
        public void run()
        {
            Utils.logDebug("AutoDismissNotificationActivity auto dismissed");
            finish();
        }
    };

    /**
     * Finishes the screen after the delay, with the result left as it is.
     */
    protected void startAutoDismissTimer(int delayMs)
    {
        handler.postDelayed(autoDismiss, delayMs);
    }

    protected void stopAutoDismissTimer()
    {
        handler.removeCallbacks(autoDismiss);
    }
}
