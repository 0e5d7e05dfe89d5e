/*
 * Parses one purchase's JSON into fields and keeps the raw JSON and its signature, so they can
 * still be checked or passed on. Only malformed JSON throws; missing keys give empty strings or
 * zero through the opt getters.
 */
package com.qz.google.pay.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, as the Play Store reports it: its JSON and the signature of that JSON.
 */
public class Purchase {
    String mOrderId;
    String mSku;
    long mPurchaseTime;
    int mPurchaseState;
    String mDeveloperPayload;
    String mToken;
    String mOriginalJson;
    String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // Throws JSONException when the text is not a JSON object, which IabHelper reports as
        // IABHELPER_BAD_RESPONSE.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        // productId is stored as the sku, which Inventory uses as its key.
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
    }

    public String getOrderId() { return mOrderId; }

    public String getSku() { return mSku; }

    public long getPurchaseTime() { return mPurchaseTime; }

    public int getPurchaseState() { return mPurchaseState; }

    public String getDeveloperPayload() { return mDeveloperPayload; }

    /** The token that consuming the purchase needs. */
    public String getToken() { return mToken; }

    public String getOriginalJson() { return mOriginalJson; }

    public String getSignature() { return mSignature; }
}
