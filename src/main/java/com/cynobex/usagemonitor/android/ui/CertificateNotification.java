/*
 * Shows or removes one ongoing status-bar notification that opens CertificateInstallationActivity
 * when tapped. setNotificationVisible is the only public entry point and hands off to
 * showNotification or cancelNotification. Both use the same fixed notification id, so a cancel
 * removes what a show posted, and a second show replaces the first instead of adding another. The
 * title, subtitle and icon come from the application's UMApplicationResources, so the context must
 * belong to a UMApplication.
 */
package com.cynobex.usagemonitor.android.ui;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.quavatix.usagemonitor.android.UMApplication;
import com.quavatix.usagemonitor.android.UMApplicationResources;

/**
 * The notification used to notify the user that a Certificate Installation is required
 */
public class CertificateNotification {
	
	public static void setNotificationVisible(Context context, boolean visible)
	{
		if (visible)
		{
			CertificateNotification.showNotification(context);
		}
		else
		{
			CertificateNotification.cancelNotification(context);
		}
	}
	
	private static void showNotification(Context context)
	{
		// The cast throws ClassCastException if the application context is not a UMApplication.
		UMApplication app = (UMApplication)context.getApplicationContext();
		UMApplicationResources resources = app.getApplicationResources();
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		String title = resources.getCertificateNotificationTitle();
		String subtitle = resources.getCertificateNotificationSubtitle();
		int iconRes = resources.getCertificateNotificationIcon();
		
		// If the title, subtitle or icon is missing (null or 0), nothing is posted and any
		// notification already showing is left in place.
		if (title != null && subtitle != null && iconRes != 0)
		{
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setContentTitle(title);
			builder.setContentText(subtitle);
			builder.setSmallIcon(iconRes);
			// An ongoing notification cannot be swiped away by the user; only cancelNotification
			// removes it.
			builder.setOngoing(true);
			// don't alert again if we've already alerted
			builder.setOnlyAlertOnce(true);
			
			// Configure the intent to display the Activity we need for installing the certificate
			PendingIntent pendingIntent = PendingIntent.getActivity(context,
					0,
					new Intent(context, CertificateInstallationActivity.class),
					PendingIntent.FLAG_CANCEL_CURRENT);
			
			// FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent before this one is
			// created.
			builder.setContentIntent(pendingIntent);
			
			// The id must match the one in cancelNotification; posting again with it updates the
			// existing notification in place.
			manager.notify(905529152, builder.build());
		}
	}
	
	private static void cancelNotification(Context context)
	{
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling this id when nothing is showing does nothing.
		manager.cancel(905529152);
	}

}
