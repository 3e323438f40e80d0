package com.cynobex.usagemonitor.android;

import com.cynobex.usagemonitor.android.util.TimestampFormatter;
import com.quavatix.usagemonitor.android.UMApplication;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide buffer of JSON error reports, kept until drainErrors hands them over.
 */
public class ErrorLog {
    private static ErrorLog instance;

    private JSONArray errors;

    private ErrorLog() {
        this.errors = new JSONArray();
    }

    /**
     * Created on first use. The synchronized method ensures only one instance.
     */
    public static synchronized ErrorLog getInstance()
    {
        if (instance == null)
        {
            instance = new ErrorLog();
        }
        return instance;
    }

    public void log(String message) { log(message, null); }
    /**
     * Never throws. A report that fails to build is dropped. Each report has a time, plus a
     * message and stack trace when given.
     */
    public void log(String message, Throwable throwable) {
        try {
            JSONObject errorReport = new JSONObject();

            if (throwable != null) {
                JSONArray stackTrace = this.buildStackTrace(throwable);
                errorReport.put("stacktrace", stackTrace);
            }

            // A corrected timestamp is used only when both the environment and time correction are
            // ready.
            if (UMApplication.getEnvironment() != null && TimeCorrectionManager.isInitialized() == true) {
                TimestampNet4 timestamp = TimeCorrectionManager.getInstance().createRealtimeTimestamp(90);
                timestamp.writeTo(errorReport, "time");
            } else {
                // Fallback if the environment is not yet initialized.
                // Initialisation errors do happen, so we still need to be able to log the error text
                String deviceTimeString = TimestampFormatter.formatTimestamp(new Date());
                errorReport.put("time", deviceTimeString);
            }

            if (message != null) {
                errorReport.put("message", message);
            }

            // The lock is needed because drainErrors swaps this array.
            synchronized (this) {
                this.errors.put(errorReport);
            }
        } catch (JSONException _ex) {
            // We couldn't log. But don't throw an exception while logging an exception
        }
    }

    /**
     * Returns the reports in logging order and leaves the buffer empty.
     */
    public JSONArray drainErrors() {
        JSONArray drained = new JSONArray();

        // We've got to synchronize to push all of the current errors to the output array, and replace the errors
        // array within the same synchronized block, or we could lose errors. No-one else can get at this.errors
        // in the meantime
        synchronized (this) {
            for (int i = 0; i < this.errors.length(); i++) {
                try {
                    drained.put(this.errors.get(i));
                } catch (JSONException _achoo) {
                }
            }

            this.errors = new JSONArray();
        }

        return drained;
    }

    /**
     * The first entry is "Class: message", then one "class.method (file:line)" entry per frame.
     * Causes are not included.
     */
    private JSONArray buildStackTrace(Throwable throwable) {
        JSONArray stackTrace = new JSONArray();
        StackTraceElement[] elements = throwable.getStackTrace();

        String exceptionClass = throwable.getClass().getName();

        stackTrace.put(exceptionClass + ": " + throwable.getMessage());

        if (elements != null) {
            for(int i = 0; i < elements.length; i++) {

                String element = elements[i].getClassName() + "." + elements[i].getMethodName() + " (" + elements[i].getFileName() + ":" + elements[i].getLineNumber() + ")";

                stackTrace.put(element);
            }
        }

        return stackTrace;
    }
}
