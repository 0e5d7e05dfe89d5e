/*
 * Singleton wrapper around the AppsFlyer attribution library, tied to the host activity. onCreate
 * sets up tracking: it registers a conversion listener, then initialises and starts the library
 * with the configured dev key. Tracking then waits for a customer user id, and the first
 * setCustomerUserId call after start sends that id together with the session. logEvent and
 * updateServerUninstallToken pass the activity stored by onCreate, so they belong between onCreate
 * and onDestroy. The listener logs attribution data and records the first install conversion in a
 * static text summary.
 */
package com.qz.simple.activity;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.qz.google.pay.GooglePaySupport;
import com.qz.sdk.log.GameLog;

import java.util.Map;

public class AppsFlyerSupport {
    /**
     * Created on first use by getInstance with a plain unsynchronized null check.
     */
    private static AppsFlyerSupport m_instance = null;

    private SimpleActivity m_activity;

    /**
     * Read only inside onCreate, so SetAfDevKey must run before onCreate for a new key to reach
     * init.
     */
    private static String AF_DEV_KEY = "Config AF_DEV_KEY";
    private boolean m_inited = false;
    /**
     * Set once the library has started; the next setCustomerUserId call consumes it and sets it
     * back to false.
     */
    private boolean m_requireStartTrack = false;


    public static AppsFlyerSupport getInstance() {
        if (m_instance == null) {
            m_instance = new AppsFlyerSupport();
        }
        return m_instance;
    }

    public static void SetAfDevKey(String strKey){
        GameLog.w(String.format("**** SetAfDevKey. old:(%s), taraget:(%s)", AF_DEV_KEY, strKey));
        AF_DEV_KEY = strKey;
    }

    public void onCreate(final SimpleActivity activity) {
        GameLog.w("AppsFlyerSupport onCreate, AF_DEV_KEY: " + AF_DEV_KEY);
        m_activity = activity;
        m_inited = true;

        // Tells the library to hold back launch reporting until a customer user id is supplied
        // through setCustomerUserId.
        AppsFlyerLib.getInstance().waitForCustomerUserId(true);

        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {

            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                for (String attrName : conversionData.keySet())
                    Log.d("AppsFlyer_6.1.0", "attribute: " + attrName + " = " + conversionData.get(attrName));
                // Every successful conversion callback reaches setInstallData, but only the first
                // one is recorded.
                AppsFlyerSupport.setInstallData(conversionData);
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.d("AppsFlyer_6.1.0", "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                for (String attrName : attributionData.keySet())
                    Log.d("AppsFlyer_6.1.0", "attribute: " + attrName + " = " + attributionData.get(attrName));
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
               Log.d("AppsFlyer_6.1.0", "error onAttributionFailure : " + errorMessage);
            }
        };

        // init must come before start, and both use the key and the activity as they are at this
        // moment.
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionListener, m_activity);
        AppsFlyerLib.getInstance().start(m_activity);
        m_requireStartTrack = true;
    }

    public void onDestroy(Activity activity) {
        m_activity = null;
        GooglePaySupport.getInstance().onDestroy();
    }

    public void setCustomerUserId(String clientUserId) {
        // Written through Android's Log directly, so this line appears even when GameLog's level
        // is CLOSE.
        Log.e(GameLog.Log_TAG ,"setCustomerUserId. customerUserId  :" + clientUserId + " -> m_requireStartTrack: " +m_requireStartTrack);
        // The first id after start goes out with the pending session, and later ids only replace
        // the stored id. For example, login as "u1" logs the session, and a later switch to "u2"
        // just sets the id.
        if(m_requireStartTrack){
            AppsFlyerLib.getInstance().setCustomerIdAndLogSession(clientUserId, m_activity);
            m_requireStartTrack = false;
        }else{
            AppsFlyerLib.getInstance().setCustomerUserId(clientUserId);
        }
    }
    private String getCustomerUserId() {
        return AppsFlyerProperties.getInstance().getString("AppUserId");
    }
    public void updateServerUninstallToken(String token) {
        // Uses m_activity, which is null before onCreate and after onDestroy.
        AppsFlyerLib.getInstance().updateServerUninstallToken(m_activity, token);
    }

    public void logEvent(String eventName, Map<String, Object> values) {
        // values must not be null, because size() is called on it before the event is sent.
        Log.e(GameLog.Log_TAG ,"logEvent :" + eventName + " -> eventValue count:" + values.size());
        AppsFlyerLib.getInstance().logEvent(m_activity, eventName, values);
    }

    public void onNewIntent(Intent intent) {

    }

    public void onStart(Activity activity) {

    }

    public void onRestart(Activity activity) {

    }

    public void onResume(Activity activity) {

    }

    public void onPause(Activity activity) {

    }

    public void onStop(Activity activity) {

    }

    public void onBackPressed(Activity activity) {

    }

    /**
     * Static counters survive across instances and activity restarts within the process, so only
     * the first conversion per process is summarised.
     */
    private static int sessionCount = 0;
    private static String InstallConversionData = "";

    private static void setInstallData(Map<String, Object> conversionData) {
        // The zero check plus the increment below make the summary build once. Later conversion
        // callbacks fall through untouched.
        if (sessionCount == 0) {
            String status = "Install Type: " + conversionData.get("af_status") + "\n";
            String source = "Media Source: " + conversionData.get("media_source") + "\n";
            String installTime = "Install Time(GMT): " + conversionData.get("install_time") + "\n";
            String clickTime = "Click Time(GMT): " + conversionData.get("click_time") + "\n";
            String isFirstLaunch = "Is First Launch: " + conversionData.get("is_first_launch") + "\n";
            // Each line is a label plus the map value, and a missing key becomes the text "null"
            // through string concatenation. For example, af_status "Organic" gives "Install Type:
            // Organic" followed by a newline.
            InstallConversionData += status +
                    source +
                    installTime +
                    clickTime +
                    isFirstLaunch;

            Log.d("AppsFlyer_6.1.0", "InstallConversionData : " +InstallConversionData);
            sessionCount++;
        }
    }

}
