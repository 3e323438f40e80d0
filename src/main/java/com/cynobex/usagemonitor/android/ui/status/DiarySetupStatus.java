package com.cynobex.usagemonitor.android.ui.status;

import com.cynobex.usagemonitor.android.AppResources;
import com.cynobex.usagemonitor.android.ui.UsageMonitorApplication;

/**
 * The status view when the user needs to set up the Diary System.
 */
public class DiarySetupStatus extends Status {

	public DiarySetupStatus(UsageMonitorApplication application) {
		super(application);
		color = StatusColor.AMBER;
		action = StatusAction.DIARY_SETUP;
		iconId = AppResources.drawable.status_amber;
		title = application.getString(AppResources.StringRes.status_diary_setup_title);
		body = application.getString(AppResources.StringRes.status_diary_setup_body);
		buttonLabel = application.getString(AppResources.StringRes.status_diary_setup_button);
	}
}
