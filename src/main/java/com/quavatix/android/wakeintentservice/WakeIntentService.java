package com.quavatix.android.wakeintentservice;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

/**
 * An IntentService whose intents are handled on its worker thread under a partial wake lock. The
 * lock is taken when an intent is started at once or when its alarm fires, and released once
 * handleIntent has returned.
 * <p/>
 * An alarm is known by its tag alone: scheduling a tag again replaces that tag's alarm, and cancel
 * takes just the tag. Subclasses are declared in the manifest, as is AlarmReceiver.
 */
public abstract class WakeIntentService extends IntentService {

    private static final String EXTRA_SERVICE_INTENT = WakeIntentService.class.getName() + ".serviceIntent";

    private static PowerManager.WakeLock wakeLock;

    public WakeIntentService() {
        super("WakeIntentService");
    }

    protected abstract void handleIntent(Intent intent);

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            handleIntent(intent);
        } finally {
            releaseWakeLock();
        }
    }

    /**
     * Starts the service intent after delayMs, then every periodMs if that is above 0. wakeUp
     * makes the alarm wake the device; otherwise it fires at the first wake after its time.
     */
    public static void schedule(Context context, Intent intent, String tag, long delayMs, long periodMs, boolean wakeUp) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = createAlarmIntent(context, tag).putExtra(EXTRA_SERVICE_INTENT, intent);
        PendingIntent operation = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        int type = wakeUp ? AlarmManager.ELAPSED_REALTIME_WAKEUP : AlarmManager.ELAPSED_REALTIME;
        long triggerAt = SystemClock.elapsedRealtime() + delayMs;
        if (periodMs > 0) {
            alarmManager.setRepeating(type, triggerAt, periodMs, operation);
        } else {
            alarmManager.set(type, triggerAt, operation);
        }
    }

    public static void cancel(Context context, String tag) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(PendingIntent.getBroadcast(context, 0, createAlarmIntent(context, tag), 0));
    }

    public static void startNow(Context context, Intent intent) {
        acquireWakeLock(context);
        context.startService(intent);
    }

    /**
     * The tag as action gives one PendingIntent, and so one alarm, per tag.
     */
    private static Intent createAlarmIntent(Context context, String tag) {
        return new Intent(context, AlarmReceiver.class).setAction(tag);
    }

    private static synchronized void acquireWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WakeIntentService.class.getName());
        }
        // Counted: each acquire is matched by the release after one handled intent.
        wakeLock.acquire();
    }

    private static synchronized void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Receives the alarms and starts their service intents under the wake lock.
     */
    public static class AlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Intent serviceIntent = intent.getParcelableExtra(EXTRA_SERVICE_INTENT);
            startNow(context, serviceIntent);
        }
    }
}
