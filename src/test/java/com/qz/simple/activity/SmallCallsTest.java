/*
 * Covers the small SDK calls that need a live activity. Rating opens a store-page view intent,
 * audio focus is requested for a transient gain and then released, and the progress dialog is
 * built once and reused.
 */
package com.qz.simple.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;

import com.android.vending.billing.PlayStoreBillingService;
import com.qz.sdk.log.GameLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProgressDialog;

@RunWith(RobolectricTestRunner.class)
public class SmallCallsTest {

    private SimpleActivity activity;
    private final SdkSupport sdk = SdkSupport.getInstance();

    @Before
    public void launch() {
        Host.installBilling(new PlayStoreBillingService());
        activity = Host.launch().get();
    }

    @Test
    public void rateAppOpensTheStorePageOfThisOrTheGivenApp() {
        // An empty package name is expected to stand for this app's own package.
        sdk.showRateApp("");
        Intent own = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, own.getAction());
        assertEquals("market://details?id=com.qz.simple.activity", own.getDataString());

        sdk.showRateApp("com.other.game");
        assertEquals("market://details?id=com.other.game", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void audioFocusIsAskedForAndGivenBack() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // true asks for transient focus; the two log lines check the result of both the request
        // and the release.
        sdk.setAudioFocus(true);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        sdk.setAudioFocus(false);

        assertTrue(Host.logged(GameLog.Log_TAG, "pauseMusic bMute=true result=true"));
        assertTrue(Host.logged(GameLog.Log_TAG, "pauseMusic bMute=false result=true"));
    }

    @Test
    public void progressDialogIsMadeOnceAndHidden() {
        activity.showProgressDialog();
        // The dialog is read through the activity's field so that reuse can be checked by
        // identity.
        android.app.ProgressDialog dialog = activity.mProgressDialog;
        assertTrue(dialog.isShowing());
        assertEquals("Loading", ((ShadowProgressDialog) shadowOf(dialog)).getMessage());

        activity.hideProgressDialog();
        assertFalse(dialog.isShowing());
        activity.showProgressDialog();
        // Showing again reuses the hidden dialog instead of building another one.
        assertSame(dialog, activity.mProgressDialog);
        assertTrue(dialog.isShowing());

        // Only expected not to throw when given a view that is attached to no window.
        activity.hideKeyboard(new View(activity));
    }
}
