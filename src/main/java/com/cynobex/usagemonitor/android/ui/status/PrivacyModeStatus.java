/*
 * The blue status shown while privacy mode is active. Its body shows the minutes left, formatted
 * as a plural string from the remaining duration the application reports.
 */
package com.cynobex.usagemonitor.android.ui.status;

import android.text.format.DateUtils;

import com.cynobex.usagemonitor.android.R;
import com.cynobex.usagemonitor.android.ui.UsageMonitorApplication;

/**
 * The configuration of the alert informing the user that the application is in privacy mode.
 */
public class PrivacyModeStatus extends Status {

	public PrivacyModeStatus(UsageMonitorApplication app) {
		super(app);
		color = StatusColor.BLUE;
		action = StatusAction.PRIVACY_MODE;
		iconId = R.drawable.status_privacy;
		title = application.getString(R.string.main_screen_privacy_mode_body_text_title);
		body = getRemainingMinutesText();
		buttonLabel = application.getString(R.string.main_screen_privacy_mode_button_label);
	}

	private String getRemainingMinutesText() {
		// Integer division truncates, so 150,000 ms left gives 2 minutes and anything under one
		// minute gives 0.
		int remainingMinutes = (int) (application.getRemainingDurationInPrivacyMode() / DateUtils.MINUTE_IN_MILLIS);
        // The count both chooses the plural form and is passed as its format argument, so 0 uses
        // the plural form for zero.
        String minutesString = application.getResources().getQuantityString(R.plurals.minutes, remainingMinutes, remainingMinutes);
		return application.getString(R.string.main_screen_privacy_mode_body_text, minutesString);
	}
}
