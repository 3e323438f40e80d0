/*
 * Stand-in for the mufin EARS SDK's licence failure (com.mufin.ears.common.LicenseException),
 * because that proprietary SDK can't be had here.
 */
package com.mufin.ears.common;

public class LicenseException extends Exception {

    public LicenseException(String message) {
        super(message);
    }
}
