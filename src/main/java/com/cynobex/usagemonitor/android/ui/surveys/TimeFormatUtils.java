package com.cynobex.usagemonitor.android.ui.surveys;

import android.content.Context;

import com.cynobex.usagemonitor.android.ui.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Converts between Calendar times and text, for the fixed HH:mm format and for the user's locale
 * format.
 */
public class TimeFormatUtils {
	// Formats the time in the user's locale time format
	public static String formatTime(Calendar calendar, Context context) {
		DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(context);
		return dateFormat.format(calendar.getTime());
	}
	
	// Parse the time from the provided string
	private static Calendar parseTime(DateFormat dateFormat, String time) {
		// On a parse failure this Calendar is returned unchanged, so the caller gets the current
		// date and time instead of an error.
		Calendar cal = Calendar.getInstance(Locale.US);
		
		try
		{
			Calendar dateCal = Calendar.getInstance(Locale.US);
			dateCal.setTime(dateFormat.parse(time));
			
			// Only the hour and minute are taken from the parsed value, and the date stays
			// today's. For example, "07:30" gives today at 07:30:00.000.
			cal.set(Calendar.HOUR_OF_DAY, dateCal.get(Calendar.HOUR_OF_DAY));
			cal.set(Calendar.MINUTE, dateCal.get(Calendar.MINUTE));
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
		}
		catch(ParseException e)
		{
			Utils.logWarning("Failed to parse '" + time + "' using " + dateFormat.toString());
			e.printStackTrace();
		}
		
		return cal;
	}
	
	// Converts a time in the hard-coded HH:mm format
	public static Calendar parseDefaultTime(String time, Context context) {
		SimpleDateFormat defaultsDateFormat = new SimpleDateFormat("HH:mm", Locale.US);
		
		return parseTime(defaultsDateFormat, time);
	}
	
	// Converts a time input by the user in a locale format
	public static Calendar parseUserTime(String time, Context context) {
		DateFormat userLocalDateFormat = android.text.format.DateFormat.getTimeFormat(context);
		
		return parseTime(userLocalDateFormat, time);
	}
}
