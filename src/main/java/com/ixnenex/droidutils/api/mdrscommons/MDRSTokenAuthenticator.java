/*
 * Renews expired sessions for OkHttp: when a request comes back unauthorized, authenticate trades
 * the stored refresh token for a new token set through MDRSCommonsApi.generateAccessToken and
 * replays the request with the new authtoken header. authenticateWithRefreshToken is static and
 * synchronized, so renewals from all threads run one at a time and share the retryCount field. A
 * successful renewal writes the new tokens into MDRSAuthPreferences, while a rejected one clears
 * those preferences and shows a notification instead. Exceptions during renewal are retried by
 * recursion, bounded by MAX_RETRY.
 */
package com.ixnenex.droidutils.api.mdrscommons;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.NotificationUtils;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.threading.ThreadUtils;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Route;

import retrofit2.Call;
import retrofit2.Response;

public class MDRSTokenAuthenticator implements Authenticator {

    private static final String TAG = MDRSTokenAuthenticator.class.getSimpleName();
    /**
     * Resolved when the class is first loaded, so the AppDelegateBase instance must exist before
     * any use of this class.
     */
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);
    /**
     * Counts retries after the first attempt: on repeated exceptions retryCount reaches 1, 2, 3
     * and 4, and only 4 fails the <= MAX_RETRY test, so at most four calls are made.
     */
    public static final int MAX_RETRY = 3;
    private static int retryCount = 0;

    /**
     * Return true if did complete without problems, otherwise false
     */
    public static synchronized boolean authenticateWithRefreshToken() {
        // The renewal call below uses execute, which blocks the calling thread until the server
        // answers.
        MDRSCommonsApi mdrsCommonsApi = AppDelegateBase.getInstance().getMdrsCommonsApi();
        String refreshToken = MDRSAuthPreferences.Instance.getRefreshToken();
        // This returns before retryCount is touched, so a missing token neither counts as an
        // attempt nor leads to a retry.
        if (StringUtils.isBlank(refreshToken)) {
            return false;
        }
        try {
            // The counter is static, so callers take turns. The finally block resets it only after
            // the nested calls return, so it keeps growing through the recursion.
            retryCount++;
            Call<MDRSApiResponse<LoginToken>> generateAccessTokenCall = mdrsCommonsApi.generateAccessToken(refreshToken);
            Response<MDRSApiResponse<LoginToken>> loginTokenResponse = generateAccessTokenCall.execute();
            // All three values are replaced together, so the next renewal sends the new refresh
            // token rather than the one just used.
            if (loginTokenResponse.isSuccess()){
                LoginToken loginToken = loginTokenResponse.body().getResult();
                MDRSAuthPreferences.Instance.setAuthToken(loginToken.getToken());
                MDRSAuthPreferences.Instance.setAuthTokenExpire(loginToken.getExpires());
                MDRSAuthPreferences.Instance.setRefreshToken(loginToken.getRefreshToken());
                return true;
            } else {
                // A server rejection is not retried: the stored session is cleared and the user is
                // asked to sign in again through a notification.
                String errorBody = loginTokenResponse.errorBody().string();
                logger.e(new Exception(errorBody));
                // Authentication Error To The User
                MDRSAuthPreferences.Instance.clear();
                String appName = AppDelegateBase.getInstance().getMdrsApplication().getDisplayName();
                NotificationUtils.showNotification(android.R.drawable.stat_notify_error,
                        appName, "Authentication Error", "You have been sign out of your account. Click here to re-enter your credentials.");
                return false;
            }
        } catch (Exception e) {
            logger.e(e);
            // The lock is reentrant, so the recursive call runs on the same thread and its result
            // is returned unchanged.
            if (retryCount <= MAX_RETRY) {
                ThreadUtils.sleep(10);
                return authenticateWithRefreshToken();
            }
        } finally {
            // Reset so that the next caller, or the caller after a success or rejection, starts
            // counting from zero.
            retryCount = 0;
        }
        return false;
    }

    @Override
    public Request authenticate(Route route, okhttp3.Response response) throws IOException {
        // OkHttp calls this with the unauthorized response; returning a request makes it retry,
        // and returning null hands the failure back to the caller.
        String refreshToken = MDRSAuthPreferences.Instance.getRefreshToken();
        // A rejected refresh call goes back to authenticateWithRefreshToken instead of refreshing
        // again, which would recurse without end.
        boolean refreshCall = response.request().header(MDRSCommonsApi.HEADER_REFRESH_TOKEN) != null;
        // A blank refresh token skips renewal entirely and lets the rejection reach the caller.
        if (!refreshCall && !StringUtils.isBlank(refreshToken)) {
            boolean success = authenticateWithRefreshToken();
            if (success) {
                // header() replaces any existing authtoken value rather than adding a second
                // header, so the retried request carries only the fresh token.
                return response.request().newBuilder().header(MDRSCommonsApi.HEADER_AUTH_TOKEN_NAME, MDRSAuthPreferences.Instance.getAuthToken()).build();
            }
        }
        return null; // null indicates no attempt to authenticate
    }
}
