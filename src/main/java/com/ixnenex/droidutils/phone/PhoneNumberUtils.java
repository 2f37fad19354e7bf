package com.ixnenex.droidutils.phone;

public class PhoneNumberUtils {

    /**
     * Keeps the dialable characters of a number (digits and a leading '+'), letters turned into
     * their keypad digits.
     */
    public static String normalizeNumber(String phoneNumber) {
        return android.telephony.PhoneNumberUtils.normalizeNumber(phoneNumber);
    }
}
