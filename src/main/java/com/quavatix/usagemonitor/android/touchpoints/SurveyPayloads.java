package com.quavatix.usagemonitor.android.touchpoints;

import com.cynobex.usagemonitor.android.ReportBuilder;
import com.cynobex.usagemonitor.android.Timestamp;
import com.cynobex.usagemonitor.android.settings.SurveySettings;
import com.quavatix.usagemonitor.android.UMApplication;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains methods to create survey data payloads for specific event types.
 */
public class SurveyPayloads {

	/**
	 * Creates the data payload for an alarms event.
	 * @param modifiedTime the date and time the event data was last modified
	 * @param wakeAlarmTime the wake alarm time (this can be null)
	 * @param lateAlarmTime the late-in-day alarm time (this can be null)
	 * @param filename the file name passed on to the global report data
	 * @return the data payload
	 * @throws JSONException if the payload cannot be built
	 */
	public static JSONObject createAlarmSettingsJson(	Timestamp modifiedTime,
														Calendar wakeAlarmTime,
														Calendar lateAlarmTime,
														String filename) throws JSONException {		
		// The payload nests this data object under "dgp", next to a "global" report block.
		JSONObject data = new JSONObject();		
		
		// Add alarm settings data to the payload
		modifiedTime.writeTo(data, "modifiedTime");
		// A null time is left out, so the key is missing from the payload rather than set to null.
		if (wakeAlarmTime!=null)
			data.put("wakeAlarmTime", TouchpointsDateUtils.formatTime(wakeAlarmTime));
		if (lateAlarmTime!=null)
			data.put("lateInDayAlarmTime", TouchpointsDateUtils.formatTime(lateAlarmTime));	
		
		//Create Main Object
		JSONObject masterObj = new JSONObject();
		
		// Settings are read on every call, so a changed revision or client id shows up in the next
		// payload.
		SurveySettings settings = UMApplication.getEnvironment().getSurveySettings();
		JSONObject global = ReportBuilder.buildReport(settings.getInteger("revision"),
							   		 settings.getString("surveyClientId"),
							   		 filename);
		
		//Add global data		
		masterObj.put("global", global);		
		
		//Add dgp data
		JSONObject dgp = new JSONObject();
		dgp.put("surveySettings", data);
		// The same modifiedTime is written twice: inside the data as "modifiedTime" and here on
		// dgp as "startTime".
		modifiedTime.writeTo(dgp, "startTime");		
		masterObj.put("dgp", dgp);
			
		return masterObj;
	}
	
	/**
	 * Creates the data payload for a survey day event.
	 * @param modifiedTime the date and time the event data was last modified
	 * @param wakeTime the time the participant woke up during the survey day (this can be null)
	 * @param sleepTime the time the participant went to sleep during the survey day (this can be null)
	 * @param panelDay the panel day captured
	 * @param filename the file name passed on to the global report data
	 * @return the data payload
	 * @throws JSONException if the payload cannot be built
	 */
	public static JSONObject createSurveyDayJson(		Timestamp modifiedTime,
														Calendar wakeTime,
														Calendar sleepTime,
														int panelDay,
														String filename) throws JSONException {		
		JSONObject data = new JSONObject();		
		
		//Add survey day data to payload
		modifiedTime.writeTo(data, "modifiedTime");
		if (wakeTime!=null)
			data.put("wakeTime", TouchpointsDateUtils.formatTime(wakeTime));
		if (sleepTime!=null)
			data.put("sleepTime", TouchpointsDateUtils.formatTime(sleepTime));
		// panelDay is always written, even when it is zero.
		data.put("panelDayCaptured", panelDay);		
			
		//Create Main Object
		JSONObject masterObj = new JSONObject();
				
		SurveySettings settings = UMApplication.getEnvironment().getSurveySettings();
		JSONObject global = ReportBuilder.buildReport(settings.getInteger("revision"),
							   		 settings.getString("surveyClientId"),
							   		 filename);
		
		//Add global data of report
		masterObj.put("global", global);
		
		//Add dgp data
		JSONObject dgp = new JSONObject();
		// Only this key and panelDayCaptured make this payload different from the alarm settings
		// one.
		dgp.put("surveyDay", data);
		modifiedTime.writeTo(dgp, "startTime");		
		masterObj.put("dgp", dgp);
			
		return masterObj;
	}
}
