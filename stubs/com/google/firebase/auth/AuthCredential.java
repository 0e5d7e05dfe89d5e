package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's credential (a sign-in service, not rebuilt here); the SDK only
 * declares fields of this type.
 */
public class AuthCredential {
}
