package com.cynobex.usagemonitor.android.ui.status;

import com.cynobex.usagemonitor.android.R;
import com.cynobex.usagemonitor.android.ui.UsageMonitorApplication;

/**
 * The status view when the application has been unable to upload data to the control centre.
 */
public class NetworkIssueStatus extends Status {

	public NetworkIssueStatus(UsageMonitorApplication application) {
		super(application);
		color = StatusColor.AMBER;
		action = StatusAction.UPLOAD;
		iconId = R.drawable.status_amber;
		title = application.getString(R.string.status_network_issue_title);
		body = application.getString(R.string.status_network_issue_body);
		buttonLabel = application.getString(R.string.status_network_issue_button);
	}
}
