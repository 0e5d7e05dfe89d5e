package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Stand-in for Facebook's LoginManager (a sign-in service, not rebuilt here): logOut clears the
 * current access token.
 */
public class LoginManager {

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
