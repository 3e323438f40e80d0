/*
 * The amber status shown while surveys are downloading. Its body has the app name filled in, and
 * it has no button label.
 */
package com.cynobex.usagemonitor.android.ui.status;

import com.cynobex.usagemonitor.android.R;
import com.cynobex.usagemonitor.android.ui.UsageMonitorApplication;

/**
 * The status view when the application is downloading surveys from the control centre.
 */
public class DownloadingSurveysStatus extends Status {

	public DownloadingSurveysStatus(UsageMonitorApplication application) {
		super(application);
		color = StatusColor.AMBER;
		action = StatusAction.DIARIES;
		iconId = R.drawable.status_amber;
		title = application.getString(R.string.status_downloading_surveys_title);
		body = getBodyText();
		// A null label means this status offers no button text.
		buttonLabel = null;
	}

	private String getBodyText() {
		// The app name is the first format argument to the body string.
		return String.format(application.getString(R.string.status_downloading_surveys_body), application.getString(R.string.app_name));
	}
}
