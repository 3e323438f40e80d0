package com.cynobex.usagemonitor.android.ui.status;

import com.cynobex.usagemonitor.android.R;
import com.cynobex.usagemonitor.android.ui.UsageMonitorApplication;

/**
 * The status view when the user needs to set up the Diary System.
 */
public class DiarySetupStatus extends Status {

	public DiarySetupStatus(UsageMonitorApplication application) {
		super(application);
		color = StatusColor.AMBER;
		action = StatusAction.DIARY_SETUP;
		iconId = R.drawable.status_amber;
		title = application.getString(R.string.status_diary_setup_title);
		body = application.getString(R.string.status_diary_setup_body);
		buttonLabel = application.getString(R.string.status_diary_setup_button);
	}
}
