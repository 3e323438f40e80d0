/*
 * Base for one recognition match, tied to the request that produced it. Subclasses supply the
 * fingerprint ID, and getRank returns -1 unless a subclass overrides it.
 */
package com.quavatix.usagemonitor.android.core.recogniser;

public abstract class RecognitionResult
{

    private final RecognitionRequest request;

    public RecognitionResult(final RecognitionRequest request)
    {
        this.request = request;
    }

    public abstract String getFingerprintId();

    public int getRank()
    {
        return -1;
    }
}
