package com.cynobex.usagemonitor.android.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * Shows and cancels the app's simple notifications: a title, a subtitle and an icon, opening an
 * activity when tapped.
 */
public class NotificationHelper {

    /**
     * Nothing is shown unless title, subtitle and icon are all set. activityName is a
     * ComponentName.flattenToString() value; when it is null the notification opens nothing.
     * Showing again with the same id replaces the notification.
     */
    public static void showNotification(Context context, int id, String title, String subtitle, int iconRes, String activityName)
    {
        showNotification(context, id, title, subtitle, iconRes,
                activityName == null ? null : new Intent().setComponent(ComponentName.unflattenFromString(activityName)));
    }

    /**
     * As above, opening the given activity intent (or nothing when it is null).
     */
    public static void showNotification(Context context, int id, String title, String subtitle, int iconRes, Intent intent)
    {
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (title != null && subtitle != null && iconRes != 0)
        {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentTitle(title);
            builder.setContentText(subtitle);
            builder.setSmallIcon(iconRes);
            // Tapping the notification removes it.
            builder.setAutoCancel(true);

            if (intent != null)
            {
                // The id as request code keeps each notification's intent apart.
                PendingIntent pendingIntent = PendingIntent.getActivity(context,
                        id,
                        intent,
                        PendingIntent.FLAG_CANCEL_CURRENT);

                builder.setContentIntent(pendingIntent);
            }

            manager.notify(id, builder.build());
        }
    }

    public static void cancelNotification(Context context, int id)
    {
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(id);
    }
}
