package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase's FirebaseApp (a sign-in service, not rebuilt here): starting it is all
 * the SDK asks, and the stand-ins need no set-up.
 */
public class FirebaseApp {

    private static final FirebaseApp instance = new FirebaseApp();

    public static FirebaseApp initializeApp(Context context) {
        return instance;
    }
}
