package com.cynobex.usagemonitor.android.ui.status;

import com.cynobex.usagemonitor.android.AppResources;
import com.cynobex.usagemonitor.android.ui.UsageMonitorApplication;

/**
 * The status view when the application has been unable to upload data to the control centre.
 */
public class NetworkIssueStatus extends Status {

	public NetworkIssueStatus(UsageMonitorApplication application) {
		super(application);
		color = StatusColor.AMBER;
		action = StatusAction.UPLOAD;
		iconId = AppResources.drawable.status_amber;
		title = application.getString(AppResources.StringRes.status_network_issue_title);
		body = application.getString(AppResources.StringRes.status_network_issue_body);
		buttonLabel = application.getString(AppResources.StringRes.status_network_issue_button);
	}
}
