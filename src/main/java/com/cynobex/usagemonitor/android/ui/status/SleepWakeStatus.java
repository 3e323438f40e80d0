package com.cynobex.usagemonitor.android.ui.status;

import com.cynobex.usagemonitor.android.R;
import com.cynobex.usagemonitor.android.ui.UsageMonitorApplication;

/**
 * The status view when the user needs to enter a wake or sleep time for the Diary System.
 */
public class SleepWakeStatus extends PendingStatus {

    public SleepWakeStatus(UsageMonitorApplication application) {
        
        super(application);
        action = StatusAction.DIARIES;
        title = application.getString(R.string.status_sleep_wake_title);
        buttonLabel = application.getString(R.string.status_sleep_wake_button);
    }

    @Override
    protected String getStatusDetail(UsageMonitorApplication app) {
        
        return super.getStatusDetail(app) + application.getString(R.string.status_sleep_wake_body);
    }
}
