/*
 * The green status shown once the app is set up and no higher-priority status applies. The
 * constructor computes the body and button label once, from the app's dashboard settings and
 * string resources.
 */
package com.cynobex.usagemonitor.android.ui.status;

import android.text.TextUtils;

import com.cynobex.usagemonitor.android.R;
import com.cynobex.usagemonitor.android.ui.UsageMonitorApplication;

/**
 * The default status when the app is configured and no other status selector is relevant.
 */
public class ConfiguredStatus extends Status {

	public ConfiguredStatus(UsageMonitorApplication app) {
		super(app);
		color = StatusColor.GREEN;
		action = StatusAction.VIEW_DATA;
		iconId = R.drawable.configured;
		title = application.getString(R.string.main_screen_configured_body_text_title);
		body = getBodyText();
		buttonLabel = getDashboardLabel();
	}

	/**
	 * Returns null when there is no dashboard URL, so there is no button label. Otherwise it
	 * returns the configured dashboard label, or the view_my_data string if that label is empty.
	 */
	private String getDashboardLabel() {
		String label = null;
		String url = application.getDashboardUrl();
		
		if(!TextUtils.isEmpty(url)) {
		
			label = application.getDashboardLabel();
			
			if(label.length() <= 0) {
				label = application.getString(R.string.view_my_data);
			}
		}
		
		return label;
	}

	private String getBodyText() {
		String body = application.getString(R.string.main_screen_configured_body_text, application.getString(R.string.app_name));
		String additional = application.getString(R.string.app_status_additional_info);
		
		// Trimming means extra info made only of whitespace is ignored; any other text is added to
		// the body on a new line.
		if (!TextUtils.isEmpty(additional.trim())) {
		
			body = body + "\n" + additional;
		}
		
		return body;
	}
}
