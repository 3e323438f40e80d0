/*
 * Formatting, parsing and date arithmetic helpers for the touchpoints code. The fixed-pattern
 * formatters and parsers use Locale.US, so stored and setting strings keep one layout. formatDate,
 * formatLocalDate and formatTimeRange follow the device locale instead. Each parser logs a
 * ParseException and returns null, and daysBetween and hoursBetween round toward negative
 * infinity.
 */
package com.quavatix.usagemonitor.android.touchpoints;

import android.text.format.DateUtils;

import com.quavatix.usagemonitor.android.UMApplication;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TouchpointsDateUtils {

	public static String formatTime(Calendar date) {

		SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss", Locale.US);
		return timeFormatter.format(date.getTime());
	}

	public static String formatDateTime(Calendar date) {

		SimpleDateFormat dateTimeFormatter = new SimpleDateFormat(
				"yyyy/MM/dd HH:mm:ss", Locale.US);
		return dateTimeFormatter.format(date.getTime());
	}

	public static String formatDate(Calendar date) {
		DateFormat dateFormat = DateFormat.getDateInstance(SimpleDateFormat.FULL);
		return dateFormat.format(date.getTime());
	}
	
	public static String formatTimeRange(Calendar startTime, Calendar endTime) {
		java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(UMApplication.getEnvironment().getContext());
		// The time format follows the device's 12- or 24-hour preference, and the two times are
		// joined with a bare hyphen.
		return timeFormat.format(startTime.getTime()) + "-" + timeFormat.format(endTime.getTime());
	}

	public static String formatLocalDate(Calendar date) {
		// use the user's locale date format
		DateFormat dateFormat = DateFormat.getDateInstance(SimpleDateFormat.FULL);
		return dateFormat.format(date.getTime());
	}
	
	public static Calendar parseDate(String dateString) {

		DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
		Calendar calendar = Calendar.getInstance(Locale.US);
		try {
			Date date = formatter.parse(dateString);
			calendar.setTime(date);
		} catch (ParseException e) {
			UMApplication.getEnvironment().logError("TouchpointsDateUtils parseDate exception " + e.getMessage());
			// Returning null rather than the current time tells the caller that the string did not
			// match yyyy/MM/dd.
			calendar = null;
		}

		return calendar;
	}

	public static Calendar parseTime(String timeString) {

		// A time-only pattern leaves the date at the epoch date, so callers needing today's date
		// must set it themselves, as parseTodaysAlarmTime does.
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.US);
		Calendar calendar = Calendar.getInstance(Locale.US);
		try {
			Date date = formatter.parse(timeString);
			calendar.setTime(date);
		} catch (ParseException e) {
			UMApplication.getEnvironment().logError("TouchpointsDateUtils parseTime exception " + e.getMessage());
			calendar = null;
		}

		return calendar;
	}
	
	public static Calendar parseDateTime(String dateAndTimeString) {

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
		Calendar calendar = Calendar.getInstance(Locale.US);
		try {
			Date date = formatter.parse(dateAndTimeString);
			calendar.setTime(date);
		} catch (ParseException e) {
			UMApplication.getEnvironment().logError("TouchpointsDateUtils parseDateAndTime exception " + e.getMessage());
			calendar = null;
		}

		return calendar;
	}
	
	public static int daysBetween(Calendar startDate, Calendar endDate) {

		// compensate for a daylight saving change between the two dates
		long diff = endDate.getTimeInMillis() - startDate.getTimeInMillis();
		// Counting from midnight in winter to midnight one day later in summer time measures 23
		// hours; adding the one-hour DST_OFFSET difference restores 24 hours and the result 1. A
		// diff of -1.5 days gives -1 - 1 = -2.
		diff = diff + (endDate.get(Calendar.DST_OFFSET) - startDate.get(Calendar.DST_OFFSET));
		
		// round down to whole days
		return diff < 0 
				? diff % DateUtils.DAY_IN_MILLIS == 0 
						? (int)(diff / DateUtils.DAY_IN_MILLIS)
						: ((int)(diff / DateUtils.DAY_IN_MILLIS)) - 1
				: (int)(diff / DateUtils.DAY_IN_MILLIS);
				
	}
	
	public static int hoursBetween(Calendar startDate, Calendar endDate) {
		// There is no DST correction here, so real elapsed time is measured: -30 minutes gives -1
		// and 90 minutes gives 1.
		long diff = endDate.getTimeInMillis() - startDate.getTimeInMillis();
		
		// round down to whole hours
		return diff < 0 
				? diff % DateUtils.HOUR_IN_MILLIS == 0 
						? (int)(diff / DateUtils.HOUR_IN_MILLIS)
						: ((int)(diff / DateUtils.HOUR_IN_MILLIS)) - 1
				: (int)(diff / DateUtils.HOUR_IN_MILLIS);		
	}
	
	/** 
	 * Finds the next half-hour boundary after the given time.
	 * @param fromDate
	 */
	public static Calendar nextHalfHourBoundary(Calendar fromDate) {

		// Working on a clone leaves the caller's calendar untouched.
		Calendar prevHalfHour = (Calendar) fromDate.clone();
		// Rounding down to the start of the current half hour first makes the result strictly
		// later: 10:17:45 gives 10:30, and exactly 10:30:00 gives 11:00.
		if (prevHalfHour.get(Calendar.MINUTE) < 30) {
			prevHalfHour.set(Calendar.MINUTE, 0);
		} else {
			prevHalfHour.set(Calendar.MINUTE, 30);
		}
		prevHalfHour.set(Calendar.SECOND, 0);
		prevHalfHour.set(Calendar.MILLISECOND, 0);

		Calendar nextHalfHour = Calendar.getInstance(Locale.US);
		// The result is a new calendar in the default time zone holding the same instant; from
		// 23:45, the add below yields 00:00 on the next day.
		nextHalfHour.setTime(prevHalfHour.getTime());
		
		// simply add the 30 minutes, even if we've actually rolled over the day
		nextHalfHour.add(Calendar.MINUTE, 30);
		
		return nextHalfHour;
	}

}
