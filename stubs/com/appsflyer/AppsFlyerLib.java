package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for AppsFlyer's AppsFlyerLib (ad attribution, not rebuilt here): it reaches no server
 * and logs what it is given under the tag "AppsFlyerLib". A launch is logged at start, or, while
 * it waits for a customer user id, when setCustomerIdAndLogSession gives one; a logged launch
 * hands the conversion listener the install's data, computed from the launches kept in the app's
 * preferences (an organic install: no media source).
 */
public class AppsFlyerLib {

    public static final String TAG = "AppsFlyerLib";

    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private boolean waitForCustomerUserId;
    private boolean launchHeld;
    private String devKey;
    private AppsFlyerConversionListener conversionListener;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void waitForCustomerUserId(boolean wait) {
        waitForCustomerUserId = wait;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        this.conversionListener = listener;
        Log.i(TAG, "init devKey=" + devKey);
        return this;
    }

    public void start(Context context) {
        if (waitForCustomerUserId && AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID) == null) {
            launchHeld = true;
            Log.i(TAG, "launch held until a customer user id is given");
        } else {
            logLaunch(context);
        }
    }

    public void setCustomerUserId(String id) {
        AppsFlyerProperties.getInstance().set(AppsFlyerProperties.APP_USER_ID, id);
        Log.i(TAG, "customer user id=" + id);
    }

    public void setCustomerIdAndLogSession(String id, Context context) {
        setCustomerUserId(id);
        if (launchHeld) {
            launchHeld = false;
            logLaunch(context);
        }
    }

    public void updateServerUninstallToken(Context context, String token) {
        Log.i(TAG, "uninstall token=" + token);
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "event " + eventName + " " + eventValues);
    }

    private void logLaunch(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer-standin", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long installTime = prefs.getLong("install_time", now);
        int launches = prefs.getInt("launches", 0) + 1;
        prefs.edit().putLong("install_time", installTime).putInt("launches", launches).apply();
        Log.i(TAG, "launch " + launches + " devKey=" + devKey + " customer user id="
                + AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));
        if (conversionListener == null) {
            return;
        }
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        Map<String, Object> data = new HashMap<>();
        data.put("af_status", "Organic");
        data.put("af_message", "organic install");
        data.put("install_time", gmt.format(new Date(installTime)));
        data.put("is_first_launch", launches == 1);
        conversionListener.onConversionDataSuccess(data);
    }
}
