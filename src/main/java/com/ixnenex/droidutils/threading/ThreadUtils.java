/*
 * Sleeps the calling thread for whole seconds.
 */
package com.ixnenex.droidutils.threading;

public class ThreadUtils {

    public static void sleep(int seconds) {
        try {
            // The 1000L makes the product a long, so a large count does not overflow int. An
            // interrupt ends the sleep early, and the flag is set again so the caller can still
            // see it.
            Thread.sleep(seconds * 1000L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
