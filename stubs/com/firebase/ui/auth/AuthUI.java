package com.firebase.ui.auth;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;

import com.facebook.AccessToken;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for FirebaseUI's AuthUI (a sign-in service, not rebuilt here). build() gives the
 * Intent of the sign-in screen, carrying the providers offered and the upgrade flag; the host
 * (a start class or a test) plays the user on that screen with finishSignIn, and hands its result
 * back to the activity. Accounts are kept in memory for the process.
 */
public class AuthUI {

    public static final String EMAIL_PROVIDER = "password";
    public static final String GOOGLE_PROVIDER = "google.com";
    public static final String FACEBOOK_PROVIDER = "facebook.com";
    public static final String ANONYMOUS_PROVIDER = "anonymous";

    public static final String ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN";
    public static final String EXTRA_PROVIDERS = "com.firebase.ui.auth.PROVIDERS";
    public static final String EXTRA_UPGRADE = "com.firebase.ui.auth.ANONYMOUS_UPGRADE";
    public static final String EXTRA_ALWAYS_SHOW = "com.firebase.ui.auth.ALWAYS_SHOW_METHOD_SCREEN";

    private static final AuthUI instance = new AuthUI();
    /** Each provider's account ("provider:account") and the user it belongs to. */
    private static final Map<String, FirebaseUser> accounts = new HashMap<>();

    public static AuthUI getInstance() {
        return instance;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public void signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * The user on the screen that build() made picks one of its providers and signs in with the
     * given account. In upgrade mode a signed-in guest is linked to the account (same uid, no
     * longer anonymous), unless the account belongs to another user: then the screen fails with
     * error code 5. Otherwise the account's user (a new one for Anonymous) becomes the current
     * user.
     */
    public static synchronized Instrumentation.ActivityResult finishSignIn(
            Intent screen, String providerId, String account) {
        List<String> offered = screen.getStringArrayListExtra(EXTRA_PROVIDERS);
        if (offered == null || !offered.contains(providerId)) {
            throw new IllegalArgumentException("The sign-in screen offers no " + providerId);
        }
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser current = auth.getCurrentUser();
        String key = providerId + ":" + account;
        FirebaseUser user = accounts.get(key);
        if (screen.getBooleanExtra(EXTRA_UPGRADE, false) && current != null && current.isAnonymous()) {
            if (user != null) {
                FirebaseUiException conflict = new FirebaseUiException(ErrorCodes.ANONYMOUS_UPGRADE_MERGE_CONFLICT,
                        "The account " + account + " already belongs to another user");
                return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED,
                        IdpResponse.from(conflict).toIntent());
            }
            user = new FirebaseUser(current.getUid(), account, false, providerId);
        } else if (ANONYMOUS_PROVIDER.equals(providerId)) {
            user = new FirebaseUser(UUID.randomUUID().toString(), null, true, providerId);
        } else if (user == null) {
            user = new FirebaseUser(UUID.randomUUID().toString(), account, false, providerId);
        }
        if (!ANONYMOUS_PROVIDER.equals(providerId)) {
            accounts.put(key, user);
        }
        if (FACEBOOK_PROVIDER.equals(providerId)) {
            AccessToken.setCurrentAccessToken(new AccessToken());
        }
        auth.updateCurrentUser(user);
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, IdpResponse.from(null).toIntent());
    }

    /** A sign-in provider offered on the screen. */
    public static class IdpConfig {

        private final String providerId;

        IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public static class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig(EMAIL_PROVIDER);
            }
        }

        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig(GOOGLE_PROVIDER);
            }
        }

        public static class FacebookBuilder {
            public IdpConfig build() {
                return new IdpConfig(FACEBOOK_PROVIDER);
            }
        }

        public static class AnonymousBuilder {
            public IdpConfig build() {
                return new IdpConfig(ANONYMOUS_PROVIDER);
            }
        }
    }

    public static class SignInIntentBuilder {

        private final ArrayList<String> providers = new ArrayList<>();
        private boolean upgrade;
        private boolean alwaysShowMethodScreen;

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> configs) {
            providers.clear();
            for (IdpConfig config : configs) {
                providers.add(config.providerId);
            }
            return this;
        }

        public SignInIntentBuilder enableAnonymousUsersAutoUpgrade() {
            upgrade = true;
            return this;
        }

        public SignInIntentBuilder setAlwaysShowSignInMethodScreen(boolean alwaysShow) {
            alwaysShowMethodScreen = alwaysShow;
            return this;
        }

        public Intent build() {
            return new Intent(ACTION_SIGN_IN)
                    .putStringArrayListExtra(EXTRA_PROVIDERS, new ArrayList<>(providers))
                    .putExtra(EXTRA_UPGRADE, upgrade)
                    .putExtra(EXTRA_ALWAYS_SHOW, alwaysShowMethodScreen);
        }
    }
}
