package com.firebase.ui.auth;

/**
 * Stand-in for FirebaseUI's error (a sign-in service, not rebuilt here): a message and a code;
 * 5 means the account already belongs to another user.
 */
public class FirebaseUiException extends Exception {

    private final int errorCode;

    public FirebaseUiException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
