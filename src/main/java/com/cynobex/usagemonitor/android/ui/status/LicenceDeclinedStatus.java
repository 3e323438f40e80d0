package com.cynobex.usagemonitor.android.ui.status;

import com.cynobex.usagemonitor.android.R;
import com.cynobex.usagemonitor.android.ui.UsageMonitorApplication;

/**
 * The Main Activity view when a registered user has not agreed to the licence agreement.
 */
public class LicenceDeclinedStatus extends Status {

	public LicenceDeclinedStatus(UsageMonitorApplication application) {
		super(application);
		color = StatusColor.RED;
		action = StatusAction.LICENCES;
		iconId = R.drawable.unconfigured;
		title = application.getString(R.string.main_screen_licence_declined_body_text_title);
		body = application.getString(R.string.main_screen_licence_declined_body_text);
		buttonLabel = application.getString(R.string.main_screen_licence_declined_button_label);
	}
}
