/*
 * Handles the survey-expiry broadcast. It refreshes the surveys and looks for registration and
 * one-time surveys expiring within five days. It shows the expiry notification if any are found
 * and cancels it otherwise, then schedules the next midday check.
 */
package com.quavatix.usagemonitor.android.surveys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavatix.usagemonitor.android.UMApplication;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class SurveyAlarmReceiver extends BroadcastReceiver {
	
	/**
	 * Must equal the action of the intent that SurveyAlarmManager schedules. It is public static
	 * and not final.
	 */
	public static String INTENT_SURVEY_EXPIRY_ALARM = "com.quavatix.usagemonitor.intent.action.INTENT_SURVEY_EXPIRY_ALARM";

	@Override
	public void onReceive(Context context, Intent intent) {
		
		UMApplication.getEnvironment().logDebug("SurveyAlarmReceiver called "+intent.getAction());
		
		// Any other action is only logged.
		if(intent.getAction().equals(INTENT_SURVEY_EXPIRY_ALARM)) {
			SurveyManager.getInstance().refresh();
			
			Calendar fiveDaysTime = Calendar.getInstance(Locale.US);
			// Five days from now, at the current time of day.
			fiveDaysTime.add(Calendar.DAY_OF_YEAR, 5);
			
			List<SurveyDefinition.SurveyType> surveyTypes = Arrays.asList( SurveyDefinition.SurveyType.REGISTRATION, SurveyDefinition.SurveyType.ONE_TIME_SURVEY);
			List<SurveyInstance> expiringSurveys = SurveyManager.getInstance().getListOfExpiredSurveys(surveyTypes, fiveDaysTime);			
			if(expiringSurveys.size() > 0){
				SurveyNotifications.showSurveyExpiryNotification(context);
			} else {
				SurveyNotifications.cancelSurveyExpiryNotification(context);
			}
			
			// Rescheduling on each expiry broadcast keeps the check repeating daily.
			SurveyAlarmManager.setExpiryAlarm();
		}
	}
	
}
