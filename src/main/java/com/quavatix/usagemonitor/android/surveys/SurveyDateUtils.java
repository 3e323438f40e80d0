/*
 * Static helpers that turn Calendar values into fixed-pattern strings and parse such strings back.
 * Each pattern uses slashes for dates and 24-hour fields for times. Each parser returns null
 * instead of throwing when the text does not match; the failure is logged through the application
 * environment, so callers must check for null.
 */
package com.quavatix.usagemonitor.android.surveys;

import com.quavatix.usagemonitor.android.UMApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SurveyDateUtils {

    public static String formatDate( Calendar date ) {
        // Each call builds its own SimpleDateFormat, so no formatter state is shared between
        // calls. Locale.US keeps the digits and separators fixed whatever the device language.
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat( "yyyy/MM/dd", Locale.US );
        return dateTimeFormat.format( date.getTime() );
    }

    public static String formatTime( Calendar date ) {
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat( "HH:mm:ss", Locale.US );
        return dateTimeFormat.format( date.getTime() );
    }

    /**
     * Parses in the device's default time zone. SimpleDateFormat is lenient by default, so a field
     * out of range rolls into the next unit rather than failing, and text after a matching prefix
     * is ignored.
     */
    public static Calendar parseDateAndTime(String formattedDateAndTime) {
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss", Locale.US );

        // The Calendar only holds the parsed instant; it is replaced by null when parsing fails.
        Calendar calendar = Calendar.getInstance(Locale.US);
        try{
            Date date = dateTimeFormat.parse( formattedDateAndTime );
            calendar.setTime( date );
        }
        catch( ParseException e ) {
            UMApplication.getEnvironment().logError("SurveyDateUtils parseDateAndTime exception " + e.getMessage() );
            calendar = null;
        }
        return  calendar;
    }

    public static Calendar parseDate(String formattedDate) {
        SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy/MM/dd", Locale.US );

        Calendar calendar = Calendar.getInstance(Locale.US);
        try{
            Date date = dateFormat.parse( formattedDate );
            calendar.setTime( date );
        }
        catch( ParseException e ) {
            UMApplication.getEnvironment().logError("SurveyDateUtils parseDate exception " + e.getMessage() );
            calendar = null;
        }
        return  calendar;
    }


    /**
     * Only the time fields are given, so the date part of the result falls back to the epoch day
     * rather than today.
     */
    public static Calendar parseTime(String formattedTime) {
        SimpleDateFormat timeFormat = new SimpleDateFormat( "HH:mm:ss", Locale.US );

        Calendar calendar = Calendar.getInstance(Locale.US);
        try{
            Date date = timeFormat.parse( formattedTime );
            calendar.setTime( date );
        }
        catch( ParseException e ) {
            UMApplication.getEnvironment().logError("SurveyDateUtils parseTime exception " + e.getMessage() );
            calendar = null;
        }
        return  calendar;
    }
}
