package com.cynobex.usagemonitor.android.ui.status;

import com.cynobex.usagemonitor.android.AppResources;
import com.cynobex.usagemonitor.android.ui.UsageMonitorApplication;

/**
 * The status view when the application is downloading surveys from the control centre.
 */
public class DownloadingSurveysStatus extends Status {

	public DownloadingSurveysStatus(UsageMonitorApplication application) {
		super(application);
		color = StatusColor.AMBER;
		action = StatusAction.DIARIES;
		iconId = AppResources.drawable.status_amber;
		title = application.getString(AppResources.StringRes.status_downloading_surveys_title);
		body = getBodyText();
		buttonLabel = null;
	}

	private String getBodyText() {
		return String.format(application.getString(AppResources.StringRes.status_downloading_surveys_body), application.getString(AppResources.StringRes.app_name));
	}
}
