package com.appsflyer;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for AppsFlyer's properties (ad attribution, not rebuilt here): values kept in memory
 * for the process; "AppUserId" is the customer user id.
 */
public class AppsFlyerProperties {

    public static final String APP_USER_ID = "AppUserId";

    private static final AppsFlyerProperties instance = new AppsFlyerProperties();

    private final Map<String, String> values = new HashMap<>();

    public static AppsFlyerProperties getInstance() {
        return instance;
    }

    public synchronized String getString(String key) {
        return values.get(key);
    }

    synchronized void set(String key, String value) {
        values.put(key, value);
    }
}
