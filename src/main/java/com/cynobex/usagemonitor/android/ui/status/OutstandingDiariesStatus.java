package com.cynobex.usagemonitor.android.ui.status;

import com.cynobex.usagemonitor.android.AppResources;
import com.cynobex.usagemonitor.android.ui.UsageMonitorApplication;

/**
 * The status view when the application has one or more due diaries that have not been submitted by the user.
 */
public class OutstandingDiariesStatus extends PendingStatus {

	public OutstandingDiariesStatus(UsageMonitorApplication application) {
		super(application);
		action = StatusAction.DIARIES;
		title = application.getString(AppResources.StringRes.status_outstanding_diaries_title);
		buttonLabel = application.getString(AppResources.StringRes.status_outstanding_diaries_button);
	}
}
