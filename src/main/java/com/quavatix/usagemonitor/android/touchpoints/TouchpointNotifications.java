package com.quavatix.usagemonitor.android.touchpoints;

import android.content.Context;

import com.cynobex.usagemonitor.android.util.NotificationHelper;
import com.quavatix.usagemonitor.android.UMApplication;
import com.quavatix.usagemonitor.android.UMApplicationResources;

/**
 * Handles Notifications for Touchpoints.
 * These show/cancel Notifications as appropriate.
 * When a user clicks on the Notification, the configured activity is opened.
 */
public class TouchpointNotifications {	

	/**
	 * Show a reminder Notification of the Touchpoint prompt.
	 * @param context a Context
	 */
	public static void showReminderNotification(Context context) {
		// The cast needs the application context to be a UMApplication, or it throws
		// ClassCastException.
		UMApplication app = (UMApplication)context.getApplicationContext();
		UMApplicationResources appResources = app.getApplicationResources();
		
		String title = appResources.getTouchpointsReminderNotificationTitle();
		String subtitle = appResources.getTouchpointsReminderNotificationSubtitle();
		int icon = appResources.getTouchpointsReminderNotificationIcon();		
		// Reminder, wake and late notifications each use their own fixed id, so all three can be
		// shown at once.
		String activityName = appResources.getTouchpointsReminderNotificationActivityName();
		
		// Build and show the Notification
		NotificationHelper.showNotification(context,
				905529158,
				title,
				subtitle,				
				icon,
				activityName);
	}	
	
	/**
	 * Cancel the reminder Notification (if it is showing).
	 * @param context a Context
	 */
	public static void cancelReminderNotification(Context context) {

		// Cancel the Notification
		NotificationHelper.cancelNotification(context, 905529158);
	}
	
	/**
	 * Show a wake Notification of the Touchpoint prompt.
	 * @param context a Context
	 */
	public static void showWakeNotification(Context context) {
		UMApplication app = (UMApplication)context.getApplicationContext();
		UMApplicationResources appResources = app.getApplicationResources();
		
		// The day number is read each time the notification is shown.
		int surveyDay = TouchpointsManager.getInstance().getDayOfPanel();
		
		String title = appResources.getTouchpointsWakeNotificationTitle();
		// The subtitle resource is a format string that takes the day number, so a placeholder
		// such as %d in it becomes 3 on panel day 3.
		String subtitle = String.format(appResources.getTouchpointsWakeNotificationSubtitle(),
				surveyDay);
		int icon = appResources.getTouchpointsWakeNotificationIcon();		
		String activityName = appResources.getTouchpointsWakeNotificationActivityName();

		// Build and show the Notification
		NotificationHelper.showNotification(context,
				905529156,
				title,
				subtitle,		
				icon,				
				activityName);
	}
	
	/**
	 * Cancel the wake Notification (if it is showing).
	 * @param context a Context
	 */
	public static void cancelWakeNotification(Context context) {

		// Cancel the Notification
		NotificationHelper.cancelNotification(context, 905529156);
	}	
	
	/**
	 * Show a late Notification of the Touchpoint prompt.
	 * @param context a Context
	 */
	public static void showLateNotification(Context context) {		
		UMApplication app = (UMApplication)context.getApplicationContext();
		UMApplicationResources appResources = app.getApplicationResources();
		
		String title = appResources.getTouchpointsLateNotificationTitle();
		String subtitle = appResources.getTouchpointsLateNotificationSubtitle();				
		int icon = appResources.getTouchpointsLateNotificationIcon();		
		String activityName = appResources.getTouchpointsLateNotificationActivityName();		
		
		// Build and show the Notification
		NotificationHelper.showNotification(context,
				905529157,				
				title,
				subtitle,		
				icon,
				activityName);
	}	
	
	/**
	 * Cancels the late Notification (if it is showing)
	 * @param context a Context
	 */
	public static void cancelLateNotification(Context context) {
		// This id must match the one in showLateNotification for the cancel to reach that
		// notification.
		NotificationHelper.cancelNotification(context, 905529157);
	}
}
