/*
 * Posts and removes the survey expiry notification, taking its title, subtitle, icon and activity
 * name from the application's resources; both methods pass the same fixed id, which ties the
 * cancel to the notification shown.
 */
package com.quavatix.usagemonitor.android.surveys;

import android.content.Context;

import com.cynobex.usagemonitor.android.util.NotificationHelper;
import com.quavatix.usagemonitor.android.UMApplication;
import com.quavatix.usagemonitor.android.UMApplicationResources;

/** Shows and cancels notifications related to surveys. */
public class SurveyNotifications
{
	public static void showSurveyExpiryNotification(Context context)
	{
		// The application context must be a UMApplication, or this cast throws ClassCastException.
		UMApplication app = (UMApplication) context.getApplicationContext();
		UMApplicationResources resources = app.getApplicationResources();
		
		String title = resources.getSurveyExpiryNotificationTitle();
		String subtitle = resources.getSurveyExpiryNotificationSubtitle();
		int icon = resources.getSurveyExpiryNotificationIcon();
		String activityName = resources.getSurveyExpiryNotificationActivityName();
		
		// 905529155 is the id of the survey expiry notification
		NotificationHelper.showNotification(context, 905529155,
				title, subtitle, icon, activityName);
	}

	public static void cancelSurveyExpiryNotification(Context context)
	{
		// Must stay equal to the id passed in showSurveyExpiryNotification.
		NotificationHelper.cancelNotification(context, 905529155);
	}
}
