/*
 * Keeps at most one progress dialog, in a static field: a show dismisses the previous dialog
 * first, and a dismiss clears the field. All work on the field and on the dialogs runs inside
 * runOnUiThread, so calls from any thread take effect on the UI thread in the order they were
 * posted.
 */
package com.ixnenex.droidutils.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Progress and error dialogs, shown on the UI thread of the activity given. A null activity (a
 * fragment already detached) shows nothing.
 */
public class DialogUtils {

    /**
     * Read and written only in the Runnables posted to the UI thread; it keeps its activity's
     * dialog referenced until it is dismissed.
     */
    private static ProgressDialog sProgressDialog;

    public static void showProgressDialogOnUIThread(Activity activity) {
        showProgressDialogOnUIThread(activity, "Please wait...");
    }

    public static void showProgressDialogOnUIThread(final Activity activity, final String message) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without this, a second show would leave the first dialog on screen with nothing
                // left to dismiss it.
                dismissProgressDialog();
                // Indeterminate and not cancelable, so Back cannot close it; only a dismiss call
                // does.
                sProgressDialog = ProgressDialog.show(activity, null, message, true, false);
            }
        });
    }

    public static void dismissProgressDialogOnUIThread(Activity activity) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
            }
        });
    }

    private static void dismissProgressDialog() {
        if (sProgressDialog != null) {
            sProgressDialog.dismiss();
            // Cleared so that a second dismiss does nothing.
            sProgressDialog = null;
        }
    }

    public static void showErrorOnUIThread(Activity activity, String message) {
        showErrorOnUIThread(activity, message, null);
    }

    /**
     * The listener, if any, runs when the dialog's OK button is tapped.
     */
    public static void showErrorOnUIThread(final Activity activity, final String message,
                                           final DialogInterface.OnClickListener listener) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each call builds a new dialog, and error dialogs are not tracked, so several can
                // stack up. Since it cannot be cancelled, only OK closes it, and with a null
                // listener OK just dismisses it.
                new AlertDialog.Builder(activity)
                        .setTitle("Error")
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton("OK", listener)
                        .show();
            }
        });
    }
}
