/*
 * Stand-in for a serialised fingerprint of the mufin EARS SDK (com.mufin.ears.xtr.Signature), because
 * that proprietary SDK can't be had here.
 */
package com.mufin.ears.xtr;

import java.nio.ByteBuffer;

public class Signature {

    private final ByteBuffer data;

    public Signature(ByteBuffer data) {
        this.data = data;
    }

    public Fingerprint getFingerprint() {
        return new Fingerprint(data);
    }
}
