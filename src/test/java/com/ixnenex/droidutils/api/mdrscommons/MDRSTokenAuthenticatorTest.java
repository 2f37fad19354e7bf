/*
 * Checks how MDRSTokenAuthenticator handles a rejected auth token. With a refresh token the
 * backend accepts, the rejected call is replayed with fresh tokens, and those tokens are stored
 * with a future expiry. With a refresh token the backend refuses, the user is signed out and told
 * through one notification. With no refresh token, the 401 goes back to the caller untouched. Each
 * test seeds the "mdrs_auth" preferences through TestSupport.storeCredentials and runs blocking
 * calls through TestSupport.inBackground.
 */
package com.ixnenex.droidutils.api.mdrscommons;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.sms_over_xmpp.MainActivity;
import com.ixnenex.sms_over_xmpp.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MDRSTokenAuthenticatorTest {

    /**
     * Sends one fixed Payment with the given auth token and returns the raw Retrofit response, so
     * callers can check both the status code and the request that was finally sent; the blocking
     * execute() runs on TestSupport's background thread.
     */
    private static Response<MDRSApiResponse<Payment>> savePayment(final String authToken) throws Exception {
        final Payment payment = new Payment("GPA.1", "pkg", "pro_monthly", 1500, "token-1", "payload", "$1.99", false);
        return TestSupport.inBackground(() -> AppDelegateBase.getInstance().getMdrsCommonsApi()
                .savePayment(authToken, payment).execute());
    }

    @Test
    public void rejectedCallRefreshesTheTokensAndIsReplayed() throws Exception {
        TestSupport.storeCredentials("stale", TestSupport.REFRESH_TOKEN);
        Response<MDRSApiResponse<Payment>> response = savePayment("stale");

        assertTrue(response.isSuccess());
        String authToken = MDRSAuthPreferences.Instance.getAuthToken();
        assertNotEquals("stale", authToken);
        // The request that produced the response carries the newly stored token in its auth
        // header, not the "stale" one passed in, so the replay rewrote the header.
        assertEquals(authToken, response.raw().request().header(MDRSCommonsApi.HEADER_AUTH_TOKEN_NAME));
        assertNotEquals(TestSupport.REFRESH_TOKEN, MDRSAuthPreferences.Instance.getRefreshToken());
        // This is read straight from the preferences file; the default of 0 makes the check fail
        // if no expiry was written.
        long expire = RuntimeEnvironment.getApplication().getSharedPreferences("mdrs_auth", Context.MODE_PRIVATE)
                .getLong("auth_token_expire", 0);
        assertTrue(expire > System.currentTimeMillis());
    }

    @Test
    public void refusedRefreshSignsOutAndNotifies() throws Exception {
        TestSupport.storeCredentials("stale", "unknown-refresh-token");
        // Calls the refresh directly; it returns false when the backend refuses the refresh token.
        assertFalse(TestSupport.inBackground(MDRSTokenAuthenticator::authenticateWithRefreshToken));

        assertFalse(MDRSAuthPreferences.Instance.isAuthenticated());
        assertNull(MDRSAuthPreferences.Instance.getRefreshToken());
        NotificationManager notificationManager = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(notificationManager).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals("Authentication Error", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Texber", notification.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void withoutRefreshTokenTheRejectionReachesTheCaller() throws Exception {
        // With a null refresh token there is nothing to refresh with, so the stored auth token
        // must stay "stale".
        TestSupport.storeCredentials("stale", null);
        assertEquals(401, savePayment("stale").code());
        assertEquals("stale", MDRSAuthPreferences.Instance.getAuthToken());
    }
}
