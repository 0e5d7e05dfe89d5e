package com.firebase.ui.auth;

/**
 * Stand-in for FirebaseUI's error codes (a sign-in service, not rebuilt here): the one that
 * SdkSupport and the AuthUI stand-in use.
 */
public final class ErrorCodes {
    /** A sign-in screen whose account already belongs to another user. */
    public static final int ANONYMOUS_UPGRADE_MERGE_CONFLICT = 5;
}
