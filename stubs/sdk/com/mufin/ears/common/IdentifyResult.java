/*
 * Stand-in for a match found by the mufin EARS SDK (com.mufin.ears.common.IdentifyResult), because
 * that proprietary SDK can't be had here: the id of the matching reference fingerprint and the
 * confidence of the match. None is made here: RefDb.search is refused without a licence (see
 * License).
 */
package com.mufin.ears.common;

public class IdentifyResult {

    private String id;
    private float confidence;

    public String getId() {
        return id;
    }

    public float getConfidence() {
        return confidence;
    }
}
