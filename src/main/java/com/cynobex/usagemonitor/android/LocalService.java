package com.cynobex.usagemonitor.android;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.quavatix.usagemonitor.android.UMApplication;
import com.quavatix.usagemonitor.android.UMApplicationResources;

/**
 * The long-running service that hosts the data-gathering engine. It is started with
 * ACTION_START_MONITORING and bound in-process through LocalBinder.
 */
public class LocalService extends Service
{
    public static final String ACTION_START_MONITORING = "com.cynobex.usagemonitor.START_MONITORING";
    public static final String EXTRA_START_REASON = "com.cynobex.usagemonitor.DgpStartReason";
    public static final String EXTRA_END_REASON = "com.cynobex.usagemonitor.DgpEndReason";
    public static final String EXTRA_FORCE_RESTART = "com.cynobex.usagemonitor.ForceRestart";

    private static final int NOTIFICATION_ID = 905529151;

    private final IBinder binder = new LocalBinder();
    private MonitorManager monitor;

    public class LocalBinder extends Binder
    {
        public LocalService getService()
        {
            return LocalService.this;
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        monitor = new MonitorManager(this);
        showNotification();
    }

    /**
     * A forced restart closes the current data file with the end reason before monitoring starts
     * again; otherwise monitoring is started only if it is not running yet.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_START_MONITORING.equals(intent.getAction()))
        {
            String startReason = intent.getStringExtra(EXTRA_START_REASON);
            if (intent.getBooleanExtra(EXTRA_FORCE_RESTART, false))
            {
                monitor.saveDgpAndReset(intent.getStringExtra(EXTRA_END_REASON));
                monitor.start(startReason);
            }
            else if (!monitor.isStarted())
            {
                monitor.start(startReason);
            }
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public void onDestroy()
    {
        monitor.stop("serviceStopped");
        stopForeground(true);
        super.onDestroy();
    }

    public MonitorManager getMonitor()
    {
        return monitor;
    }

    /** The ongoing notification that keeps the service in the foreground and opens the app. */
    private void showNotification()
    {
        UMApplicationResources resources = ((UMApplication) getApplicationContext()).getApplicationResources();
        Intent intent = new Intent().setComponent(
                ComponentName.unflattenFromString(resources.getApplicationNotificationActivityName()));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(resources.getApplicationNotificationTitle());
        builder.setContentText(resources.getApplicationNotificationSubtitle());
        builder.setSmallIcon(resources.getApplicationNotificationIcon());
        builder.setOngoing(true);
        builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
        startForeground(NOTIFICATION_ID, builder.build());
    }
}
