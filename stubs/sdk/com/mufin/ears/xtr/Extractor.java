/*
 * Stand-in for the fingerprint extractor of the mufin EARS SDK (com.mufin.ears.xtr.Extractor), because
 * that proprietary SDK and its native engine can't be had here. It is licence-checked and no licence
 * is accepted here (see License), so none can be made.
 */
package com.mufin.ears.xtr;

import com.mufin.ears.common.LicenseException;

public class Extractor {

    public Extractor(int sampleRate, int channels) throws LicenseException {
        throw new LicenseException("Extractor is not licensed");
    }

    public int assign(Fingerprint fingerprint) throws LicenseException {
        throw new LicenseException("Extractor is not licensed");
    }

    /** Never reached: no Extractor exists without a licence. */
    public int granularity() {
        return 0;
    }

    public int push(short[] chunk) throws LicenseException {
        throw new LicenseException("Extractor is not licensed");
    }

    /** Frees the native memory, of which the stand-in has none. */
    public static void destroy(Extractor extractor) {
    }
}
