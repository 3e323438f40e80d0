/*
 * Stand-in for a match found by the mufin EARS SDK (com.mufin.ears.common.IdentifyResult), because
 * that proprietary SDK can't be had here: the id of the matching reference fingerprint and the
 * confidence of the match.
 */
package com.mufin.ears.common;

public class IdentifyResult {

    private final String id;
    private final float confidence;

    public IdentifyResult(String id, float confidence) {
        this.id = id;
        this.confidence = confidence;
    }

    public String getId() {
        return id;
    }

    public float getConfidence() {
        return confidence;
    }
}
