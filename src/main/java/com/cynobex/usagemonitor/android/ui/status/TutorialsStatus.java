/*
 * The green default status for a touchpoints panel, with a tutorials button. Its body shows day
 * progress from TouchpointsManager, for example "day 3 of 7" with the app name filled in.
 */
package com.cynobex.usagemonitor.android.ui.status;

import com.cynobex.usagemonitor.android.R;
import com.cynobex.usagemonitor.android.ui.UsageMonitorApplication;
import com.quavatix.usagemonitor.android.touchpoints.TouchpointsManager;

/**
 * The default status when the user is using a touchpoints mode panel.
 */
public class TutorialsStatus extends Status {

	public TutorialsStatus(UsageMonitorApplication application) {
		super(application);
		color = StatusColor.GREEN;
		action = StatusAction.TUTORIALS;
		iconId = R.drawable.configured;
		title = application.getString(R.string.status_touchpoints_configured_title);
		body = getDayProgressText();
		buttonLabel = application.getString(R.string.status_practice_button);
	}
	
	/**
	 * Returns an empty string when the current day is past the panel length, for example day 8 of
	 * a 7-day panel.
	 */
	private String getDayProgressText() {
		String progressText = "";
        TouchpointsManager panelManager = TouchpointsManager.getInstance();
		int day = panelManager.getDayOfPanel();
		int days = panelManager.numberOfDaysInPanel();	
		
		if (day <= days) {
		  progressText = String.format(application.getString(R.string.status_touchpoints_day_n_body), day, days, application.getString(R.string.app_name));
		}
		
		return progressText;
	}
}
