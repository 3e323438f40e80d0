package com.cynobex.usagemonitor.android.ui.status;

import com.cynobex.usagemonitor.android.R;
import com.cynobex.usagemonitor.android.ui.UsageMonitorApplication;

/**
 * The status view when the application has one or more scheduled surveys that have not yet been submitted by the user.
 */
public class OutstandingSurveysStatus extends PendingStatus {

	public OutstandingSurveysStatus(UsageMonitorApplication application) {
		super(application);
		action = StatusAction.SURVEYS;
		title = application.getString(R.string.status_outstanding_surveys_title);
		buttonLabel = application.getString(R.string.status_outstanding_surveys_button);
	}
}
