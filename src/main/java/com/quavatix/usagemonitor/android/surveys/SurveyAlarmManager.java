/*
 * Schedules a single wall-clock alarm for the next midday that broadcasts the survey-expiry
 * action, then logs the chosen time.
 */
package com.quavatix.usagemonitor.android.surveys;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.cynobex.usagemonitor.android.util.TimestampFormatter;
import com.quavatix.usagemonitor.android.UMApplication;

import java.util.Calendar;
import java.util.Locale;

public class SurveyAlarmManager {
	
	public static void setExpiryAlarm() {
		// set next alarm for midday today, or for tomorrow if midday has already passed
		
		Calendar timenow = Calendar.getInstance(Locale.US);

		// Starts from today at exactly 12:00:00.000.
		Calendar alarmTime = Calendar.getInstance(Locale.US);
		alarmTime.set(Calendar.HOUR_OF_DAY, 12);
		alarmTime.set(Calendar.MINUTE, 0);
		alarmTime.set(Calendar.SECOND, 0);
		alarmTime.set(Calendar.MILLISECOND, 0);
		// At 13:05 the alarm moves to tomorrow at 12:00. At 11:59, or at exactly 12:00:00.000, it
		// stays today.
		if(alarmTime.before(timenow)) {
			alarmTime.add(Calendar.DAY_OF_YEAR, 1);  // run tomorrow instead
		}

		Context context = UMApplication.getEnvironment().getAppContext();
		Intent intent = new Intent(SurveyAlarmReceiver.INTENT_SURVEY_EXPIRY_ALARM);
		// Request code 0 with the same action gives an equal PendingIntent on every call, so set
		// replaces the previous alarm instead of adding another.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// An RTC alarm does not wake the device; it is delivered the next time the device is
		// awake.
		am.set(AlarmManager.RTC, alarmTime.getTimeInMillis(), alarmIntent);
		
		UMApplication.getEnvironment().logDebug("SurveyAlarmManager - set alarm "+SurveyAlarmReceiver.INTENT_SURVEY_EXPIRY_ALARM+" for "+TimestampFormatter.formatTimestamp(alarmTime.getTime()));
	}
}
