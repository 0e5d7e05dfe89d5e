/*
 * Exercises sign-in, account binding, auto-login and logout through the FirebaseUI sign-in screen
 * under Robolectric. The SDK starts the screen for result, and the test answers it with
 * AuthUI.finishSignIn or a cancel. Outcomes are read from the messages sent to Unity and from
 * SdkSupport's isLogin and isGuest. Each test starts signed out of Firebase and Facebook with a
 * freshly launched activity.
 */
package com.qz.simple.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

import com.android.vending.billing.PlayStoreBillingService;
import com.facebook.AccessToken;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.FirebaseUiException;
import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private SimpleActivity activity;
    private final SdkSupport sdk = SdkSupport.getInstance();

    @Before
    public void launch() {
        // Signing out first matters because the Firebase user and the Facebook token outlive an
        // activity, which the auto-login test relies on.
        FirebaseAuth.getInstance().signOut();
        AccessToken.setCurrentAccessToken(null);
        Host.installBilling(new PlayStoreBillingService());
        activity = Host.launch().get();
    }

    /** The sign-in screen that the SDK started, for request 9001. */
    private Intent screen() {
        // Takes the next started-for-result intent, so each call uses up one screen; calling it
        // when no screen was started fails.
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AuthUI.ACTION_SIGN_IN, screen.getAction());
        return screen;
    }

    /** The user picks a provider and an account on the screen; its result goes back to the activity. */
    private void pick(Intent screen, String provider, String account) {
        // finishSignIn builds the result the screen would return for that provider and account,
        // and receiveResult delivers it to the activity as the answer to that screen.
        Instrumentation.ActivityResult result = AuthUI.finishSignIn(screen, provider, account);
        shadowOf(activity).receiveResult(screen, result.getResultCode(), result.getResultData());
    }

    private void signIn(String provider, String account) {
        sdk.login();
        pick(screen(), provider, account);
    }

    @Test
    public void loginOffersEveryProviderAndReportsTheUser() throws Exception {
        sdk.login();
        Intent screen = screen();
        assertEquals(Arrays.asList(AuthUI.EMAIL_PROVIDER, AuthUI.GOOGLE_PROVIDER, AuthUI.FACEBOOK_PROVIDER,
                AuthUI.ANONYMOUS_PROVIDER), screen.getStringArrayListExtra(AuthUI.EXTRA_PROVIDERS));
        // A plain login is not an upgrade; the default of true makes a missing extra fail this
        // check.
        assertFalse(screen.getBooleanExtra(AuthUI.EXTRA_UPGRADE, true));
        pick(screen, AuthUI.GOOGLE_PROVIDER, "ann@example.com");

        JSONObject json = new JSONObject(Host.unity("OnLoginSuccess").get(0));
        // userID is expected to be Firebase's uid, and userName the picked account.
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), json.getString("userID"));
        assertEquals("ann@example.com", json.getString("userName"));
        assertTrue(sdk.isLogin());
        assertFalse(sdk.isGuest());
    }

    @Test
    public void anonymousLoginIsAGuest() {
        // An anonymous sign-in has no account, so null is passed.
        signIn(AuthUI.ANONYMOUS_PROVIDER, null);

        assertEquals(1, Host.unity("OnLoginSuccess").size());
        assertTrue(sdk.isLogin());
        assertTrue(sdk.isGuest());
    }

    @Test
    public void loginBackCancelsAndAnErrorFails() {
        sdk.login();
        // A cancel with no data is read as the user backing out, while a cancel carrying an
        // IdpResponse error is read as a failure with the error's message.
        shadowOf(activity).receiveResult(screen(), Activity.RESULT_CANCELED, null);
        assertEquals(1, Host.unity("OnLoginCancel").size());
        assertFalse(sdk.isLogin());

        sdk.login();
        shadowOf(activity).receiveResult(screen(), Activity.RESULT_CANCELED,
                IdpResponse.from(new FirebaseUiException(1, "No network")).toIntent());
        assertEquals(Collections.singletonList("No network"), Host.unity("OnLoginFailed"));
        assertTrue(Host.unity("OnLoginSuccess").isEmpty());
    }

    @Test
    public void guestBindsAnAccountAndKeepsItsId() {
        signIn(AuthUI.ANONYMOUS_PROVIDER, null);
        String guestId = FirebaseAuth.getInstance().getCurrentUser().getUid();

        // Binding from a guest offers every provider except anonymous and asks the screen to
        // upgrade, so the new credential links to the existing uid.
        sdk.bindlogin();
        Intent screen = screen();
        assertEquals(Arrays.asList(AuthUI.EMAIL_PROVIDER, AuthUI.GOOGLE_PROVIDER, AuthUI.FACEBOOK_PROVIDER),
                screen.getStringArrayListExtra(AuthUI.EXTRA_PROVIDERS));
        assertTrue(screen.getBooleanExtra(AuthUI.EXTRA_UPGRADE, false));
        pick(screen, AuthUI.FACEBOOK_PROVIDER, "bob");

        assertEquals(1, Host.unity("OnLinkAccountSuccess").size());
        assertEquals(guestId, FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertTrue(sdk.isLogin());
        assertFalse(sdk.isGuest());
    }

    @Test
    public void bindFailuresGiveTheirCodes() {
        // Binding while signed out fails at once with code 1 and opens no screen.
        sdk.bindlogin();
        assertEquals(Collections.singletonList("1"), Host.unity("OnLinkAccountFail"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        signIn(AuthUI.EMAIL_PROVIDER, "carol@example.com");
        sdk.bindlogin();
        // Binding while signed in with a non-guest account is also expected to give code 1 and
        // open nothing.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        sdk.logout();
        signIn(AuthUI.ANONYMOUS_PROVIDER, null);

        sdk.bindlogin();
        // Picking the email account signed in with earlier is expected to give code 1; a plain
        // cancel then gives 0 and a screen error gives 2, and the user stays a guest through all
        // of them.
        pick(screen(), AuthUI.EMAIL_PROVIDER, "carol@example.com");
        sdk.bindlogin();
        shadowOf(activity).receiveResult(screen(), Activity.RESULT_CANCELED, null);
        sdk.bindlogin();
        shadowOf(activity).receiveResult(screen(), Activity.RESULT_CANCELED,
                IdpResponse.from(new FirebaseUiException(1, "No network")).toIntent());

        assertEquals(Arrays.asList("1", "1", "1", "0", "2"), Host.unity("OnLinkAccountFail"));
        assertTrue(sdk.isGuest());
    }

    @Test
    public void autoLoginFindsTheKeptUserInANewActivity() throws Exception {
        // With nobody signed in, autoLogin is expected to report nothing.
        sdk.autoLogin();
        assertTrue(Host.unity("OnLoginSuccess").isEmpty());

        signIn(AuthUI.GOOGLE_PROVIDER, "dave@example.com");
        // A second launch keeps the Firebase user, so autoLogin reports the same account again.
        Host.launch();
        assertTrue(sdk.isLogin());
        sdk.autoLogin();

        assertEquals(2, Host.unity("OnLoginSuccess").size());
        assertEquals("dave@example.com", new JSONObject(Host.unity("OnLoginSuccess").get(1)).getString("userName"));
    }

    @Test
    public void logoutSignsOutOfFirebaseUiAndFacebook() {
        signIn(AuthUI.FACEBOOK_PROVIDER, "erin");
        // A Facebook sign-in is expected to set Facebook's access token, which logout must clear
        // along with Firebase's user.
        assertTrue(AccessToken.getCurrentAccessToken() != null);

        sdk.logout();

        assertEquals(1, Host.unity("OnLogout").size());
        assertFalse(sdk.isLogin());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(AccessToken.getCurrentAccessToken());
        // After logout autoLogin finds no user, so the count stays at the one sign-in.
        sdk.autoLogin();
        assertEquals(1, Host.unity("OnLoginSuccess").size());
    }
}
