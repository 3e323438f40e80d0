package com.cynobex.usagemonitor.android.ui.status;

import com.cynobex.usagemonitor.android.R;
import com.cynobex.usagemonitor.android.ui.UsageMonitorApplication;
import com.quavatix.usagemonitor.android.touchpoints.TouchpointsManager;

/**
 * An abstract configuration for surveys and diaries due for submission by the user.
 */
public abstract class PendingStatus extends Status {

	public PendingStatus(UsageMonitorApplication app) {
		super(app);
		color = StatusColor.AMBER;
		iconId = R.drawable.status_amber;
		body = getStatusDetail(app);
	}

	/**
	 * Get the line of text describing the current pending diaries and surveys.
	 * 
	 * @param app The application
	 * 
	 * @return The body text.
	 */
	protected String getStatusDetail(UsageMonitorApplication app) {
		String statusDetail = "";
		TouchpointsManager touchpointsManager = TouchpointsManager.getInstance();
		
		if (touchpointsManager.isTouchpointsEnabled()) {
			int day = touchpointsManager.getDayOfPanel();
			int days = touchpointsManager.numberOfDaysInPanel();	
			
			if (day <= days) {
				statusDetail = String.format(application.getString(R.string.status_touchpoints_day_n_body), day, days, application.getString(R.string.app_name));
			}
		} else if (app.isSurveysEnabled()) {
			statusDetail = application.getString(R.string.status_outstanding_surveys_body);
		}
		
		return statusDetail;
	}
}
