package com.ixnenex.droidutils.api.mdrscommons;

public class LoginToken {

    private String token;
    /**
     * When the token expires, in milliseconds since the epoch.
     */
    private long expires;
    private String refreshToken;

    public String getToken() {
        return token;
    }

    public long getExpires() {
        return expires;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
