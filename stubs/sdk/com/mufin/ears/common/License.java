/*
 * Stand-in for the licence manager of the mufin EARS SDK (com.mufin.ears.common.License), because
 * that proprietary SDK and its native libraries can't be had here. The licence check stays in
 * force: register refuses a licence with an expired product or without a signature. A signature
 * can only be checked with the vendor's key, which is not here, so no licence is ever accepted and
 * every licence-checked call of this stand-in SDK is refused with LicenseException.
 */
package com.mufin.ears.common;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class License {

    /**
     * The licence text holds one entry per product (Registration_Code, Mufin_Product_Id,
     * Expiry_Date lines with quoted values), then "#--" and the signature line "#<signature>".
     */
    public static void register(Context context, String licence, String licensee) throws LicenseException {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        String product = null;
        for (String line : licence.split("\r?\n")) {
            if (line.startsWith("Mufin_Product_Id;")) {
                product = value(line);
            } else if (line.startsWith("Expiry_Date;") && value(line).compareTo(today) < 0) {
                throw new LicenseException("Licence of product " + product + " expired on " + value(line));
            }
        }
        int end = licence.indexOf("#--");
        if (end < 0 || licence.substring(end + 3).replace("#", "").trim().isEmpty()) {
            throw new LicenseException("Licence is not signed");
        }
        throw new LicenseException("Licence signature of " + licensee + " cannot be verified");
    }

    /** Refused: no product is licensed. */
    public static void registerComponent(int productId, String key) throws LicenseException {
        throw new LicenseException("Product " + productId + " is not licensed");
    }

    private static String value(String line) {
        return line.substring(line.indexOf(';') + 1).replace("\"", "").trim();
    }
}
