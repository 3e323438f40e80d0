package com.cynobex.usagemonitor.android.ui.status;

import com.cynobex.usagemonitor.android.R;
import com.cynobex.usagemonitor.android.ui.UsageMonitorApplication;

/**
 * The status view when the application has one or more due diaries that have not been submitted by the user.
 */
public class OutstandingDiariesStatus extends PendingStatus {

	public OutstandingDiariesStatus(UsageMonitorApplication application) {
		super(application);
		action = StatusAction.DIARIES;
		title = application.getString(R.string.status_outstanding_diaries_title);
		buttonLabel = application.getString(R.string.status_outstanding_diaries_button);
	}
}
