/*
 * Simple string checks: one tests the shape of an email, and two identical tests check a country
 * against a comma-separated allow-list.
 */
package util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidationUtil {

    /**
     * The pattern is compiled on every call and anchored with ^ and $, so find() must match the
     * whole string. Letters are case-insensitive, and the label after the last dot must be 2 to 6
     * letters.
     */
    public static boolean isValidEmail(String emailStr) {
        Pattern VALID_EMAIL_ADDRESS_REGEX =
                Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(emailStr);
        return matcher.find();
    }

    /**
     * A list that is exactly "ALL" allows every country. Otherwise each entry is trimmed and
     * compared case-sensitively with userCountry, so "MY, SG" with "SG" returns true. Neither "
     * ALL" nor "ALL,MY" counts as the wildcard.
     */
    public static boolean isRemoveAdsAvailableCountry(String countryList, String userCountry) {
        String[] removeAdsCountryList = countryList.split(",");
        boolean result = true;
        if (!(removeAdsCountryList.length == 1 && removeAdsCountryList[0].equals("ALL"))) {
            result = false;
            for (int i=0; i<removeAdsCountryList.length; i++) {
                if (removeAdsCountryList[i].trim().equals(userCountry)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Same rules as isRemoveAdsAvailableCountry, applied to its own list.
     */
    public static boolean isTuneSDKAvailableCountry(String countryList, String userCountry) {
        String[] tuneSDKCountryList = countryList.split(",");
        boolean result = true;
        if (!(tuneSDKCountryList.length == 1 && tuneSDKCountryList[0].equals("ALL"))) {
            result = false;
            for (int i=0; i<tuneSDKCountryList.length; i++) {
                if (tuneSDKCountryList[i].trim().equals(userCountry)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
}
