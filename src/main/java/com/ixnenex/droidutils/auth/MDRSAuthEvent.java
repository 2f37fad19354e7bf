package com.ixnenex.droidutils.auth;

/**
 * Posted as a sticky event whenever the signed-in state changes, and once at start.
 */
public class MDRSAuthEvent {

    private final boolean mAuthenticated;

    public MDRSAuthEvent(boolean authenticated) {
        mAuthenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return mAuthenticated;
    }
}
