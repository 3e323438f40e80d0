package com.cynobex.usagemonitor.android.ui.status;

import com.cynobex.usagemonitor.android.R;
import com.cynobex.usagemonitor.android.ui.UsageMonitorApplication;

/**
 * A status view when the app has been unable to download surveys from the control centre.
 */
public class SurveyDownloadFailedStatus extends Status {

	public SurveyDownloadFailedStatus(UsageMonitorApplication application) {
		super(application);
		color = StatusColor.RED;
		action = StatusAction.SERVER_SYNC;
		iconId = R.drawable.unconfigured;
		title = application.getString(R.string.status_survey_download_failed_title);
		body = getBodyText();
		buttonLabel = application.getString(R.string.status_survey_download_failed_button);
	}

	private String getBodyText() {
		return String.format(application.getString(R.string.status_survey_download_failed_body), application.getString(R.string.app_name));
	}
}
