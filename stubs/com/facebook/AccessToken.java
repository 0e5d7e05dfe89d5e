package com.facebook;

/**
 * Stand-in for Facebook's access token (a sign-in service, not rebuilt here): the current token
 * is set by a Facebook sign-in on the FirebaseUI stand-in and cleared by LoginManager.logOut.
 */
public class AccessToken {

    private static AccessToken current;

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken token) {
        current = token;
    }
}
