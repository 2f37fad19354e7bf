package com.ixnenex.droidutils;

public class IntegerUtils {

    /**
     * Negative, zero or positive as lhs is less than, equal to or greater than rhs.
     */
    public static int compare(int lhs, int rhs) {
        return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
    }
}
