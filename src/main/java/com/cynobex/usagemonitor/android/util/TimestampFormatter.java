package com.cynobex.usagemonitor.android.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats dates as local ISO-8601 text with milliseconds and the zone offset, for example
 * "2016-03-01T14:05:09.120+0000".
 */
public class TimestampFormatter {

    private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * A new formatter per call, since SimpleDateFormat is not thread safe.
     */
    public static String formatTimestamp(Date date) {
        return new SimpleDateFormat(PATTERN, Locale.US).format(date);
    }
}
