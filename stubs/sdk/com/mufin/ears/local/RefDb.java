/*
 * Stand-in for the reference fingerprint database of the mufin EARS SDK (com.mufin.ears.local.RefDb),
 * because that proprietary SDK and its native engine can't be had here. It is licence-checked and no
 * licence is accepted here (see License), so none can be made.
 */
package com.mufin.ears.local;

import com.mufin.ears.common.IdentifyResult;
import com.mufin.ears.common.LicenseException;
import com.mufin.ears.xtr.Fingerprint;

import java.util.List;

public class RefDb {

    public enum EarsAddMode {
        EARS_REPLACE
    }

    public RefDb(int capacity) throws LicenseException {
        throw new LicenseException("RefDb is not licensed");
    }

    public static String version() {
        return "stand-in";
    }

    /** Never reached: no RefDb exists without a licence. */
    public void reset() {
    }

    public void add(Fingerprint fingerprint, EarsAddMode mode) throws LicenseException {
        throw new LicenseException("RefDb is not licensed");
    }

    public int search(Fingerprint fingerprint, int maxResults, List<IdentifyResult> results) throws LicenseException {
        throw new LicenseException("RefDb is not licensed");
    }
}
