/*
 * Runs recogniser requests one at a time on a queued background task and turns what they report
 * into listener callbacks. recognise and updateFingerprints wrap their argument in an AsyncRequest
 * and enqueue it. processElement takes each element in turn, calls reset, then dispatches to
 * handleRecognition or handleFingerprintUpdate according to the request type. Subclasses report
 * through publishProgress with RecogniserProgress objects, which onProgressUpdate maps to
 * onStarted, onResults or onError. The processing flag is set around each element, and isIdle
 * reads it.
 */
package com.quavatix.usagemonitor.android.core.recogniser;

import android.content.Context;

import com.quavatix.usagemonitor.android.UMApplication;
import com.quavatix.usagemonitor.android.asynctask.QueuedAsyncTask;

import java.util.ArrayList;

/**
 * Base for recognisers that run requests on a QueuedAsyncTask. Recognitions and fingerprint
 * updates both go through enqueue into one queue, so an update is applied before any
 * recognition queued after it. Results reach the listener through onProgressUpdate.
 */
public abstract class AsyncRecogniser extends QueuedAsyncTask<AsyncRecogniser.AsyncRequest, AsyncRecogniser.RecogniserProgress> implements Recogniser
{
    /**
     * Null until initialise runs; while it is null, onProgressUpdate discards every progress
     * object.
     */
    private RecogniserListener listener;
    /**
     * Volatile so that isIdle, called from another thread, sees the writes made in processElement.
     */
    private volatile boolean processing;
    @Override
    public void initialise(final Context context, final RecogniserListener listener)
    {
        // The listener is set before execute() so progress from the first queued request is not
        // dropped by the null check in onProgressUpdate.
        this.listener = listener;
        execute();
    }

    @Override
    public boolean isIdle()
    {
        // A cancelled recogniser is never idle, even when nothing is being processed.
        return !isCancelled() && !processing;
    }

    @Override
    public void recognise(RecognitionRequest recognitionRequest)
    {
        // Each AsyncRequest constructor rejects null with IllegalArgumentException, so a null
        // request fails here on the caller's thread and never enters the queue.
        enqueue(new AsyncRequest(recognitionRequest));
    }

    @Override
    public void updateFingerprints(FingerprintUpdateRequest fingerprintUpdateRequest)
    {
        enqueue(new AsyncRequest(fingerprintUpdateRequest));
    }

    @Override
    protected void processElement(AsyncRequest asyncRequest)
    {
        UMApplication.getEnvironment().logDebug("AsyncRecogniser processInBackground()");
        processing = true;
        // reset runs before every request of either type, so the subclass's state is prepared
        // before the handler runs. In MufinRecogniser this performs the first fingerprint load and
        // does nothing after that.
        reset();
        switch (asyncRequest.getType()) {
            case Recognition:
                handleRecognition(asyncRequest.getRecognitionRequest());
                break;
            case FingerprintUpdate:
                handleFingerprintUpdate(asyncRequest.getFingerprintUpdateRequest());
                {
                    // The ID count is null-safe, so a null array is logged as 0 IDs.
                    String[] ids = getFingerprintIds();
                    //noinspection ConstantConditions
                    UMApplication.getEnvironment().logDebug("AsyncRecogniser " + (ids == null ? 0 : ids.length) + " IDs after update: " +
                            ids);
                }
                break;
        }
        processing = false;
    }

    @Override
    public void cancel()
    {
        super.cancel();
    }

    @Override
    protected void onProgressUpdate(RecogniserProgress... progress) {
        super.onProgressUpdate(progress);
        // Only the first element of the progress array is used, and an empty array is ignored.
        if (listener != null && progress.length > 0) {
            RecogniserProgress prog = progress[0];
            switch (prog.getType()) {
                case Complete:
                    listener.onResults(prog.getResults());
                    break;
                case Error:
                    listener.onError(prog.getError());
                    break;
                case Started:
                    listener.onStarted();
                    break;
            }
        }
    }

    protected abstract void reset();

    protected abstract void handleRecognition(RecognitionRequest recognitionRequest);

    protected abstract void handleFingerprintUpdate(FingerprintUpdateRequest fingerprintUpdateRequest);

    /**
     * Carries one outcome of a request. Results are set only for Complete and an error only for
     * Error, and a getter called on the wrong type throws IllegalStateException. For example, a
     * progress built from RecogniserError.SignalTooLow has type Error, so getError returns that
     * value and getResults throws.
     */
    public static class RecogniserProgress
    {
        public enum ProgressType
        {
            Started,
            Complete,
            Error
        }
        private final ProgressType type;
        private ArrayList<RecognitionResult> results;
        private RecogniserError error;

        public RecogniserProgress(final ArrayList<RecognitionResult> results)
        {
            this(ProgressType.Complete);
            this.results = results;
        }

        public RecogniserProgress(final RecogniserError error)
        {
            this(ProgressType.Error);
            this.error = error;
        }

        /**
         * Create progress to notify the user that recognition is underway. When recognition has finished another progress object will be created.
         */
        public RecogniserProgress(final ProgressType type)
        {
            this.type = type;
        }

        public ProgressType getType()
        {
            return type;
        }

        public ArrayList<RecognitionResult> getResults()
        {
            requireType(ProgressType.Complete);
            return results;
        }

        public RecogniserError getError()
        {
            requireType(ProgressType.Error);
            return error;
        }

        private void requireType(final ProgressType expectedType)
        {
            if (!type.equals(expectedType))
            {
                throw new IllegalStateException("Type must be " + expectedType);
            }
        }
    }

    /**
     * Holds exactly one of the two request kinds. Because each constructor rejects null and sets
     * the other field to null, getType can tell the kind from which field is non-null.
     */
    public static class AsyncRequest
    {
        private final RecognitionRequest recognitionRequest;
        private final FingerprintUpdateRequest fingerprintUpdateRequest;
        public AsyncRequest(RecognitionRequest recognitionRequest)
        {
            if (recognitionRequest == null)
                throw new IllegalArgumentException("recognitionRequest cannot be null");
            this.recognitionRequest = recognitionRequest;
            this.fingerprintUpdateRequest = null;
        }

        public AsyncRequest(FingerprintUpdateRequest fingerprintUpdateRequest)
        {
            if (fingerprintUpdateRequest == null)
                throw new IllegalArgumentException("fingerprintUpdateRequest cannot be null");
            this.recognitionRequest = null;
            this.fingerprintUpdateRequest = fingerprintUpdateRequest;
        }

        public RecognitionRequest getRecognitionRequest()
        {
            return recognitionRequest;
        }

        public FingerprintUpdateRequest getFingerprintUpdateRequest()
        {
            return fingerprintUpdateRequest;
        }

        public RequestType getType()
        {
            // For example, an instance built from a FingerprintUpdateRequest has a null
            // recognitionRequest, so this returns FingerprintUpdate.
            return recognitionRequest != null ? RequestType.Recognition : RequestType.FingerprintUpdate;
        }

        public static enum RequestType
        {
            Recognition,
            FingerprintUpdate
        }
    }

}
