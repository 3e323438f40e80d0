package com.cynobex.usagemonitor.android.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.cynobex.usagemonitor.android.util.TimestampFormatter;

import java.text.DateFormat;
import java.util.Date;

/**
 * Logging, e-mail, phone and date helpers shared by the screens.
 */
public class Utils
{
    private static final String TAG = "UsageMonitor";

    public static void logDebug(String message)
    {
        Log.d(TAG, message);
    }

    public static void logInfo(String message)
    {
        Log.i(TAG, message);
    }

    public static void logWarning(String message)
    {
        Log.w(TAG, message);
    }

    /** Opens the user's e-mail app with a new message to the given address. */
    public static void sendEmail(Context context, String to, String subject, String body)
    {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(Intent.createChooser(intent, null));
    }

    /** Opens the dialler with the number filled in; the user places the call. */
    public static void makePhoneCall(Context context, String number)
    {
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
    }

    /** The technical form used in reports and on the support screen. */
    public static String formatTimestamp(Date date)
    {
        return TimestampFormatter.formatTimestamp(date);
    }

    /** Date and time in the user's locale, for display. */
    public static String formatLocalDateTime(Date date)
    {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }
}
