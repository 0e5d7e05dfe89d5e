/*
 * Drives in-app purchases for "inapp" items through the Play Store billing service, version 3,
 * over its binder. startSetup binds and keeps the service only when billing is supported.
 * launchPurchaseFlow, queryInventoryAsync and consumeAsync all need that service and report
 * IABHELPER_NOT_SET_UP without it. mAsyncOperation lets one operation run at a time:
 * flagStartAsync claims it, and flagEndAsync releases it and carries out any disposal that
 * disposeWhenFinished deferred. Listener calls are posted to the main looper and dropped once
 * disposed, except the purchase result from handleActivityResult, which runs directly on its
 * caller's thread.
 */
package com.qz.google.pay.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.qz.sdk.log.GameLog;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service (version 3) through its binder: set-up,
 * purchase, inventory and consumption. Every purchase's signature is checked with the key given.
 * Listeners run on the main thread. One operation at a time: a purchase runs from
 * launchPurchaseFlow until its screen's result reaches handleActivityResult, and another call
 * meanwhile throws IabAsyncInProgressException.
 */
public class IabHelper {

    /**
     * These are Play Store response codes. Only 0 counts as success in IabResult.isSuccess, and 1
     * also stands for a purchase screen closed without RESULT_OK.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    // The helper's own codes.
    public static final int IABHELPER_NOT_SET_UP = -1001;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1002;
    public static final int IABHELPER_BAD_RESPONSE = -1003;
    public static final int IABHELPER_VERIFICATION_FAILED = -1004;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1005;

    /**
     * setPackage limits the bind to the Play Store app, so no other app answering the same action
     * receives the connection.
     */
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String VENDING_PACKAGE = "com.android.vending";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    /**
     * Every service call passes these two values, so subscriptions are never asked for.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    /** Thrown when a call comes while another operation is still running. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Bound to the main looper, so listeners posted from any thread run on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * Set only by a successful set-up, and cleared on disconnection or disposal; every operation
     * tests it first.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Once true, post drops listener calls, and a late onServiceConnected returns without acting.
     */
    private boolean mDisposed = false;
    private boolean mDisposeAfterAsync = false;
    /**
     * Name of the running operation, or null when idle; it is read and changed only in
     * synchronized methods.
     */
    private String mAsyncOperation = null;

    /**
     * Request code and listener of the purchase screen in progress. handleActivityResult needs
     * both, and it clears the listener, so a second delivery of the same result is ignored.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept; bindService and unbindService both use it, and it does
        // not tie the helper to a caller's activity.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /** Binds to the billing service; a failed bind or a missing service is a failed set-up. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // After disposal, a connection that arrives late neither stores the service nor
                // calls the listener.
                if (mDisposed) return;
                IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                if (service == null) {
                    result = new IabResult(IABHELPER_NOT_SET_UP, "Billing service unavailable on device.");
                } else {
                    try {
                        // Checks support for inapp items at API version 3 for this package; any
                        // code other than 0 is passed on as the result.
                        int response = service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                                ? "Setup successful." : "In-app billing not supported.");
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                    }
                    // The service is kept only on success, so where billing is unsupported every
                    // later operation still fails with IABHELPER_NOT_SET_UP.
                    if (result.isSuccess()) {
                        mService = service;
                    }
                }
                logDebug("Billing service connected: " + result);
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Later operations report not-set-up until onServiceConnected runs again and
                // stores a service.
                mService = null;
            }
        };
        Intent serviceIntent = new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE);
        boolean bound;
        try {
            bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        // A refused bind, including one that threw SecurityException, still reaches the listener.
        // The call is posted, so it runs after startSetup has returned, and the connection is
        // dropped so disposal does not unbind it.
        if (!bound) {
            mServiceConn = null;
            post(new Runnable() {
                public void run() {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_NOT_SET_UP, "Billing service unavailable on device."));
                }
            });
        }
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        // Tested before flagStartAsync, so a helper that is not set up neither claims the slot nor
        // throws; the failure is posted with a null purchase.
        if (mService == null) {
            postPurchaseResult(listener, notSetUp());
            return;
        }
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            logDebug("Constructing buy intent for " + sku);
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                failure = new IabResult(response, "Unable to buy item " + sku + ", response " + response);
            } else if (pendingIntent == null) {
                failure = new IabResult(IABHELPER_BAD_RESPONSE, "No purchase screen for " + sku);
            } else {
                // Saved before the screen starts; the slot stays claimed until
                // handleActivityResult takes the result.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // The screen's result goes to act's onActivityResult, which has to pass it to
                // handleActivityResult. Otherwise the slot stays held and later calls throw.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Every failure path ends here: the slot is released, the failure is posted, and the
        // listener gets no purchase.
        mPurchaseListener = null;
        flagEndAsync();
        postPurchaseResult(listener, failure);
    }

    /**
     * Takes the purchase screen's result. Returns false where it is not the result of the
     * purchase this helper started.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A different request code, or no pending purchase, leaves all state untouched and returns
        // false, so the caller can handle the result itself.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // Released before the listener runs, so the listener may start another operation at once.
        flagEndAsync();

        // No Intent counts as a cancel, while an Intent without RESPONSE_CODE counts as 0. For
        // example, RESULT_CANCELED with code 0 becomes code 1 below, but with code 7 the 7 is
        // kept.
        int response = data == null ? BILLING_RESPONSE_RESULT_USER_CANCELED : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data == null ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String signature = data == null ? null : data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        IabResult result;
        Purchase purchase = null;
        if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? BILLING_RESPONSE_RESULT_USER_CANCELED : response,
                    "Purchase canceled.");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else if (purchaseData == null || signature == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Purchase data or signature missing.");
        } else {
            try {
                // The purchase is parsed before the check, so the listener also gets it when
                // verification fails and has to test the result before granting the item.
                purchase = new Purchase(purchaseData, signature);
                result = verifySignature(purchaseData, signature)
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
                        : new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        logDebug("Purchase finished: " + result);
        // Called directly rather than through post, so it runs on the thread that called
        // handleActivityResult.
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** The owned purchases whose signature passes the check. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        final Inventory inv = new Inventory();
        IabResult result;
        if (mService == null) {
            result = notSetUp();
        } else {
            flagStartAsync("refresh inventory");
            try {
                // The null continuation token asks for the first set of owned items; no further
                // token is read.
                Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
                int response = owned.getInt(RESPONSE_CODE);
                ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    result = new IabResult(response, "Error refreshing inventory (querying owned items).");
                } else if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad response: owned items lists missing.");
                } else {
                    for (int i = 0; i < dataList.size(); i++) {
                        // A purchase that fails the check is logged and left out, and the overall
                        // result is still success.
                        if (verifySignature(dataList.get(i), signatureList.get(i))) {
                            // Inventory keys by sku, so a later purchase of the same sku replaces
                            // an earlier one.
                            inv.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
                        } else {
                            GameLog.w("Owned purchase skipped, signature verification failed: " + dataList.get(i));
                        }
                    }
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                }
            } catch (RemoteException e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
            } catch (JSONException e) {
                // Purchases added before the bad entry stay in inv, which the listener still
                // receives along with this failure.
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
            }
            // Reached after success and after either caught failure, freeing the slot before the
            // listener is queued.
            flagEndAsync();
        }
        final IabResult finalResult = result;
        post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(finalResult, inv);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        final IabResult result = consumeAll(Collections.singletonList(purchase)).get(0);
        post(new Runnable() {
            public void run() {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) throws IabAsyncInProgressException {
        final List<IabResult> results = consumeAll(purchases);
        post(new Runnable() {
            public void run() {
                listener.onConsumeMultiFinished(purchases, results);
            }
        });
    }

    /**
     * Works synchronously on the calling thread, making one binder call per purchase in list
     * order, so results line up with purchases by index. Without a service, each purchase gets
     * not-set-up and the slot is not claimed. An empty list gives an empty list.
     */
    private List<IabResult> consumeAll(List<Purchase> purchases) throws IabAsyncInProgressException {
        List<IabResult> results = new ArrayList<IabResult>();
        if (mService == null) {
            for (int i = 0; i < purchases.size(); i++) {
                results.add(notSetUp());
            }
            return results;
        }
        flagStartAsync("consume");
        for (Purchase purchase : purchases) {
            try {
                int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                results.add(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Successful consume of sku " + purchase.getSku()
                        : "Error consuming sku " + purchase.getSku()));
            } catch (RemoteException e) {
                // A remote failure is recorded for that purchase, and the loop goes on with the
                // rest.
                results.add(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku()));
            }
        }
        flagEndAsync();
        return results;
    }

    /** Unbinds from the billing service now, or when the running operation ends. */
    public synchronized void disposeWhenFinished() {
        // While an operation is running, disposal is left to flagEndAsync.
        if (mAsyncOperation != null) {
            mDisposeAfterAsync = true;
            return;
        }
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
        mService = null;
        mPurchaseListener = null;
        mDisposed = true;
    }

    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    private synchronized void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = null;
        // The name is cleared first, so the deferred disposeWhenFinished finds no running
        // operation and unbinds at once. The lock it takes is already held by this thread, which
        // Java allows.
        if (mDisposeAfterAsync) {
            disposeWhenFinished();
        }
    }

    private boolean verifySignature(String signedData, String signature) {
        // The key is decoded on every check. If it cannot be read, generatePublicKey gives null
        // and verify returns false, so every purchase fails verification.
        return Security.verify(Security.generatePublicKey(mSignatureBase64), signedData, signature);
    }

    private IabResult notSetUp() {
        return new IabResult(IABHELPER_NOT_SET_UP, "In-app billing is not set up.");
    }

    private void postPurchaseResult(final OnIabPurchaseFinishedListener listener, final IabResult result) {
        post(new Runnable() {
            public void run() {
                listener.onIabPurchaseFinished(result, null);
            }
        });
    }

    /** Listeners run on the main thread, never once the helper is disposed. */
    private void post(final Runnable listenerCall) {
        // mDisposed is tested when the task runs, not when it is queued, so disposal also stops
        // calls already waiting in the queue.
        mMainHandler.post(new Runnable() {
            public void run() {
                if (!mDisposed) listenerCall.run();
            }
        });
    }

    private void logDebug(String msg) {
        if (mDebugLog) GameLog.d("IabHelper: " + msg);
    }
}
