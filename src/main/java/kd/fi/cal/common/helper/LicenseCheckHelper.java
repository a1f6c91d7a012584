/*
 * Refuses every gray-licence feature check: checkGrayLicense returns false whatever feature number
 * it gets.
 */
package kd.fi.cal.common.helper;

/**
 * Stand-in of the licence check: no licence can be had here, so it always refuses; the gated
 * features stay off.
 */
public class LicenseCheckHelper {
    public static boolean checkGrayLicense(String featureNumber) {
        return false;
    }
}
