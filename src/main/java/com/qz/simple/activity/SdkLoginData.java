/*
 * Holder for the signed-in user's data. SdkSupport fills only isAnonymous, userID and username;
 * the other fields keep their defaults.
 */
package com.qz.simple.activity;

public class SdkLoginData {

    public String userID;
    public String username;
    public boolean isAnonymous;

    public int isAuth;
    public String token;
    public String sdkUserID;
    public String sdkUsername;
    public String ts;
    public String gameAuthSign;
    public int playerLevel;
    public String extension;
    public String deviceId;
}
