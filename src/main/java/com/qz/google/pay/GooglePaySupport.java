/*
 * Wraps Google Play in-app billing around an IabHelper. It launches purchases carrying a Base64
 * JSON developer payload, checks each purchase's signature locally with a public key, then posts
 * it to a configurable URL, and consumes only purchases whose reply gives "0". Results reach
 * callers as JSON strings with sku, response and msg fields. One shared instance holds the
 * activity and helper: onInit must run before launchPurchaseFlow, and onDestroy clears both. Once
 * setup succeeds, purchases still owned from earlier sessions are verified again and consumed in
 * one batch.
 */
package com.qz.google.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.galvidex.sdk.util.action.IAction1;
import com.galvidex.sdk.util.http.HttpURLConnectionUtil;
import com.qz.google.pay.util.IabBroadcastReceiver;
import com.qz.google.pay.util.IabHelper;
import com.qz.google.pay.util.IabResult;
import com.qz.google.pay.util.Inventory;
import com.qz.google.pay.util.Purchase;
import com.qz.google.pay.util.Security;
import com.qz.sdk.log.GameLog;
import com.qz.sdk.log.LogLevel;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePaySupport implements IabBroadcastReceiver.IabBroadcastListener{

    /**
     * Verification endpoint, read afresh on every verification. SetDebugUrl replaces it for all
     * later calls.
     */
    private static String CHECK_URL = "Config Server Verify payback_yl";
    /**
     * Used twice: it is passed to the IabHelper once in onInit, and read again by
     * verifyDeveloperPayload on every local signature check.
     */
    private static String base64EncodedPublicKey = "Config GooglePaymentLicense";
    /**
     * Created on the first getInstance call and returned to every later caller.
     */
    private static GooglePaySupport m_instance;
    private Activity m_activity;
    /**
     * Null before onInit and after onDestroy. Async billing callbacks test it because they can
     * fire after onDestroy has cleared it.
     */
    IabHelper mHelper;
    static int RC_REQUEST = 10001;

    public static GooglePaySupport getInstance() {
        if (m_instance == null) {
            m_instance = new GooglePaySupport();
        }
        return m_instance;
    }

    /**
     * Stores the activity, which alerts and purchase launches need, then starts asynchronous
     * setup. No purchase can be launched until setup has reported success.
     */
    public void onInit(Activity activity) {
        m_activity = activity;

        GameLog.d("Creating IAB helper.");

        GameLog.w(String.format("Init GooglePaySupport: \nCHECK_URL:(%s), \nbase64EncodedPublicKey:(%s)",CHECK_URL,base64EncodedPublicKey));
        mHelper = new IabHelper(activity, base64EncodedPublicKey);
        if (GameLog.getLogLevel() == LogLevel.DEBUG) {

            mHelper.enableDebugLogging(true);
        }

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                GameLog.d("IabHelp Setup finished.");

                if (!result.isSuccess()) {
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }

                // onDestroy may null the helper while setup is still running, so this check guards
                // the inventory query.
                if (mHelper == null) {
                    complain("IabHelper is null. Please Restart app.");
                    return;
                }
                GameLog.d("Setup successful. Querying inventory.");
                // The empty callback means results of recovering earlier purchases are only
                // logged, never reported to the game.
                queryInventory(new IAction1() {
                    @Override
                    public void action(String s) {}
                });

            }
        });
    }

    /**
     * requestCode goes to the helper and must match the code the activity later hands to
     * onActivityResult. charge and roleInfo travel inside the payload so the server can read them
     * back after verification.
     */
    public void launchPurchaseFlow(String productCode, int requestCode, String charge, String roleInfo, final IAction1 callback ){

        // Builds a payload such as {"price":"0.99","extraData":"role1","time":<seconds since
        // epoch>}; verifyDeveloperPayload reads price and extraData back out of it.
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("price",charge);
            jObj.put("extraData",roleInfo);
            jObj.put("time",System.currentTimeMillis()/1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        String payload = jObj.toString();
        // DEFAULT flags may wrap lines, and the matching DEFAULT decode in verifyDeveloperPayload
        // accepts them.
        payload = Base64.encodeToString(payload.getBytes(), Base64.DEFAULT);
        GameLog.d("pur payload:" + jObj.toString() + "  encode:" + payload);
        // With no activity, the purchase is not started and the callback is never called.
        if(m_activity!=null){
            try {
            	GameLog.d("mHelper.launchPurchaseFlow");
                mHelper.launchPurchaseFlow(m_activity, productCode, requestCode, 
                        new IabHelper.OnIabPurchaseFinishedListener() {
                    public void onIabPurchaseFinished(IabResult result, final Purchase info) {
                        if (result.isSuccess()) {
                            // A successful purchase is consumed only after verification returns
                            // response "0", so an item the server rejects stays owned.
                            verifyDeveloperPayload(info,new IAction1() {
                                @Override
                                public void action(String s) {
                                    try {
                                        final JSONObject jObj = new JSONObject(s);
                                        String resp = jObj.optString("response");
                                        // response here holds the server's session field, which
                                        // verifyDeveloperPayload copied in. Local failure yields
                                        // "999" and an empty server reply yields "1000".
                                        if(resp!=null && resp.equals("0")){
                                            if(info != null && mHelper != null){
                                                mHelper.consumeAsync(info, new IabHelper.OnConsumeFinishedListener(){
                                                    public void onConsumeFinished(Purchase purchase, IabResult result) {
                                                        // The callback receives the sku plus the consume
                                                        // result's code and message, not the server reply.
                                                        String resultJson = createCallbackResultForJson(purchase.getSku(),String.valueOf(result.getResponse()),result.getMessage());
                                                        GameLog.d("Consume Finish. " + resultJson);
                                                        if(callback != null){
                                                            callback.action(resultJson);
                                                        }
                                                    }});
                                            }else{
                                                GameLog.d("Consume Purchase failed. IabHelp is "+ (mHelper==null) + " purchase is " + (info == null));
                                                if(callback != null){
                                                    // The sku comes from the verification JSON, since
                                                    // info may be null in this branch.
                                                    callback.action(createCallbackResultForJson(jObj.optString("sku"),"998","Consume Purchase failed. IabHelp is null or purchase is null."));
                                                }
                                            }
                                        }
                                    } catch (IabHelper.IabAsyncInProgressException e1) {
                                        // consumeAsync throws if the helper is already running
                                        // another async operation.
                                        complain("Error consuming gas. Another async operation in progress.");
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            });
                        }
                        else {
                            // On failure info may be null, so the sku falls back to an empty
                            // string. The helper's response code and message pass through
                            // unchanged.
                            try {
                                GameLog.e("Purchase failed. Message : " + result.getMessage());
                                if(callback != null){
                                    String sku = (info!=null) ? info.getSku() : "";
                                    callback.action(createCallbackResultForJson(sku,String.valueOf(result.getResponse()),result.getMessage()));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            
                        }
                    }
                }, payload);
            }
            catch (IabHelper.IabAsyncInProgressException e) {
                complain("Error launching purchase flow. Another async operation in progress.");
            }
        }else{
            GameLog.e("GooglePlaySupport activity is null");
        }
    }

    /**
     * Verifies every owned purchase, collects those the server accepts, and after the last
     * verification reply consumes them together. An empty inventory starts no verification, so
     * neither consume nor callback runs.
     */
    private void queryInventory(final IAction1 callback){
    	GameLog.e("Query inventory start");
    	try {
			mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener()
			{
			  public void onQueryInventoryFinished(IabResult result, final Inventory inv)
			  {
			    GameLog.w("Query inventory finished. success flag is " + result.isSuccess());
			    if ((mHelper == null) || (result.isFailure()))
			    {
			      GameLog.e("Query inventory failed. IabHelp null flag :" + (mHelper == null) + " ,result fail flag " + result.isFailure());
			      if (callback != null) {
			    	callback.action(createCallbackResultForJson("0", String.valueOf(result.getResponse()), result.getMessage()));
			      }
			      return;
			    }
			    // A synchronized list and an atomic counter are used because verification replies
			    // may arrive on different threads.
			    final List<Purchase> _consume = Collections.synchronizedList(new ArrayList<Purchase>());
			    final AtomicInteger _verifyCount = new AtomicInteger();
			    final List<Purchase> lstPurchase = inv.getAllPurchases();
			    GameLog.w("Query inventory finish. start verify. Item count :" + lstPurchase.size());
			    for (Purchase p : lstPurchase)
			    {
			      verifyDeveloperPayload(p, new IAction1()
			      {
			        public void action(String s)
			        {
			          GameLog.d("verifyDeveloperPayload Result:" + s);
			          try
			          {
			            JSONObject jObj = new JSONObject(s);
			            String resp = jObj.optString("response");
			            if ((resp != null) && (resp.equals("0")))
			            {
			              String sku = jObj.optString("sku");
			              // Looks the purchase up by the sku in the reply rather than reusing the
			              // loop variable.
			              Purchase p = inv.getPurchase(sku);
			              if ((p == null) || (mHelper == null))
			              {
			                GameLog.d("Consume Purchase failed. IabHelp is " + (mHelper == null) + " purchase is " + (p == null));
			                if (callback != null) {
			                  callback.action(createCallbackResultForJson(sku, "998", "Consume Purchase failed. IabHelp is null or purchase is null."));
			                }
			              }
			              else
			              {
			                _consume.add(p);
			              }
			            }
			            else if (callback != null)
			            {
			              // Rejected or failed verifications, such as "999", are forwarded to the
			              // callback as they are.
			              callback.action(s);
			            }
			            // Counts every reply, accepted or not. Example: with 3 purchases of which
			            // 2 are accepted, the third reply raises the count to 3 and consumes the 2
			            // collected purchases.
			            if ((_verifyCount.incrementAndGet() == lstPurchase.size()) && (mHelper != null))
			            {
			              // 都验证结束开始消耗
			              mHelper.consumeAsync(_consume, new IabHelper.OnConsumeMultiFinishedListener()
			              {
			            	  // 消耗结束
			                public void onConsumeMultiFinished(List<Purchase> finishPurchases, List<IabResult> finishResult)
			                {
			                  // finishPurchases and finishResult are parallel lists, so index i
			                  // pairs each purchase with its own result.
			                  for (int i = 0; i < finishPurchases.size(); i++)
			                  {
			                    Purchase purchase = finishPurchases.get(i);
			                    IabResult ir = finishResult.get(i);
			                    String resultJson = createCallbackResultForJson(purchase.getSku(), String.valueOf(ir.getResponse()), ir.getMessage());
			                    GameLog.d("Consume Finish. " + resultJson);
			                    if (callback != null) {
			                      callback.action(resultJson);
			                    }
			                  }
			                }
			              });
			            }
			          }
			          catch (IabHelper.IabAsyncInProgressException e)
			          {
			            complain("Error consuming gas. Another async operation in progress.");
			          }
			          catch (JSONException e)
			          {
			            e.printStackTrace();
			          }
			        }
			      });
			    }
			  }
			});
		} catch (IabHelper.IabAsyncInProgressException e) {
			complain("Error querying inventory. Another async operation in progress.");
			e.printStackTrace();
		}
  }

    /**
     * disposeWhenFinished lets a running operation end before the helper is released. Nulling the
     * field makes later callbacks skip consume and report failure.
     */
    public void onDestroy() {
        m_activity = null;

        GameLog.d("Destroying helper.");
        if (mHelper != null) {
            mHelper.disposeWhenFinished();
            mHelper = null;
        }
    }

    /**
     * Returns false when there is no helper. Otherwise it returns the negation of the value from
     * handleActivityResult.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        GameLog.d("GPSupport onActivityResult(" + requestCode + "," + resultCode + "," + data);

        if (mHelper == null) return false;

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Billing broadcasts are received but ignored.
     */
    @Override
    public void receivedBroadcast() {
    }


    /**
     * A purchase must pass a local check first: its payload must be non-empty and its signature
     * must match the original JSON. Only then are the signature data, signature, price and remark
     * posted to CHECK_URL. The callback gets response "999" on local failure, "1000" on an empty
     * server reply, and otherwise the server's session and msg.
     */
    void verifyDeveloperPayload(Purchase p,final IAction1 callback){
  
      String payload = p.getDeveloperPayload();
      String sku = p.getSku();
      final String sku_check = sku;
      String mSignatureBase64 = p.getOriginalJson();
      String mSignature = p.getSignature();
      // 本地验证
      boolean verify = !TextUtils.isEmpty(payload) && verifyPurchase(base64EncodedPublicKey, mSignatureBase64, mSignature);
      String result = "";
      if(verify){
          try {
              // Reverses the encoding done in launchPurchaseFlow. A payload that is not Base64
              // JSON throws, and the outer catch ends the call without invoking the callback.
              final String encodeContent = new String(Base64.decode(payload, Base64.DEFAULT));
              JSONObject jObj = new JSONObject(encodeContent);
            
              HashMap<String,String> param = new HashMap<String,String>();
              param.put("signtureData", mSignatureBase64);
              param.put("signture", mSignature);
              param.put("price", jObj.optString("price"));
              param.put("remark", jObj.optString("extraData"));
          Log.w("Unity_SDK", "start doPostSync verify:-->" + new StringBuffer().append(String.format("\nremark: "+" ->(%s)", new Object[]{jObj.optString("extraData")})).append(String.format("\nprice: "+" ->(%s)", new Object[]{jObj.optString("price")})).append(String.format("\norderId: "+" ->(%s)", new Object[]{p.getOrderId()})).append(String.format("\npurchaseTime: "+" ->(%s)", new Object[]{Long.valueOf(p.getPurchaseTime())})).append(String.format("\nsku: "+" ->(%s)", new Object[]{p.getSku()})).append(String.format("\npurchaseState:(%s)", new Object[]{Integer.valueOf(p.getPurchaseState())})).toString());
              // 服务器验证
              HttpURLConnectionUtil.doPostSync(CHECK_URL, param, new IAction1(){
              
                public void action(String encodeContent) {
                    GameLog.w("Server Verify "+ sku_check +" at " + CHECK_URL + ", Result:" + encodeContent);
                    try {
                          // A null reply is reported as code "1000" so callers can tell it apart
                          // from a local failure.
                          if(encodeContent == null){
                              if(callback != null){
                                  callback.action(createCallbackResultForJson(sku_check, "1000", "Server Verify Failed,Result is null" ));
                              }
                              return;
                          }
                          JSONObject jObj = new JSONObject(encodeContent);
                          jObj.put("sku", sku_check);
                          if(callback != null){
                              // The server's "session" value becomes the response field, which
                              // callers compare with "0".
                              callback.action(createCallbackResultForJson(sku_check,jObj.optString("session"),jObj.optString("msg")));
                          }
                      } catch (JSONException e) {
                          e.printStackTrace();
                      }
                };
              });
          } catch (Exception e) {
              e.printStackTrace();
          }
      }else{
          result = createCallbackResultForJson(sku_check,"999","Local Verify Failed." );
          GameLog.e("verifyDeveloperPayload Result:"+ result);

          if(callback != null){
              callback.action(result);
          }

      }


    }


    /**
     * Returns false for an empty key, data or signature without trying to parse the key. Otherwise
     * the result comes from Security.verify.
     */
    boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) ||
          TextUtils.isEmpty(signature)){
          GameLog.e("Purchase verification failed: missing data.");
          return false;
        }
        PublicKey key = Security.generatePublicKey(base64PublicKey);
        return Security.verify(key, signedData, signature);
    }
    
    /**
     * For example, ("sku1","999","Local Verify Failed.") yields
     * {"sku":"sku1","response":"999","msg":"Local Verify Failed."}. With org.json, a null value
     * drops its key.
     */
    String createCallbackResultForJson(String sku,String response,String msg){
    	JSONObject jObj = new JSONObject();
		try {
			jObj.put("sku", sku);
			jObj.put("response", response);
			jObj.put("msg", msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return jObj.toString();
    }

    /**
     * Logs the message and also shows it to the player in a dialog.
     */
    void complain(String message) {
        GameLog.e("**** Google Pay Error: " + message);
        alert("Error: " + message);
    }

    /**
     * Posts to the UI thread because callers may run on billing or network threads. It does
     * nothing when no activity is held.
     */
    void alert(final String message) {
        if(m_activity!=null){
            m_activity.runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder bld = new AlertDialog.Builder(m_activity);
                    bld.setMessage(message);
                    bld.setNeutralButton("OK", null);
                    GameLog.d("Showing alert dialog: " + message);
                    bld.create().show();
                }});    
        }
    }

    /**
     * Takes effect on the next verification. The reply log at that time reads the current value.
     */
    public static void SetDebugUrl(String url){
        GameLog.w(String.format("**** SetDebugUrl. old:(%s), taraget:(%s)",CHECK_URL,url));
        CHECK_URL = url;
    }

    /**
     * To reach the IabHelper, this must be called before onInit. Later calls change only local
     * signature checks.
     */
    public static void SetPublicKey(String _base64EncodedPublicKey){
        GameLog.w(String.format("**** SetPublicKey. old:(%s), taraget:(%s)",base64EncodedPublicKey,_base64EncodedPublicKey));
        base64EncodedPublicKey = _base64EncodedPublicKey;
    }
}
