/*
 * Handles the three touchpoints alarm broadcasts by their action strings. A reminder alarm
 * refreshes the survey manager and notifies only if a half-hour touchpoints survey is pending. A
 * wake alarm notifies when wake or sleep time is still needed and then books the next wake alarm.
 * A late alarm only refreshes the survey manager.
 */
package com.quavatix.usagemonitor.android.touchpoints;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavatix.usagemonitor.android.UMApplication;
import com.quavatix.usagemonitor.android.surveys.SurveyDefinition;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;

import java.util.Arrays;
import java.util.List;

public class TouchpointsAlarmReceiver extends BroadcastReceiver {

	/**
	 * These strings are matched exactly against the incoming action and are also the actions of
	 * the PendingIntents that TouchpointsAlarmScheduler builds.
	 */
	public static String wakeAlarmAction = "com.examplevendor.usagemonitor.intent.action.INTENT_TOUCHPOINTS_WAKE_ALARM";
	public static String lateAlarmAction = "com.examplevendor.usagemonitor.intent.action.INTENT_TOUCHPOINTS_LATE_ALARM";
	public static String reminderAlarmAction = "com.examplevendor.usagemonitor.intent.action.INTENT_TOUCHPOINTS_REMINDER_ALARM";

	@Override
	public void onReceive(Context context, Intent intent) {
		UMApplication.getEnvironment().logDebug("TouchpointsAlarmReceiver called " + intent.getAction());

		if (intent.getAction().equals(reminderAlarmAction)) {
			
			// Refreshing first means the pending check below runs on the manager's updated state.
			SurveyManager.getInstance().refresh();
			
			List<SurveyDefinition.SurveyType> surveyTypes = Arrays.asList(SurveyDefinition.SurveyType.TOUCHPOINTS_HALF_HOUR);
			if (SurveyManager.getInstance().isPendingSurvey(surveyTypes)) {
				TouchpointNotifications.showReminderNotification(context);
			}
		} else if (intent.getAction().equals(wakeAlarmAction)) {
			
			if (TouchpointsManager.getInstance().isWakeOrSleepTimeRequired()) {
				TouchpointNotifications.showWakeNotification(context);
			}
			
			// schedule the next alarm
			TouchpointsAlarmScheduler.scheduleWakeAlarm();
			
		} else if (intent.getAction().equals(lateAlarmAction)) {
			
			SurveyManager.getInstance().refresh();
			
		}
	}	
	
}
