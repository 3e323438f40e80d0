package com.quavatix.usagemonitor.android.core.recogniser.mufin;

import com.mufin.ears.common.IdentifyResult;
import com.quavatix.usagemonitor.android.core.recogniser.RecognitionRequest;
import com.quavatix.usagemonitor.android.core.recogniser.RecognitionResult;

/**
 * A match the mufin SDK found for a request: the id of the matching fingerprint.
 */
public class IdentifiedResult extends RecognitionResult
{
    private final IdentifyResult result;

    public IdentifiedResult(final RecognitionRequest request, final IdentifyResult result)
    {
        super(request);
        this.result = result;
    }

    @Override
    public String getFingerprintId()
    {
        return result.getId();
    }
}
