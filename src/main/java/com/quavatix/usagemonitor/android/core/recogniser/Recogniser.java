package com.quavatix.usagemonitor.android.core.recogniser;

import android.content.Context;

import java.util.ArrayList;

public interface Recogniser
{
    /**
     * Reasons a request can fail. MufinRecogniser maps licence, signal-level, short-audio and
     * extractor failures onto these.
     */
    public static enum RecogniserError
    {
        GeneralError,
        LicenceError,
        InsufficientData,
        SignalTooLow,
        SignalTooHigh
    }

    /**
     * Called from AsyncRecogniser.onProgressUpdate. An error can arrive without an earlier
     * onStarted, and onResults can receive an empty list.
     */
    public static interface RecogniserListener
    {
        void onStarted();
        void onResults(ArrayList<RecognitionResult> results);
        void onError(RecogniserError error);
    }

    /**
     * Initialise recogniser.
     */
    void initialise(Context context, RecogniserListener listener);

    /**
     * Perform recognition on the data asynchronously, result will be notified to listener on completion.
     */
    void recognise(RecognitionRequest recognitionRequest);

    /**
     * Requests the recogniser update its fingerprint data by adding/removing fingerprints. This will be processed asynchronously against the main
     * processing queue so its result is applied before any future recogniser requests.
     */
    void updateFingerprints(FingerprintUpdateRequest fingerprintUpdateRequest);

    /**
     * @return true if the recogniser is waiting for work, or false if it is performing recognition
     */
    boolean isIdle();

    /**
     * Cancel all queued tasks
     */
    void cancel();

    /**
     *
     * @return the fingerprint IDs.
     */
    String[] getFingerprintIds();

    /**
     * Get the name for a fingerprint identified by id.
     */
    String getFingerprintName(String id);
}
