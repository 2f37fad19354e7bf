/*
 * Returns the app's package name through the AppDelegateBase instance, so it works only after the
 * Application object has been constructed.
 */
package com.ixnenex.droidutils;

public class ApplicationUtils {

    public static String getPackageName() {
        return AppDelegateBase.getInstance().getPackageName();
    }
}
