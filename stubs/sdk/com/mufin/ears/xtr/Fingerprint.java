/*
 * Stand-in for an audio fingerprint of the mufin EARS SDK (com.mufin.ears.xtr.Fingerprint), because
 * that proprietary SDK and its native engine can't be had here. Its licence-checked calls are refused:
 * no licence is accepted here (see License).
 */
package com.mufin.ears.xtr;

import com.mufin.ears.common.LicenseException;

import java.nio.ByteBuffer;

public class Fingerprint {

    private final ByteBuffer data;

    public Fingerprint(String id, int durationMs) throws LicenseException {
        throw new LicenseException("Fingerprint is not licensed");
    }

    /** A fingerprint unpacked from its serialised form (see Signature). */
    Fingerprint(ByteBuffer data) {
        this.data = data;
    }

    public void id(String id) throws LicenseException {
        throw new LicenseException("Fingerprint is not licensed");
    }

    /** Never reached: no fingerprint can be assigned audio without a licence. */
    public void reset() {
    }

    /** Frees the native memory, of which the stand-in has none. */
    public static void destroy(Fingerprint fingerprint) {
    }
}
