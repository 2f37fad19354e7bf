/*
 * Keeps the user's tokens and name in one private SharedPreferences file, opened anew through
 * AppDelegateBase on each call, so nothing is cached in memory. setAuthToken and clear read
 * isAuthenticated before they write and compare it with the value after, and postIfChanged posts a
 * sticky event on EventBus only when the two differ.
 */
package com.ixnenex.droidutils.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.StringUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * The signed-in user's credentials, kept in SharedPreferences. A change of the signed-in state
 * (an auth token set or cleared) is posted as a sticky MDRSAuthEvent.
 */
public class MDRSAuthPreferences {

    /**
     * The only instance, since the constructor is private.
     */
    public static final MDRSAuthPreferences Instance = new MDRSAuthPreferences();

    private static final String PREFERENCES_NAME = "mdrs_auth";
    private static final String KEY_AUTH_TOKEN = "auth_token";
    private static final String KEY_AUTH_TOKEN_EXPIRE = "auth_token_expire";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_USER_NAME = "username";

    private MDRSAuthPreferences() {
    }

    private SharedPreferences getPreferences() {
        return AppDelegateBase.getInstance().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getAuthToken() {
        return getPreferences().getString(KEY_AUTH_TOKEN, null);
    }

    public void setAuthToken(String authToken) {
        boolean wasAuthenticated = isAuthenticated();
        // commit writes before returning, so postIfChanged reads the new token; a null or blank
        // token counts as signed out.
        getPreferences().edit().putString(KEY_AUTH_TOKEN, authToken).commit();
        postIfChanged(wasAuthenticated);
    }

    /**
     * Neither this setter nor setRefreshToken touches the auth token, so they post no event.
     */
    public void setAuthTokenExpire(long expires) {
        getPreferences().edit().putLong(KEY_AUTH_TOKEN_EXPIRE, expires).commit();
    }

    public String getRefreshToken() {
        return getPreferences().getString(KEY_REFRESH_TOKEN, null);
    }

    public void setRefreshToken(String refreshToken) {
        getPreferences().edit().putString(KEY_REFRESH_TOKEN, refreshToken).commit();
    }

    public String getUserName() {
        return getPreferences().getString(KEY_USER_NAME, null);
    }

    public boolean isAuthenticated() {
        // Whitespace counts as no token: a stored value of spaces only gives false.
        return !StringUtils.isBlank(getAuthToken());
    }

    /**
     * Signs out: every stored value is removed.
     */
    public void clear() {
        boolean wasAuthenticated = isAuthenticated();
        // Removes every key in this file, including the user name and refresh token, not only the
        // auth token.
        getPreferences().edit().clear().commit();
        postIfChanged(wasAuthenticated);
    }

    /**
     * Example: signed in, clear() makes isAuthenticated false, so an event carrying false is
     * posted. A second clear() finds false before and after and posts nothing.
     */
    private void postIfChanged(boolean wasAuthenticated) {
        if (wasAuthenticated != isAuthenticated()) {
            EventBus.getDefault().postSticky(new MDRSAuthEvent(isAuthenticated()));
        }
    }
}
