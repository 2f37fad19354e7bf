/*
 * The app's Application: runs the AppDelegateBase setup and then starts Firebase once per process.
 */
package com.ixnenex.sms_over_xmpp;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.sms_over_xmpp.repositories.firebase.FirebaseClient;

public class AppDelegate extends AppDelegateBase {

    /**
     * Firebase's configuration can be set once per process only.
     */
    private static boolean sFirebaseInitialized;

    public static AppDelegate getInstance() {
        // Throws ClassCastException if the running application is another AppDelegateBase
        // subclass.
        return (AppDelegate) AppDelegateBase.getInstance();
    }

    @Override
    public void onCreate() {
        // The base setup, including its blocking network call, finishes before Firebase starts.
        super.onCreate();
        // The static flag keeps initialize from running twice in one process.
        if (!sFirebaseInitialized) {
            sFirebaseInitialized = true;
            FirebaseClient.Instance.initialize();
        }
    }
}
