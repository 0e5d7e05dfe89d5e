/*
 * Holds a user's uid, display name, anonymous flag and sign-in provider, each fixed at
 * construction and returned unchanged.
 */
package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's user (a sign-in service, not rebuilt here).
 */
public class FirebaseUser {

    private final String uid;
    private final String displayName;
    private final boolean anonymous;
    private final String providerId;

    public FirebaseUser(String uid, String displayName, boolean anonymous, String providerId) {
        this.uid = uid;
        this.displayName = displayName;
        this.anonymous = anonymous;
        this.providerId = providerId;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public String getProviderId() {
        return providerId;
    }
}
