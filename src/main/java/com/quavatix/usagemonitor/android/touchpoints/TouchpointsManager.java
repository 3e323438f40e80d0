package com.quavatix.usagemonitor.android.touchpoints;

import android.text.TextUtils;

import com.cynobex.usagemonitor.android.DeviceEnvironment;
import com.cynobex.usagemonitor.android.DgpEncoder;
import com.cynobex.usagemonitor.android.DgpFileStore;
import com.cynobex.usagemonitor.android.EventHub;
import com.cynobex.usagemonitor.android.TimeCorrectionManager;
import com.cynobex.usagemonitor.android.Timestamp;
import com.cynobex.usagemonitor.android.settings.SettingsEditor;
import com.cynobex.usagemonitor.android.settings.SurveySettings;
import com.cynobex.usagemonitor.android.settings.SurveySettingsChangedEvent;
import com.cynobex.usagemonitor.android.util.TimestampFormatter;
import com.google.common.eventbus.Subscribe;
import com.quavatix.usagemonitor.android.UMApplication;
import com.quavatix.usagemonitor.android.surveys.SurveyDefinition;
import com.quavatix.usagemonitor.android.surveys.SurveyDefinition.SurveyType;
import com.quavatix.usagemonitor.android.surveys.SurveyInstance;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class which handles the creation of the Touchpoints schedule of half-hour and
 * late-in-the-day surveys. It observes the Survey Manager and generates any missing
 * surveys each time the Survey Manager is refreshed.
 * 
 *
 */
public class TouchpointsManager implements SurveyManager.SurveyManagerObserver {
	
	public final static int SLEEP_MODE_UNKNOWN 		= 0;
	public final static int SLEEP_MODE_DIARY_SETUP 	= 1;
	public final static int SLEEP_MODE_SURVEY 		= 2;
	
	private final DeviceEnvironment environment;
	private final SurveySettings settings;
	
	private static TouchpointsManager instance;
	private static final Object instanceLock = new Object();

	// Touch points is a singleton
	private TouchpointsManager() {
		environment = UMApplication.getEnvironment();
		settings = environment.getSurveySettings();
	}
	
	public static TouchpointsManager getInstance() {
		// The lock makes sure only one instance is created when several threads call this first.
		synchronized(instanceLock) {
			if (instance == null) {
				instance = new TouchpointsManager();
			}
			return instance;
		}
	}
	
	public void initialise() {
		UMApplication.getEnvironment().logDebug("TouchpointsManager initialise");
		// initialise is an instance method, so getInstance has already set the field registered
		// here.
		SurveyManager.getInstance().addObserver(instance);
		EventHub.getInstance().register(instance);
	}

	//======================================================================================================
	//	Event bus methods
	//======================================================================================================

	/**
	 * Implementation of the EventBus method which is called when survey settings have been
	 * modified. A settings .dgp file is created if the reminder times have changed, and when the
	 * sleep mode is set to sleep mode survey the last half-hour survey date is moved forward and
	 * the wake notification and alarm are cancelled.
	 */
	@Subscribe
	public void onSurveySettingsModified(SurveySettingsChangedEvent event) {
		
		UMApplication.getEnvironment().logDebug("TouchpointsManager onSurveySettingsModified");
		
		// May need to create dgp files when the settings are changed
		Set<String> keys = event.keysAffected;
		if (keys.contains("touchpointsWakeUpReminderTime") || 
				keys.contains("touchpointsLateInDayReminderTime")) {
			// The user has changed the reminder settings (wake-up time or late in day time)
			createSettingsDgpFile();
		}

		if (keys.contains("touchpointsSleepMode") || 
				keys.contains("touchpointsStartDate")) {
			// The sleep mode or the start date has changed
			if (settings.getInteger("touchpointsSleepMode") == SLEEP_MODE_SURVEY) {

				// Half-hour surveys start no earlier than the start of the first day of the panel
				String startDateString = settings.getString("touchpointsStartDate");
				if (!TextUtils.isEmpty(startDateString)) {
					Calendar startDate = TouchpointsDateUtils.parseDate(startDateString);
					if (startDate != null) {
						Calendar endOfDay1 = getDayEndTime(startDate);
						Calendar startOfDay1 = (Calendar)endOfDay1.clone();
						// In sleep mode survey the end of day 1 is midnight after the start date,
						// so one day back is midnight at the start of that date.
						startOfDay1.add(Calendar.DAY_OF_YEAR, -1);
						
						// Not forced, so this only moves the stored date forward and never undoes
						// half-hour progress already made.
						setSurveyDateIfLater(startOfDay1, 
					             "touchpointsDateOfLastHalfHourSurvey",
					             false);						
					}
				}
			
				// Remove the wake notification and alarm set by the TouchpointsManager
				TouchpointNotifications.cancelWakeNotification(environment.getAppContext());
				TouchpointsAlarmScheduler.cancelWakeAlarm();
			} 
		} 
	}
	
	private void setSurveyDateIfLater(Calendar newTime, String key, boolean force) {
		boolean newTimeAfterLastSurveyDate = true;
		String lastSurveyDateString = settings.getString(key);
		
		// With force set, or when no date is stored yet, the new time is always written. This lets
		// a completed survey move the stored date earlier.
		if (!force && !TextUtils.isEmpty(lastSurveyDateString)) {
			// Check this time is after the last generated survey time
			Calendar lastSurveyDate = TouchpointsDateUtils.parseDateTime(lastSurveyDateString);
			// A stored time equal to the new time counts as not later, so the setting is
			// rewritten.
			newTimeAfterLastSurveyDate = lastSurveyDate.after(newTime) ? false : true;
		}
		
		if (newTimeAfterLastSurveyDate) {
			SettingsEditor editor = settings.edit();
			String lastGeneratedTimeString = TouchpointsDateUtils.formatDateTime(newTime);
			editor.putString(key, lastGeneratedTimeString);
			editor.commit();
		}		
	}

	public final boolean onlyShowOldestHalfHourSurvey() {
		
		// Use the oldest half-hour survey behaviour when asked to force it and also in sleep mode survey
		boolean showOldest = settings.getBoolean("touchpointsOnlyShowOldestHalfHourSurvey");
		int sleepMode = settings.getInteger("touchpointsSleepMode");
		// Sleep mode survey always uses the oldest-only behaviour, whatever the setting says.
		return (showOldest || (sleepMode == SLEEP_MODE_SURVEY));
	}
	
	//======================================================================================================
	//	SurveyManagerObserver methods
	//======================================================================================================
	/**
	 * Implementation of the SurveyManagerObserver method which is called when the Survey Manager refreshes.
	 */
	@Override
	public void onRefresh() {

		if (settings.getBoolean("touchpointsEnabled")) {
			// Generate the missing surveys if the panel has started
		
			if (getDayOfPanel() > 0) {
			
				environment.logDebug("TouchpointsManager onRefresh - getDayOfPanel == " + getDayOfPanel());
				environment.logDebug("TouchpointsManager onRefresh - numberOfDaysInPanel == " + numberOfDaysInPanel());
				
				if (isWakeOrSleepTimeRequired()) {
					// The user needs to enter wake or sleep times before half-hour surveys are generated
					environment.logDebug("TouchpointsManager onRefresh - isWakeOrSleepTimeRequired = true");
				}
				else {
					// Create half-hourly surveys for the user to provide smartphone use information
					environment.logDebug("TouchpointsManager onRefresh - isWakeOrSleepTimeRequired = false");

					Calendar timenow = Calendar.getInstance(Locale.US);							
					generateMissingHalfHourSurveys(timenow, false);					
				}
								
				// Create new late in the day surveys if necessary
				generateMissingLateInDaySurveys();
											
				// Ensure that alarms are set if necessary
				if (!TouchpointsAlarmScheduler.isWakeAlarmSet() && (settings.getInteger("touchpointsSleepMode") != SLEEP_MODE_SURVEY))
					TouchpointsAlarmScheduler.scheduleWakeAlarm();
				
				// Resume the reminder alarm if there are pending half-hour surveys
				if (!TouchpointsAlarmScheduler.isReminderAlarmSet() && 
						SurveyManager.getInstance().isPendingSurvey(SurveyType.TOUCHPOINTS_HALF_HOUR)) {
					
					TouchpointsAlarmScheduler.scheduleReminderAlarm(Calendar.getInstance(Locale.US));
				}
					
			}
		}
	}
	
	/**
	 * Implementation of the SurveyManagerObserver method which is called when a survey has been completed.
	 */
	@Override
	public void onSurveyCompleted(SurveyInstance instance) {
		
		if (settings.getBoolean("touchpointsEnabled")) {

			if (settings.getInteger("touchpointsSleepMode") == SLEEP_MODE_SURVEY) {
				if ((instance.getType() == SurveyType.TOUCHPOINTS_HALF_HOUR) || (instance.getType() == SurveyType.TOUCHPOINTS_LATE_IN_DAY)) {
					
					// In sleep mode survey store the wake time entered in the survey as the last survey date
					
					Calendar newWakeDate = instance.getEnteredWakeTime();

					if (newWakeDate != null) {
						// Forced, so the wake time entered in the survey replaces the stored date
						// even when it is earlier than the date already stored.
						setSurveyDateIfLater(newWakeDate, 
				                             instance.getType() == SurveyType.TOUCHPOINTS_HALF_HOUR ? 
				                            		 "touchpointsDateOfLastHalfHourSurvey" : 
				                            			 "touchpointsDateOfLastLateInDaySurvey",
				                             true);
					}					
				} 
			}			
			
			// Schedule half-hour reminder times
			if (instance.getType() == SurveyType.TOUCHPOINTS_HALF_HOUR) {
				// Reset the half hour reminder time
				TouchpointNotifications.cancelReminderNotification(environment.getAppContext());
				TouchpointsAlarmScheduler.scheduleReminderAlarm(Calendar.getInstance(Locale.US));
			}

			if (instance.getType() == SurveyType.TOUCHPOINTS_LATE_IN_DAY) {
				// Cancel the late survey notification
				TouchpointNotifications.cancelLateNotification(environment.getAppContext());
			}
		}
	}

	/**
	 * Implementation of the SurveyManagerObserver method which is called when a survey
	 * expires in the pending survey queue.
	 */
	@Override
	public void onSurveyExpired(SurveyInstance instance) {
		
		if (settings.getBoolean("touchpointsEnabled")) {

			// Cancel the late notification if no late in the day survey is pending any more
			if (!SurveyManager.getInstance().isPendingSurvey(SurveyType.TOUCHPOINTS_LATE_IN_DAY))
			{
				TouchpointNotifications.cancelLateNotification(environment.getAppContext());	
			}
			
			// Cancel the reminder notification if no half-hour survey is pending any more
			if (!SurveyManager.getInstance().isPendingSurvey(SurveyType.TOUCHPOINTS_HALF_HOUR))
			{
				TouchpointNotifications.cancelReminderNotification(environment.getAppContext());
			}
		}
	}
    
    /**
     * Implementation of the SurveyManagerObserver method which is called when there is a new
     * survey definition. 
     */
    @Override
	public void onNewSurveyDefinition(SurveyDefinition definition) {

    	// Use the latest half hour survey for any new half-hour surveys, so keep a record of the ID
    	if (definition.getType() == SurveyType.TOUCHPOINTS_HALF_HOUR) {
			SettingsEditor editor = settings.edit();
			editor.putString("touchpointsLatestHalfHourSurveyDef", definition.getId());
			editor.commit();
    	}
    	else
    	{
    		// Use the latest late in day survey for any new late surveys, so keep a record of the ID
    		if (definition.getType() == SurveyType.TOUCHPOINTS_LATE_IN_DAY) {
    			SettingsEditor editor = settings.edit();
    			editor.putString("touchpointsLatestLateInDaySurveyDef", definition.getId());
    			editor.commit();
    		} 
    	}
	}
    
	//======================================================================================================
	//	Public methods
	//======================================================================================================
	
	/**
	 * Returns whether the user needs to enter wake or sleep times for the day in the Touchpoints Diary.
	 * @return true if the diary needs to be shown.
	 */
	public boolean isWakeOrSleepTimeRequired() {
		
		// In sleep mode survey wake times come from the surveys themselves, so the diary is never
		// required.
		if (settings.getInteger("touchpointsSleepMode") == SLEEP_MODE_SURVEY) {
			return false;
		}
		
		int dayOfPanel = getDayOfPanel();
		int daysInPanel = numberOfDaysInPanel();
		boolean shouldRemind = false;

		if ((dayOfPanel > 0) && (daysInPanel > 0))
		{
			// If the last diary date is before the current panel day then show the wake / sleep diary
			// unless it is after the day after the last day of the panel
			String lastWakeOrSleepTimeString = settings.getString("touchpointsDateOfLastWakeOrSleepTime");
			
			boolean promptedUserToday = false;
			if (!TextUtils.isEmpty(lastWakeOrSleepTimeString)) 
			{
				Calendar lastWakeOrSleepTime = TouchpointsDateUtils.parseDateTime(lastWakeOrSleepTimeString);

		        int lastWakeOrSleepDay = getDayOfPanel(lastWakeOrSleepTime);

				// Compares panel days rather than calendar days, so an entry made before the
				// early-hours end of a panel day counts for that day.
				promptedUserToday = lastWakeOrSleepDay >= dayOfPanel;
			}


			if (!promptedUserToday) {
				// Prompts go on up to the day after the last panel day. In a 7-day panel the diary
				// is still asked for on day 8 but not on day 9.
				shouldRemind = dayOfPanel > (daysInPanel + 1) ? false : true;
			}
		}
		return shouldRemind;
	}

	/**
	 * Sets the wake and sleep times for the day, so generates surveys if required.
	 * @param wakeTime the wake time to set which can be null
	 * @param sleepTime the sleep time to set which can be null
	 */
	public void setWakeAndSleepTimes(Calendar wakeTime, Calendar sleepTime) {
		
		TouchpointNotifications.cancelWakeNotification(environment.getAppContext());

		String lastHalfHourSurveyDateString = settings.getString("touchpointsDateOfLastHalfHourSurvey");
		// Sleep time is only used once a last half-hour survey date exists. Without one there is
		// no start point to generate from.
		if (!TextUtils.isEmpty(lastHalfHourSurveyDateString)) {
			if (sleepTime != null)
			{
				// Generate the half-hour surveys up to the sleep time, including a final partial half hour,
				// then delete the pending half-hour surveys created between the sleep time and the wake time
				environment.logDebug("setWakeAndSleepTimes: sleepTime = " + TimestampFormatter.formatTimestamp(sleepTime.getTime()));
				// This must run before the wake time below overwrites the stored start time.
				// Otherwise the surveys up to sleep time would never be made.
				generateMissingHalfHourSurveys(sleepTime, true); 

				// Both bounds are exclusive. A pending survey whose created date equals the sleep
				// time or the wake time is kept, and a null bound leaves that side open.
				deleteHalfHourSurveys(sleepTime, wakeTime);				
			}
		}
		
		if (wakeTime != null)
		{
			environment.logDebug("setWakeAndSleepTimes: wakeTime = " + TimestampFormatter.formatTimestamp(wakeTime.getTime()));
			
			// Half-hour surveys start at the wake time, unless the last half-hour survey is later
			Calendar startTime = (Calendar)wakeTime.clone();

			// This is the value read before the sleep-time generation above, not the one it may
			// have saved.
			if (!TextUtils.isEmpty(lastHalfHourSurveyDateString)) {
				Calendar lastHalfHourSurveyTime = TouchpointsDateUtils.parseDateTime(lastHalfHourSurveyDateString);
				if (lastHalfHourSurveyTime.after(wakeTime))
					startTime.setTime(lastHalfHourSurveyTime.getTime());
			}
			
			// Save the start time for the next half-hour survey
			SettingsEditor editor = settings.edit();
			String startTimeString = TouchpointsDateUtils.formatDateTime(startTime);
			editor.putString("touchpointsDateOfLastHalfHourSurvey", startTimeString);
			editor.commit();
			
			// Put any half-hour surveys that should now appear into the pending survey queue
			Calendar timenow = Calendar.getInstance(Locale.US);
			generateMissingHalfHourSurveys(timenow, false);
		}
		
		// Save the time this diary was last shown
		Calendar timenow = Calendar.getInstance(Locale.US);
		SettingsEditor editor = settings.edit();
		String timenowString = TouchpointsDateUtils.formatDateTime(timenow);
		editor.putString("touchpointsDateOfLastWakeOrSleepTime", timenowString);
		editor.commit();	
		
		createSurveyDayDgpFile(wakeTime, sleepTime);
	}
	
	/**
	 * Returns true if the user must enter their Wake and Sleep setup settings for Touchpoints.
	 * @return True if the Wake-Up and Late in the Day times are needed.
	 */
	public boolean isDiarySetupRequired() {
	    
	    String wakeReminderTime = settings.getString("touchpointsWakeUpReminderTime");
	    String lateReminderTime = settings.getString("touchpointsLateInDayReminderTime");
	    	
	    // Both reminder times are needed; either one missing means setup is still required.
	    return (TextUtils.isEmpty(wakeReminderTime) || TextUtils.isEmpty(lateReminderTime));
	}
	
	/**
	 * Sets the daily wake up time the user will be reminded if they haven't entered a wake-up time
	 * by this time. The time of day will be set in user settings
	 */
	public final void setTouchpointsWakeUpReminderTime(Calendar reminderTime) {

		// Only the time of day is stored. getCalendarSetting reads it back with parseTime.
		String value = TouchpointsDateUtils.formatTime(reminderTime);
		SettingsEditor editor = settings.edit();
		editor.putString("touchpointsWakeUpReminderTime", value);
		editor.commit();
		
		// Reschedule the wake alarm
		TouchpointNotifications.cancelWakeNotification(environment.getAppContext());
		// The notification is cleared before the alarm is rescheduled, so a reminder for the old
		// time is not left showing.
		TouchpointsAlarmScheduler.scheduleWakeAlarm();
	}
	
	/**
	 * Returns the daily reminder time set by the user.
	 * Wake and Sleep data should be entered by this time.
	 * @return The time of day the user wants to be reminded if they haven't entered wake and sleep data by this time.
	 */
	public Calendar getTouchpointsWakeUpReminderTime() {
		return getCalendarSetting("touchpointsWakeUpReminderTime");		
	}
	
	/**
	 * Sets the daily reminder time the user will be reminded to complete the late in the day survey,
	 * then refreshes the Survey Manager.
	 */
	public final void setTouchpointsLateInDayReminderTime(Calendar reminderTime) {

		String value = TouchpointsDateUtils.formatTime(reminderTime);
		SettingsEditor editor = settings.edit();
		editor.putString("touchpointsLateInDayReminderTime", value);
		editor.commit();
					
		// The refresh regenerates late-in-day surveys against the new time and schedules the late
		// alarm for the next one.
		SurveyManager.getInstance().refresh();
	}
	
	/**
	 * Returns the daily reminder time set by the user.
	 * @return The time of day the user wants to be reminded to complete the late-in-the-day survey
	 */
	public Calendar getTouchpointsLateInDayReminderTime() {
		return getCalendarSetting("touchpointsLateInDayReminderTime");
	}
	
	/**
	 * Returns a calendar instance for the setting with a specified key.
	 * @return Calendar instance or null if the setting with that key is not set.
	 */
	private Calendar getCalendarSetting(String settingKey) {
		// Returns null when the setting is unset or empty. Callers such as getDayEndTime and
		// generateMissingLateInDaySurveys fall back or stop on null.
		Calendar alarmTime = null;
		String alarmTimeString = settings.getString(settingKey);
		if (!TextUtils.isEmpty(alarmTimeString)) {
			alarmTime = TouchpointsDateUtils.parseTime(alarmTimeString);
		}	
		return alarmTime;
	}

	// Returns the Calendar representation of the time
	// that the first day of a panel ends.
	// 
	private Calendar getDayEndTime(Calendar touchpointsStartDate) {
		Calendar endOfDay1;
		if (settings.getInteger("touchpointsSleepMode") == SLEEP_MODE_SURVEY) {
			// In sleep mode survey the first day ends at midnight after the start date
			
			endOfDay1 = (Calendar) touchpointsStartDate.clone();
			endOfDay1.set(Calendar.HOUR_OF_DAY, 0);
			endOfDay1.set(Calendar.MINUTE, 0);
			endOfDay1.set(Calendar.SECOND, 0);
			// The hour, minute and second are cleared first, so adding one day gives midnight at
			// the end of the start date.
			endOfDay1.add(Calendar.DAY_OF_YEAR, 1);
		} else {
	         
		     // Otherwise the first day ends 7 hours after the late reminder time on the start date
		     // (21:00:00 if no late reminder time is set)
		
		     Calendar lateReminderTime = getTouchpointsLateInDayReminderTime();
		     
		     if (lateReminderTime == null) {
		    	 lateReminderTime = TouchpointsDateUtils.parseTime("21:00:00"); 
		     }
		     
		     endOfDay1 = (Calendar) touchpointsStartDate.clone();
		        
		     endOfDay1.set(Calendar.HOUR_OF_DAY, lateReminderTime.get(Calendar.HOUR_OF_DAY));
		     endOfDay1.set(Calendar.MINUTE, lateReminderTime.get(Calendar.MINUTE));
		     endOfDay1.set(Calendar.SECOND, lateReminderTime.get(Calendar.SECOND));
		        
		     // Outside sleep mode survey a panel day runs into the early hours. With the default
		     // 21:00:00 the first day ends at 04:00:00 on the calendar day after the start date,
		     // so a wake or sleep entry made before that still counts as day 1.
		     endOfDay1.add(Calendar.HOUR_OF_DAY, 7);
		}
	    
	    return endOfDay1;
	}
	
	/**
	 * Returns the number of days since the Touchpoints Start Date. 1 represents the first
	 * day, 2 the second day etc.
	 * @param date the date to calculate day of panel for
	 * @return the day within the panel for the supplied date, or 0 if the panel start date is not set
	 */
	public int getDayOfPanel(Calendar date) {
		
		// Calculate how many days it is from the start date
		String startDateString = settings.getString("touchpointsStartDate");
		if (!TextUtils.isEmpty(startDateString)) {
			Calendar startDate = TouchpointsDateUtils.parseDate(startDateString);
			if (startDate != null)
			{
				Calendar endOfDay1 = getDayEndTime(startDate);
				int days = TouchpointsDateUtils.daysBetween(endOfDay1, date);
				// Arithmetic on the gap to the end of day 1: a gap of -1 gives day 1, 0 gives day
				// 2 and so on. Returning 0 means no usable start date, which is why callers test
				// for a result above 0 before treating the panel as started.
				return (days + 2);
			}
		}
		return 0;
	}

	/** 
	 * Returns the day of the panel the current date is part of
	 */
	public int getDayOfPanel() {
		Calendar timenow = Calendar.getInstance(Locale.US);
		return getDayOfPanel(timenow);
	}

	/**
	 * Returns the number of days in this panel as set from the panel start and end dates.
	 * @return the number of days in the panel if date range is set, otherwise 0
	 */
	public int numberOfDaysInPanel() {
        // First and last days are both included
		String startDateString = settings.getString("touchpointsStartDate");
		String endDateString = settings.getString("touchpointsEndDate");
		if (!TextUtils.isEmpty(startDateString) && !TextUtils.isEmpty(endDateString)) {
			Calendar startDate = TouchpointsDateUtils.parseDate(startDateString);
			Calendar endDate = TouchpointsDateUtils.parseDate(endDateString);
			if (startDate != null && endDate != null) {
				int days = TouchpointsDateUtils.daysBetween(startDate, endDate);
				// Both the start and end dates are counted, hence the added 1.
				return days + 1;
			}
		}
		return 0;
	}
	
	/**
	 * Returns true if it is day one of the panel.
	 * @return true if it is day one of the panel
	 */
	public boolean isFirstDayOfPanel() {
		return getDayOfPanel() == 1;
	}
	
	/**
	 * Returns true if it is the last day of the panel.
	 * @return true if it the last day of the panel
	 */
	public boolean isLastDayOfPanel() {
		int numberOfDaysInPanel = numberOfDaysInPanel();
		return numberOfDaysInPanel > 0 && getDayOfPanel() == numberOfDaysInPanel;	
	}

	/**
	 * Returns true if it is the day after the last day of the panel.
	 * @return true if it is the day after the last day of the panel.
	 */
	public boolean isDayAfterLastDayOfPanel() {
		int numberOfDaysInPanel = numberOfDaysInPanel();
		return numberOfDaysInPanel > 0 && getDayOfPanel() == numberOfDaysInPanel + 1;
	}
	
	/**
	 * Returns true if the panel has ended and all surveys have been answered.
	 * @return true if all surveys have been answered and the panel has ended
	 */
	public boolean isPanelComplete() {
		int numberOfDaysInPanel = numberOfDaysInPanel();
		// Requires the panel to be past its last day, no diary owed, no pending surveys and an
		// empty survey file store.
		return numberOfDaysInPanel > 0 && getDayOfPanel() > numberOfDaysInPanel && !isWakeOrSleepTimeRequired() && 
				!SurveyManager.getInstance().isPendingSurvey() && environment.getSurveyFileStore().count() <= 0;
	}

	
	/**
	 * Constructs a practice half-hour survey for the user to try, from the latest half-hour survey definition.
	 * @param title the title for the survey
	 * @param subtitle the subtitle for the survey
	 * @return the ID of the survey instance generated, or null if it could not be made
	 */
	public String generatePracticeHalfHourSurvey(String title, String subtitle) {
		String surveyDefinitionId = settings.getString("touchpointsLatestHalfHourSurveyDef");
		return createPracticeSurvey(surveyDefinitionId, "PracticeHalfHour", title, subtitle);
	}	

	/**
	 * Constructs a practice late-in-the-day survey for the user to try, from the latest
	 * late-in-the-day survey definition.
	 * @param title the title for the survey
	 * @param subtitle the subtitle for the survey
	 * @return the ID of the survey instance generated, or null if it could not be made
	 */
	public String generatePracticeLateInTheDaySurvey(String title, String subtitle) {
		String surveyDefinitionId = settings.getString("touchpointsLatestLateInDaySurveyDef");
		return createPracticeSurvey(surveyDefinitionId, "PracticeLateInDay", title, subtitle);
	}
	
	/**
	 * The instance id is the fixed name passed in. Null is returned when no instance could be made
	 * from the stored definition id.
	 */
	private String createPracticeSurvey(String surveyDefinitionId, String surveyInstanceId, String title, String subtitle) {

        Calendar timenow = Calendar.getInstance(Locale.US);

        SurveyInstance practiceSurvey = SurveyManager.getInstance().makeSurveyInstance(surveyInstanceId,
        		surveyDefinitionId, timenow, true);
        if (practiceSurvey != null) {
        	practiceSurvey.setTitle(title);
        	practiceSurvey.setSubtitle(subtitle);
        	SurveyManager.getInstance().addSurveyInstance(practiceSurvey);
        }
        else {
        	surveyInstanceId = null;
        }

        return surveyInstanceId;
	}
	
	//======================================================================================================
	// 	Survey generation code
	//======================================================================================================

	//======================================================================================================
	// 	Half Hour Survey
	//======================================================================================================
    private void generateMissingHalfHourSurveys(Calendar requiredEndTime, boolean endWithPartialHalfHour) {

		// The time that the last half-hour survey ended is stored as the start time of the next survey
		String startTimeString = settings.getString("touchpointsDateOfLastHalfHourSurvey");
        if (TextUtils.isEmpty(startTimeString)) {
        	environment.logDebug("generateMissingHalfHourSurveys - doing nothing as last survey time is null");
        	return;
        }

        Calendar startTime = TouchpointsDateUtils.parseDateTime(startTimeString);
		Calendar endTime = TouchpointsDateUtils.nextHalfHourBoundary(startTime);
		// Read once here, so every survey made in this call uses the same expiry choice.
		boolean setExpiryTimes = settings.getBoolean("touchpointsHalfHourExpire");
		Calendar lastGeneratedTime = null;
		
		// Capping at 15 hours matches the expiry set by setSurveyExpiry. After a long gap this
		// avoids creating windows that would already be expired. For a required end of 22:10 the
		// first boundary is looked for from 07:10, and the first window starts 30 minutes before
		// that boundary.
		if (settings.getBoolean("touchpointsHalfHourExpire") && TouchpointsDateUtils.hoursBetween(endTime, requiredEndTime) > 15) {
			// Surveys would expire anyway, so only start from the half hour 15 hours before the required end time
			endTime.setTime(requiredEndTime.getTime());
			endTime.add(Calendar.HOUR_OF_DAY, -15);
			endTime = TouchpointsDateUtils.nextHalfHourBoundary(endTime);
			startTime.setTime(endTime.getTime());
			startTime.add(Calendar.MINUTE, -30);
		}
		
		environment.logDebug("generateMissingHalfHourSurveys - start time    " + TimestampFormatter.formatTimestamp(startTime.getTime()));
		environment.logDebug("generateMissingHalfHourSurveys - required time " + TimestampFormatter.formatTimestamp(requiredEndTime.getTime()));

		// Create a survey for each complete half hour up to the required end time
	    while (!endTime.after(requiredEndTime)) {
	    	// In sleep mode survey only one half-hour survey may be pending at a time. Generation
	    	// stops here and resumes on a later refresh once the pending one is completed or
	    	// expires.
	    	if (hasPendingHalfHourSurveys()) { break; }
	    	if (createHalfHourSurvey(startTime, endTime, setExpiryTimes)) {
    			lastGeneratedTime = endTime;
    			environment.logDebug("generateMissingHalfHourSurveys - created half hour survey to " + TimestampFormatter.formatTimestamp(endTime.getTime()));
			}
			else {
				// On failure the stored date is left at the last window that succeeded, so the
				// same window is tried again next time. Creation also fails once the window start
				// falls past the last panel day, and that ends generation too.
				break;
			}
			startTime = endTime;
			endTime = TouchpointsDateUtils.nextHalfHourBoundary(startTime);

		} 
	    
	    // Catch up with the last part of a half hour survey if flag set to do so
	    if (endWithPartialHalfHour && requiredEndTime.after(startTime)) {
	    	if (createHalfHourSurvey(startTime, requiredEndTime, setExpiryTimes)) {
				lastGeneratedTime = requiredEndTime;
    			environment.logDebug("generateMissingHalfHourSurveys - created partial half hour survey to " + TimestampFormatter.formatTimestamp(requiredEndTime.getTime()));
			}
		}
	    
    	// The stored value is the end of the last survey made, which is read back as the start of
    	// the next one. If nothing was made it stays unchanged.
    	if (lastGeneratedTime != null) {
    		// Save the last date for half-hour surveys generated if it was a new survey
    		SettingsEditor editor = settings.edit();
			String lastGeneratedTimeString = TouchpointsDateUtils.formatDateTime(lastGeneratedTime);
			editor.putString("touchpointsDateOfLastHalfHourSurvey", lastGeneratedTimeString);
			editor.commit();
        }
	}

    // Indicates that no more half-hour surveys should be generated: in sleep mode survey
    // while a half-hour survey is still pending.
    private boolean hasPendingHalfHourSurveys() {
    	int sleepMode = settings.getInteger("touchpointsSleepMode");
    	int pendingCount = SurveyManager.getInstance().countPendingSurveys(SurveyType.TOUCHPOINTS_HALF_HOUR);
    	return sleepMode == SLEEP_MODE_SURVEY && pendingCount > 0;
    }
    
    /**
	 * Generates the late-in-the-day surveys for each day since the last one up to now,
	 * skipping those that would already have expired, and schedules the alarm for the next one.
	 */
	private void generateMissingLateInDaySurveys() {
        // Without a late reminder time no late-in-day surveys are made and no late alarm is set.
        Calendar reminderTime = getTouchpointsLateInDayReminderTime();
        if (reminderTime == null) {
        	return;
        }
        
        int dayOfPanel = getDayOfPanel();
		boolean setExpiryTimes = settings.getBoolean("touchpointsLIDExpire");

        // While the panel has started and the reminder time is set
        while(reminderTime != null && dayOfPanel > 0) {
        	// Get NOW to see if we can generate any new surveys
            Calendar timenow = Calendar.getInstance(Locale.US);            

            // Default next survey time to now
            Calendar nextSurveyTime = Calendar.getInstance(Locale.US);
            String lastSurveyTimeString = settings.getString("touchpointsDateOfLastLateInDaySurvey");
            environment.logDebug("generateMissingLateInTheDaySurvey - lastSurveyTimeString = " + lastSurveyTimeString);            
            environment.logDebug("generateMissingLateInTheDaySurvey - timenow " + TimestampFormatter.formatTimestamp(timenow.getTime()));            
            // With no previous survey the first one is due at the reminder time today. If that is
            // already past it is created straight away.
            if (TextUtils.isEmpty(lastSurveyTimeString)) {
        		environment.logDebug("generateMissingLateInTheDaySurvey - First survey is today at the reminder time");
            	
            	// No last survey time so first survey is at the reminder time today
            	nextSurveyTime.set(Calendar.HOUR_OF_DAY, reminderTime.get(Calendar.HOUR_OF_DAY));
            	nextSurveyTime.set(Calendar.MINUTE, reminderTime.get(Calendar.MINUTE));
            	nextSurveyTime.set(Calendar.SECOND, reminderTime.get(Calendar.SECOND));            	
            }
            else {
        		environment.logDebug("generateMissingLateInTheDaySurvey - Next survey is the day after the last one");
            	// Create a time based on the next day to the last survey time and the reminder time of day
            	Calendar lastSurveyTime = TouchpointsDateUtils.parseDateTime(lastSurveyTimeString);

            	// First set nextSurveyTime to the date of lastSurveyTime
            	nextSurveyTime.set(Calendar.DAY_OF_MONTH, lastSurveyTime.get(Calendar.DAY_OF_MONTH));
            	nextSurveyTime.set(Calendar.MONTH, lastSurveyTime.get(Calendar.MONTH));
            	nextSurveyTime.set(Calendar.YEAR, lastSurveyTime.get(Calendar.YEAR));
            	
            	// Now set the time
                nextSurveyTime.set(Calendar.HOUR_OF_DAY, reminderTime.get(Calendar.HOUR_OF_DAY));
            	nextSurveyTime.set(Calendar.MINUTE, reminderTime.get(Calendar.MINUTE));
            	nextSurveyTime.set(Calendar.SECOND, reminderTime.get(Calendar.SECOND));

            	// Now set the day to be the next day
            	nextSurveyTime.add(Calendar.DAY_OF_MONTH, 1);            	
            }

            environment.logDebug("generateMissingLateInTheDaySurvey - next survey due at " + TimestampFormatter.formatTimestamp(nextSurveyTime.getTime()));            

            // If the next survey time is after now then stop
            if (nextSurveyTime.after(timenow)) {
                environment.logDebug("generateMissingLateInTheDaySurvey - No more to generate");            
            	
            	// Setup the alarm for the time of this survey
            	TouchpointsAlarmScheduler.scheduleLateAlarm(nextSurveyTime);                    	
            	break;
            }

            // Skip a survey that would already have expired, but record its date
            if (settings.getBoolean("touchpointsLIDExpire") && 
            	(TouchpointsDateUtils.hoursBetween(nextSurveyTime, timenow) > 15)) {
                environment.logDebug("generateMissingLateInTheDaySurvey - skipped expired survey for " + TimestampFormatter.formatTimestamp(nextSurveyTime.getTime()));            
                saveLateInDaySurveyDate(nextSurveyTime);
            } else {
                // If the create failed then stop trying
                if (!createLateInDaySurvey(nextSurveyTime, setExpiryTimes)) {
                    break;
                }
                else {
                    environment.logDebug("generateMissingLateInTheDaySurvey - created survey for " + TimestampFormatter.formatTimestamp(nextSurveyTime.getTime()));            
                }
                
				// Show the late survey notification
				TouchpointNotifications.showLateNotification(environment.getAppContext());
				
				// Save the date of this survey
				saveLateInDaySurveyDate(nextSurveyTime);
            }
        }
    }


	private boolean createHalfHourSurvey(Calendar startTime,
			Calendar endTime, boolean setExpiryTime) {
		boolean madeSurvey = false;
		
		// The panel day of the window start decides this. When no end date is set
		// numberOfDaysInPanel is 0, so no survey is created on any day.
		if (getDayOfPanel(startTime) > numberOfDaysInPanel()) {
			// If the day is beyond the panel then do nothing
			environment.logDebug("createHalfHourSurvey - doing nothing as panel is over");
		} else {
	        // The id comes from the window start, so the same window always gives the same id.
	        String id = "TP_HALF_HOUR_" + startTime.getTimeInMillis();
	        String title = TouchpointsDateUtils.formatDate(startTime);
	        String subtitle = TouchpointsDateUtils.formatTimeRange(startTime, endTime);
	        String surveyDefinitionId = settings.getString("touchpointsLatestHalfHourSurveyDef");
	        SurveyInstance surveyInstance = SurveyManager.getInstance().makeSurveyInstance(id, 
	                surveyDefinitionId, endTime, false);
	        if (surveyInstance != null) {
	            surveyInstance.setTitle(title);
	            surveyInstance.setSubtitle(subtitle);
	            surveyInstance.setTouchpointsSurveyStartDate(startTime);
	            if (setExpiryTime) { // If we want a half-hour expiry optionally set this
	            	setSurveyExpiry(surveyInstance);
	            }
	            SurveyManager.getInstance().addSurveyInstance(surveyInstance);
	            madeSurvey = true;
	        }
		}
        return madeSurvey;
	}
	
	private boolean createLateInDaySurvey(Calendar surveyTime, boolean setExpiryTime) {
		boolean madeSurvey = false;
		
		if (getDayOfPanel(surveyTime) > numberOfDaysInPanel()) {
			// If the day is beyond the panel then do nothing
			 environment.logDebug("createLateInTheDaySurvey - doing nothing as panel is over");
		} else {
	        // The id comes from the survey time, so the same day and reminder time always give the
	        // same id.
	        String id = "TP_LATE_IN_DAY_" + surveyTime.getTimeInMillis();
	        String title = TouchpointsDateUtils.formatLocalDate(surveyTime);
	        String subtitle = "";
	        String surveyDefinitionId = settings.getString("touchpointsLatestLateInDaySurveyDef");
	        SurveyInstance surveyInstance = SurveyManager.getInstance().makeSurveyInstance(id, 
	                surveyDefinitionId, surveyTime, false);
	        if (surveyInstance != null) {
	            surveyInstance.setTitle(title);
	            surveyInstance.setSubtitle(subtitle);
	            if (setExpiryTime) { // If we want a late-in-the-day expiry, optionally set this
	            	setSurveyExpiry(surveyInstance);
	            }
	            SurveyManager.getInstance().addSurveyInstance(surveyInstance);
	            madeSurvey = true;
	        }
		}
        return madeSurvey;
	}
	
    private void deleteHalfHourSurveys(Calendar fromTime, Calendar toTime) {
   	
    	List<SurveyType> surveyTypes = Arrays.asList(SurveyType.TOUCHPOINTS_HALF_HOUR);
    	List<SurveyInstance> instances =  SurveyManager.getInstance().getPendingSurveys(surveyTypes);
    	
    	for (SurveyInstance instance: instances) {
    		
    		boolean afterFromTime = fromTime == null || instance.getCreatedDate().after(fromTime);
    		boolean beforeToTime = toTime == null || instance.getCreatedDate().before(toTime);
    		
    		if (afterFromTime && beforeToTime)
    			SurveyManager.getInstance().deleteSurveyInstance(instance);
    	}
    }
    
	private void setSurveyExpiry(SurveyInstance surveyInstance) {
        // Set the expiry time to 15 hours from the survey's created time
        Calendar createdTime = surveyInstance.getCreatedDate();
        Calendar expiryTime = (Calendar)createdTime.clone();
        // Fifteen hours matches the thresholds that both generators use to skip surveys. A survey
        // created at 21:00 expires at 12:00 the next day.
        expiryTime.add(Calendar.HOUR_OF_DAY, 15);
        surveyInstance.setExpiryDate(expiryTime);
	}
	
	private void saveLateInDaySurveyDate(Calendar surveyTime) {
		// Save the date of the last generated late survey
		SettingsEditor editor = settings.edit();
		String lastGeneratedTimeString = TouchpointsDateUtils.formatDateTime(surveyTime);
		editor.putString("touchpointsDateOfLastLateInDaySurvey", lastGeneratedTimeString);
		editor.commit();		
	}
	
	//======================================================================================================
	//	Create files for Touchpoints
	//======================================================================================================
	
	// Saves the wake-up and late in the day reminder times as a .dgp file
	private void createSettingsDgpFile() {
		Timestamp modifiedTime = TimeCorrectionManager.getInstance().createRealtimeTimestamp(204);
		Calendar wakeReminderTime = getTouchpointsWakeUpReminderTime();
		Calendar lateReminderTime = getTouchpointsLateInDayReminderTime();
		
		try {
			JSONObject json;
			// The same timestamp string is both the file name and a field in the payload, so the
			// two always match.
			String filename = DgpFileStore.currentTimestamp();
			json = SurveyPayloads.createAlarmSettingsJson(modifiedTime, wakeReminderTime, lateReminderTime, filename);
			// On a JSON error the exception is logged and no file is written.
			environment.getSurveyFileStore().save((new DgpEncoder(json.toString())).encode(), filename);
		} catch (JSONException e1) {
			environment.logError("TouchpointsManager createSettingsDgpFile exception" + e1.getMessage());
		}
	}

	private void createSurveyDayDgpFile(Calendar wakeTime, Calendar sleepTime) {
		Timestamp modifiedTime = TimeCorrectionManager.getInstance().createRealtimeTimestamp(205);
		
		try {
			// The panel day comes from the wake time, else the day after the sleep time, else today
			
			int panelDay;
			if (wakeTime != null)
				panelDay = getDayOfPanel(wakeTime);
			else if (sleepTime != null)
				panelDay = getDayOfPanel(sleepTime) + 1;
			else
				panelDay = getDayOfPanel();

			JSONObject json;
			String filename = DgpFileStore.currentTimestamp();
			json = SurveyPayloads.createSurveyDayJson(modifiedTime, wakeTime, sleepTime, panelDay, filename);
			environment.getSurveyFileStore().save((new DgpEncoder(json.toString())).encode(), filename);
		} catch (JSONException e1) {
			environment.logError("TouchpointsManager createSurveyDayDgpFile exception" + e1.getMessage());
		}
	}	
	
	// ======================================================================================================
	//	TOUCHPOINTS SETTINGS
	// ======================================================================================================
	
	public final String getTouchPointsTutorialVideoUrl() {
		return settings.getString("touchpointsTutorialVideoUrl");
	}

	public final String getTouchPointsShippingVideoUrl() {
		return settings.getString("touchpointsShippingInstructionsUrl");
	}

	public final boolean isTouchpointsEnabled() {
        return settings.getBoolean("touchpointsEnabled");
	}

	public final boolean isTouchpointsLoanDevice() {
        return settings.getBoolean("touchpointsLoanDevice");
	}

}
