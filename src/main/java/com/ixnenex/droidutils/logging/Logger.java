/*
 * Sends android.util.Log output under the one tag fixed at construction.
 */
package com.ixnenex.droidutils.logging;

import android.util.Log;

/**
 * android.util.Log under one tag.
 */
public class Logger {

    private final String mTag;

    public Logger(String tag) {
        mTag = tag;
    }

    public void e(Throwable throwable) {
        // String.valueOf turns a null message into the text "null"; the stack trace is logged with
        // it.
        Log.e(mTag, String.valueOf(throwable.getMessage()), throwable);
    }

    public void d(String message) {
        Log.d(mTag, message);
    }

    public void d(Throwable throwable) {
        Log.d(mTag, String.valueOf(throwable.getMessage()), throwable);
    }
}
