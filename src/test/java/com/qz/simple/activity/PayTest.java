/*
 * Drives in-app purchases from end to end under Robolectric. A Play Store binder defined here
 * sells purchases and signs them with a per-test RSA key. The purchase screen's answer is fed back
 * through onActivityResult, a local server from PurchaseVerifyServer checks receipts, and each
 * outcome is read from the OnPayFinish messages sent to Unity. setUp builds a fresh key pair and
 * server, and tearDown stops the server and signs out of Firebase. launchSelling must run after
 * the launch so that its key and URL replace the ones the activity set at start.
 */
package com.qz.simple.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.PlayStoreBillingService;
import com.galvidex.sdk.util.SdkProductData;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.qz.google.pay.GooglePaySupport;
import com.qz.google.pay.util.IabHelper;
import com.qz.verify.PurchaseVerifyServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /**
     * The product JSON handed to SdkSupport.pay; its orderId and product are expected back in
     * OnPayFinish.
     */
    private static final String PRODUCT = "{\"orderId\":\"order-1\",\"product\":\"gems_60\",\"amount\":\"6\",\"pt\":\"role-7\"}";

    /** A Play Store that sells, for these tests alone: purchases are signed with the test's key. */
    static class SellingStore extends IInAppBillingService.Stub {
        final KeyPair keys;
        /**
         * Purchase data and signatures sit in two parallel lists, index by index, because
         * getPurchases returns them as separate lists and the receiver pairs them by position.
         */
        final ArrayList<String> owned = new ArrayList<>();
        final ArrayList<String> ownedSignatures = new ArrayList<>();
        /**
         * Locked in consumePurchase because consumes can arrive off the test thread; tests read
         * the list only after waitFor or after the purchase finishes.
         */
        final List<String> consumed = new ArrayList<>();
        /**
         * The last purchase JSON built by getBuyIntent; buy reads it to form the purchase screen's
         * reply.
         */
        String sold;

        SellingStore(KeyPair keys) {
            this.keys = keys;
        }

        String sign(String data, KeyPair with) throws Exception {
            // SHA1withRSA over the UTF-8 bytes, then Base64, is the signature form the tests
            // expect the verifier to accept with the matching public key.
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(with.getPrivate());
            signature.update(data.getBytes("UTF-8"));
            return Base64.getEncoder().encodeToString(signature.sign());
        }

        String purchase(String sku, String payload) throws Exception {
            // orderId and purchaseToken are derived from the SKU, so gems_60 gets the token
            // token-gems_60, which the consume assertions look for.
            return new JSONObject().put("orderId", "GPA." + sku).put("packageName", "com.qz.simple.activity")
                    .put("productId", sku).put("purchaseTime", 1700000000000L).put("purchaseState", 0)
                    .put("developerPayload", payload).put("purchaseToken", "token-" + sku).toString();
        }

        void own(String sku, KeyPair signer) throws Exception {
            // The developer payload is Android Base64 (DEFAULT flags) of a small price and
            // extra-data JSON; it is a different encoder from the java.util one used for
            // signatures.
            String data = purchase(sku, android.util.Base64.encodeToString(
                    "{\"price\":\"6\",\"extraData\":\"role-7\"}".getBytes(), android.util.Base64.DEFAULT));
            owned.add(data);
            // Signing with any key other than the test's own makes this owned purchase fail
            // verification at start.
            ownedSignatures.add(sign(data, signer));
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // 0 is the OK response, so billing is reported as supported for every type.
            return 0;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle reply = new Bundle();
            try {
                // Remembers the sale so the screen's reply can carry the same data, with the SDK's
                // developer payload echoed inside it.
                sold = purchase(sku, payload);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            reply.putInt(IabHelper.RESPONSE_CODE, 0);
            // The PendingIntent only has to exist; the SDK starts it for result, and buy answers
            // that request itself.
            reply.putParcelable(IabHelper.RESPONSE_BUY_INTENT, PendingIntent.getActivity(
                    RuntimeEnvironment.getApplication(), 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
            return reply;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle reply = new Bundle();
            reply.putInt(IabHelper.RESPONSE_CODE, 0);
            // The same list objects are returned on every call, so purchases owned before the
            // launch are what the start-up inventory query sees.
            reply.putStringArrayList(IabHelper.RESPONSE_INAPP_PURCHASE_DATA_LIST, owned);
            reply.putStringArrayList(IabHelper.RESPONSE_INAPP_SIGNATURE_LIST, ownedSignatures);
            return reply;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (consumed) {
                consumed.add(purchaseToken);
            }
            // Always reports success, so every token the SDK asks to consume is recorded.
            return 0;
        }
    }

    private HttpServer verifyServer;
    private KeyPair keys;
    private SellingStore store;

    @Before
    public void setUp() throws Exception {
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser("uid-1", "Ann", false, "password"));
        // Port 0 lets the system choose a free port; launchSelling reads the real port back from
        // the server's address.
        verifyServer = PurchaseVerifyServer.start(0);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // A fresh pair per test means no purchase signed in one test verifies in another.
        keys = generator.generateKeyPair();
        store = new SellingStore(keys);
    }

    @After
    public void tearDown() {
        verifyServer.stop(0);
        FirebaseAuth.getInstance().signOut();
    }

    /** Launches with the selling store, then sets billing up again with the test's key and verify URL. */
    private SimpleActivity launchSelling() {
        // Registering the selling store before the launch makes it the binder that the activity's
        // billing bind receives.
        Host.installBilling(store);
        SimpleActivity activity = Host.launch().get();
        // The public key goes in as Base64 of getEncoded, the X.509 form that RSA public keys
        // return.
        GooglePaySupport.SetPublicKey(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        GooglePaySupport.SetDebugUrl("http://127.0.0.1:" + verifyServer.getAddress().getPort() + "/verify");
        // Tearing billing down and initialising it again makes the new key and URL take effect,
        // since the launch set billing up with the earlier ones.
        GooglePaySupport.getInstance().onDestroy();
        GooglePaySupport.getInstance().onInit(activity);
        // Idling runs the bind and set-up callbacks posted by onInit before the test buys
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The Play Store's purchase screen answers the purchase that the store sold, signed by signer. */
    private void buy(SimpleActivity activity, KeyPair signer) throws Exception {
        SdkSupport.getInstance().pay("uid-1", PRODUCT);
        shadowOf(Looper.getMainLooper()).idle();
        // The request code of the buy screen that pay started is read back so that the answer
        // reaches the same handler.
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        Intent data = new Intent().putExtra(IabHelper.RESPONSE_CODE, 0)
                .putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, store.sold)
                .putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, store.sign(store.sold, signer));
        // The answer carries the sold data and a signature by signer: with the test's key it
        // verifies, and with any other key it does not.
        activity.onActivityResult(requestCode, Activity.RESULT_OK, data);
        // Verification and consumption finish off the main thread, so waitFor keeps idling the
        // looper until Unity receives OnPayFinish.
        Host.waitFor(() -> !Host.unity("OnPayFinish").isEmpty());
    }

    private static JSONObject payFinish() throws Exception {
        // Only the first OnPayFinish message is read; each test expects its own purchase to finish
        // first.
        return new JSONObject(Host.unity("OnPayFinish").get(0));
    }

    @Test
    public void unpaidPurchaseFinishesWithTheOrderAndTheCancelCode() throws Exception {
        // This binder answers the buy request with response 1, which is expected to reach Unity as
        // the user-cancel code with no OnException.
        Host.installBilling(new PlayStoreBillingService());
        Host.launch();
        SdkSupport.getInstance().pay("uid-1", PRODUCT);
        Host.waitFor(() -> !Host.unity("OnPayFinish").isEmpty());

        JSONObject json = payFinish();
        assertEquals("order-1", json.getString("orderId"));
        assertEquals("gems_60", json.getString("product"));
        assertEquals(IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED, json.getInt("errorCode"));
        assertTrue(Host.unity("OnException").isEmpty());
    }

    @Test
    public void payWhileSignedOutSendsNothing() {
        // Signed out before the launch, pay is expected to send nothing to Unity.
        FirebaseAuth.getInstance().signOut();
        Host.installBilling(new PlayStoreBillingService());
        Host.launch();
        SdkSupport.getInstance().pay("uid-1", PRODUCT);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Host.unity("OnPayFinish").isEmpty());
    }

    @Test
    public void finishForAnUnknownOrderAlsoRaisesAnException() throws Exception {
        // Called directly with an order that pay never registered: the finish still reaches Unity,
        // and the same message is expected on OnException.
        SdkProductData.getInstance().onPayFinish("no-such-order", 0, "ok");

        assertEquals("no-such-order", payFinish().getString("orderId"));
        assertEquals(Host.unity("OnPayFinish"), Host.unity("OnException"));
    }

    @Test
    public void paidPurchaseIsVerifiedConsumedAndFinishedWithZero() throws Exception {
        SimpleActivity activity = launchSelling();
        buy(activity, keys);

        JSONObject json = payFinish();
        assertEquals("order-1", json.getString("orderId"));
        assertEquals(0, json.getInt("errorCode"));
        // Only the purchase bought here is consumed, identified by its token.
        assertEquals(Collections.singletonList("token-gems_60"), store.consumed);
    }

    @Test
    public void purchaseWithABadSignatureIsNotPaid() throws Exception {
        SimpleActivity activity = launchSelling();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // Signing with an unrelated key makes verification fail, and nothing may be consumed.
        buy(activity, generator.generateKeyPair());

        assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, payFinish().getInt("errorCode"));
        assertTrue(store.consumed.isEmpty());
    }

    @Test
    public void withoutTheBillingServicePayFinishesWithAFailure() throws Exception {
        // No binder is registered, so billing set-up fails and pay is expected to finish with the
        // not-set-up code.
        Host.launch();
        SdkSupport.getInstance().pay("uid-1", PRODUCT);
        Host.waitFor(() -> !Host.unity("OnPayFinish").isEmpty());

        assertEquals(IabHelper.IABHELPER_NOT_SET_UP, payFinish().getInt("errorCode"));
    }

    @Test
    public void pendingPurchasesThatPassTheChecksAreConsumedAtStart() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // Of three owned purchases, the middle one is signed with an unrelated key; only the two
        // signed with the test's key are expected to be consumed at start.
        store.own("gems_60", keys);
        store.own("gems_300", generator.generateKeyPair());
        store.own("gems_980", keys);
        launchSelling();
        // Consumes may arrive in either order, so the list is sorted before it is compared.
        Host.waitFor(() -> store.consumed.size() == 2);

        Collections.sort(store.consumed);
        assertEquals(Arrays.asList("token-gems_60", "token-gems_980"), store.consumed);
    }
}
