package com.ixnenex.sms_over_xmpp;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public final class TestSupport {

    /**
     * Known to the commons backend stand-in (stubs/commons-backend/data.json).
     */
    public static final String USER = "alice";
    public static final String REFRESH_TOKEN = "alice-refresh-token";

    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor();

    /**
     * Stores credentials the way a sign-in would, without posting an auth event.
     */
    public static void storeCredentials(String authToken, String refreshToken) {
        RuntimeEnvironment.getApplication().getSharedPreferences("mdrs_auth", Context.MODE_PRIVATE).edit()
                .putString("username", USER)
                .putString("auth_token", authToken)
                .putString("refresh_token", refreshToken)
                .commit();
    }

    /**
     * Idles the main looper, where the UI and Firebase deliver their callbacks, until the condition
     * holds; fails after 30 seconds.
     */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    public static <T> T await(final Future<T> future) throws Exception {
        idleUntil(future::isDone);
        return future.get();
    }

    /**
     * Runs blocking network work off the main thread, as the app must.
     */
    public static <T> T inBackground(Callable<T> work) throws Exception {
        return await(BACKGROUND.submit(work));
    }
}
