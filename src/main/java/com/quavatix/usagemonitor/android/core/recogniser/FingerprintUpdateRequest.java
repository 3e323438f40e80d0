/*
 * Pairs the fingerprints to add with the IDs to remove in one update. Both lists are kept as
 * passed, and MufinRecogniser's handleFingerprintUpdate reads both of them.
 */
package com.quavatix.usagemonitor.android.core.recogniser;

import java.util.List;

public class FingerprintUpdateRequest
{
    private final List<FingerprintData> toAdd;
    private final List<String> toRemove;

    public FingerprintUpdateRequest(final List<FingerprintData> toAdd, final List<String> toRemove)
    {
        this.toAdd = toAdd;
        this.toRemove = toRemove;
    }

    public List<FingerprintData> getToAdd()
    {
        return toAdd;
    }

    public List<String> getToRemove()
    {
        return toRemove;
    }
}
