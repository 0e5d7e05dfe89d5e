package com.firebase.ui.auth;

import android.content.Intent;

import java.io.Serializable;

/**
 * Stand-in for FirebaseUI's sign-in response (a sign-in service, not rebuilt here): what the
 * sign-in screen hands back in its result Intent, with the error where it failed.
 */
public class IdpResponse implements Serializable {

    private static final String EXTRA_RESPONSE = "com.firebase.ui.auth.RESPONSE";

    private final FirebaseUiException error;

    private IdpResponse(FirebaseUiException error) {
        this.error = error;
    }

    /** A response carrying the error, or a successful one where it is null. */
    public static IdpResponse from(FirebaseUiException error) {
        return new IdpResponse(error);
    }

    /** Null where the screen gave no response, as when the user went back. */
    public static IdpResponse fromResultIntent(Intent resultData) {
        return resultData == null ? null : (IdpResponse) resultData.getSerializableExtra(EXTRA_RESPONSE);
    }

    public Intent toIntent() {
        return new Intent().putExtra(EXTRA_RESPONSE, this);
    }

    public FirebaseUiException getError() {
        return error;
    }
}
