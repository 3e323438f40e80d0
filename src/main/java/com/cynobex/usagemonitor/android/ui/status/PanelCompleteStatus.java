/*
 * The green status shown when a touchpoints panel is complete. Both the body text and the button
 * label depend on whether a dashboard URL is set: with a URL, the body is the version that
 * mentions it and the view-data label is used; without one, the no-URL body is used and the label
 * is null.
 */
package com.cynobex.usagemonitor.android.ui.status;

import android.text.TextUtils;

import com.cynobex.usagemonitor.android.R;
import com.cynobex.usagemonitor.android.ui.UsageMonitorApplication;

/**
 * A status view for when the user has completed all diaries required for a touchpoints mode panel.
 */
public class PanelCompleteStatus extends Status {

	public PanelCompleteStatus(UsageMonitorApplication application) {
		super(application);
		color = StatusColor.GREEN;
		action = StatusAction.VIEW_DATA;
		iconId = R.drawable.configured;
		title = application.getString(R.string.status_touchpoints_complete_title);
		body = getCompleteBodyText();
		buttonLabel = getViewDataLabel();
	}
	
	/**
	 * Returns null when the dashboard URL is null or empty, so no button label is offered.
	 */
	private String getViewDataLabel() {
		String label = null;
		String url = application.getDashboardUrl();
		
		if(!TextUtils.isEmpty(url)) {
			label =  application.getString(R.string.view_my_data);
		}
		
		return label;
	}

	/**
	 * Picks between two body strings based on whether a dashboard URL is set; both have the app
	 * name filled in.
	 */
	private String getCompleteBodyText() {
		String completeBody;
		String url = application.getDashboardUrl();
		
		if(!TextUtils.isEmpty(url)) {
			completeBody = application.getString(R.string.status_touchpoints_complete_body, application.getString(R.string.app_name));
		} else {
			completeBody = application.getString(R.string.status_touchpoints_complete_body_no_url, application.getString(R.string.app_name));
		}
		
		return completeBody;
	}
}
