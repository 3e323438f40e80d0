/*
 * Schedules, cancels and checks the touchpoints alarms through AlarmManager, using times read from
 * survey settings. Each alarm is a broadcast PendingIntent identified only by its action string.
 * Setting an alarm for an action therefore replaces any earlier one, and isAlarmPending tests for
 * it with FLAG_NO_CREATE. The wake alarm fires at the configured wake time and the late alarm at a
 * time the caller supplies. The reminder fires two hours after the last survey, unless the current
 * time falls in the night window derived from the wake and late-in-day settings.
 */
package com.quavatix.usagemonitor.android.touchpoints;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cynobex.usagemonitor.android.util.TimestampFormatter;
import com.quavatix.usagemonitor.android.UMApplication;

import java.util.Calendar;
import java.util.Locale;

public class TouchpointsAlarmScheduler {

	public static void scheduleWakeAlarm() {

		// Without a wake time setting nothing is scheduled, and since the receiver reschedules
		// through here after each wake alarm, the daily chain stops too.
		if (hasSetting("touchpointsWakeUpReminderTime")) {
			Calendar nextAlarmTime = nextAlarmTime("touchpointsWakeUpReminderTime");
			Context context = UMApplication.getEnvironment().getAppContext();
			setAlarm(context, nextAlarmTime, TouchpointsAlarmReceiver.wakeAlarmAction);
		}
	}
	
	public static void cancelWakeAlarm() {
		if (hasSetting("touchpointsWakeUpReminderTime")) {
			Context context = UMApplication.getEnvironment().getAppContext();
			AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(createPendingIntent(context, TouchpointsAlarmReceiver.wakeAlarmAction, 0));
		}
	}
	
	public static boolean isWakeAlarmSet() {
		
		Context context = UMApplication.getEnvironment().getAppContext();
		return isAlarmPending(context, TouchpointsAlarmReceiver.wakeAlarmAction);
	}

	public static void scheduleLateAlarm(Calendar nextAlarmTime) {
		Context context = UMApplication.getEnvironment().getAppContext();
		setAlarm(context, nextAlarmTime, TouchpointsAlarmReceiver.lateAlarmAction);
	}
	
	public static void scheduleReminderAlarm(Calendar lastSurveyTime) {
		
	    boolean pastLateInDayAlarm = false;
	    if (hasSetting("touchpointsWakeUpReminderTime")) {
	        Calendar timenow = Calendar.getInstance(Locale.US);
	        
	        // two hours before today's wake alarm
	        Calendar notificationAlarmTime = parseTodaysAlarmTime("touchpointsWakeUpReminderTime");
	        notificationAlarmTime.add(Calendar.HOUR_OF_DAY, -2);
	        // Subtracting two hours can cross midnight: a 01:00 wake time gives 23:00 yesterday,
	        // so a day is added back to make it 23:00 today.
	        if (timenow.get(Calendar.DAY_OF_YEAR) != notificationAlarmTime.get(Calendar.DAY_OF_YEAR)) {
	            notificationAlarmTime.add(Calendar.DAY_OF_YEAR, 1);
	        }
	        
	        if (hasSetting("touchpointsLateInDayReminderTime")) {
	            // one hour before the late alarm, kept after the wake time above
	            Calendar lastNotificationTime = parseTodaysAlarmTime("touchpointsLateInDayReminderTime");
	            lastNotificationTime.add(Calendar.HOUR_OF_DAY, -1);
	            
	            // With wake 07:00 and late 22:00, notificationAlarmTime is 05:00 today and this is
	            // 21:00 today, which is not before 05:00, so it stays.
	            if (lastNotificationTime.before(notificationAlarmTime)) {
	                lastNotificationTime.add(Calendar.DAY_OF_YEAR, 1);
	            }

	            // one hour before the late alarm, kept before the wake time above
	            Calendar nextNotificationTime = parseTodaysAlarmTime("touchpointsLateInDayReminderTime");
	            nextNotificationTime.add(Calendar.HOUR_OF_DAY, -1);
	            // With the same settings, 21:00 is after 05:00, so this becomes 21:00 yesterday,
	            // giving a quiet window from 21:00 yesterday to 05:00 today.
	            if (nextNotificationTime.after(notificationAlarmTime)) {
	                // yesterday's late alarm time
	                nextNotificationTime.add(Calendar.DAY_OF_YEAR, -1);
	            }
	            
	            // if the time now is in that range then don't schedule the reminder alarm
	            if (timenow.after(nextNotificationTime) && timenow.before(notificationAlarmTime)) {
	                pastLateInDayAlarm = true;
	                UMApplication.getEnvironment().logDebug("TouchpointsAlarmManager - skipping 2 hr reminder alarm, as it's too early in the morning");
	            } else if (timenow.after(lastNotificationTime)) {
	                pastLateInDayAlarm = true;
	                UMApplication.getEnvironment().logDebug("TouchpointsAlarmManager - skipping 2 hr reminder alarm, as it's too late at night");
	            }
	        }
	    }
	    
	    if (!pastLateInDayAlarm) {
			Calendar nextAlarmTime = Calendar.getInstance(Locale.US);
			// Based on the survey time, not the current time, so a lastSurveyTime more than two
			// hours old gives a trigger time in the past, which AlarmManager delivers straight
			// away.
			nextAlarmTime.setTime(lastSurveyTime.getTime());
			nextAlarmTime.add(Calendar.HOUR_OF_DAY, 2);
			Context context = UMApplication.getEnvironment().getAppContext();
			setAlarm(context, nextAlarmTime, TouchpointsAlarmReceiver.reminderAlarmAction);
			UMApplication.getEnvironment().logDebug("TouchpointsAlarmManager - set 2 hr reminder alarm for " + TimestampFormatter.formatTimestamp(nextAlarmTime.getTime()));
	    }
	}
	
	public static boolean isReminderAlarmSet() {
		
		Context context = UMApplication.getEnvironment().getAppContext();
		return isAlarmPending(context, TouchpointsAlarmReceiver.reminderAlarmAction);
	}

	private static boolean hasSetting(String settingName) {
		
		// An absent setting and an empty string both count as unset.
		return !TextUtils.isEmpty(UMApplication.getEnvironment().getSurveySettings().getString(settingName)); 
	}
	
	/**
	 * Parses the time held in the given setting and moves it to today's date.
	 */
	private static Calendar parseTodaysAlarmTime(String settingName) {
		
		String alarmTimeString = UMApplication.getEnvironment().getSurveySettings().getString(settingName);
		Calendar alarmTime = TouchpointsDateUtils.parseTime(alarmTimeString);
		Calendar timenow = Calendar.getInstance(Locale.US);
		// Only the date fields are replaced, so the hour, minute and second parsed from the
		// HH:mm:ss setting are kept.
		alarmTime.set(Calendar.DATE, timenow.get(Calendar.DATE));
		alarmTime.set(Calendar.MONTH, timenow.get(Calendar.MONTH));
		alarmTime.set(Calendar.YEAR, timenow.get(Calendar.YEAR));
		return alarmTime;
	}
	
	private static Calendar nextAlarmTime(String settingName) {
		
		Calendar alarmTime = parseTodaysAlarmTime(settingName);
		Calendar timenow = Calendar.getInstance(Locale.US);
		// A time already passed today moves to tomorrow: at 08:00 a 07:00 setting gives 07:00
		// tomorrow, while at 06:00 it gives 07:00 today.
		if (alarmTime.before(timenow)) {
			alarmTime.add(Calendar.DAY_OF_YEAR, 1);
		}
		return alarmTime;
	}
	
	private static void setAlarm(Context context, Calendar time, String action) {

		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		// Once the panel is complete, every set request becomes a cancel for that action, so no
		// touchpoints alarm from this class stays booked.
		if (TouchpointsManager.getInstance().isPanelComplete()) {
		    alarmManager.cancel(createPendingIntent(context, action, 0));
            UMApplication.getEnvironment().logDebug("TouchpointsAlarmManager - cancelled alarm " + action + " (panel complete)");
		} else {
	        // RTC does not wake a sleeping device; the alarm is delivered when the device next
	        // wakes.
	        alarmManager.set(AlarmManager.RTC, time.getTimeInMillis(), createPendingIntent(context, action, 0));
	        UMApplication.getEnvironment().logDebug("TouchpointsAlarmManager - set alarm " + action + " for " + TimestampFormatter.formatTimestamp(time.getTime()));
		}
	}
	
	private static boolean isAlarmPending(Context context, String action) {
		// FLAG_NO_CREATE makes getBroadcast return null rather than create a PendingIntent, so
		// this reports whether a matching one already exists.
		return createPendingIntent(context, action, PendingIntent.FLAG_NO_CREATE) != null;
	}

	private static PendingIntent createPendingIntent(Context context, String action, int flags) {
        // Request code 0 and an intent carrying only an action make every call for one action
        // refer to the same PendingIntent, which is what lets set replace, and cancel match,
        // earlier alarms.
        Intent intent = new Intent(action);
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }
}
