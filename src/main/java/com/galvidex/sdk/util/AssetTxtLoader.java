/*
 * Reads SDK settings from the sdk_config.txt asset, parsed as java.util.Properties, and passes
 * each of four known keys that is present, trimmed, to its setter on GameLog, GooglePaySupport or
 * AppsFlyerSupport. The Context overload opens the asset and hands the stream to the stream
 * overload; an asset that cannot be read is logged and leaves every setting at its default.
 */
package com.galvidex.sdk.util;

import android.content.Context;

import com.qz.google.pay.GooglePaySupport;
import com.qz.sdk.log.GameLog;
import com.qz.simple.activity.AppsFlyerSupport;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the SDK settings asset (java.util.Properties form) and hands each key that is present to
 * its setter; a missing key, or a missing file, leaves the default.
 */
public class AssetTxtLoader {

    static final String SETTINGS_ASSET = "sdk_config.txt";

    public static void loadProperties(Context context) {
        // try-with-resources closes the asset stream even when parsing throws.
        try (InputStream in = context.getAssets().open(SETTINGS_ASSET)) {
            loadProperties(in);
        } catch (IOException e) {
            GameLog.e("Settings asset " + SETTINGS_ASSET + " not read, defaults kept: " + e);
        }
    }

    /**
     * Package-private, so tests in this package can call it with any stream; an IOException from
     * load goes to the caller.
     */
    static void loadProperties(InputStream in) throws IOException {
        Properties properties = new Properties();
        properties.load(in);
        String value = properties.getProperty("LogLevel");
        // A key that is absent gives null and is skipped, while a key that is present but blank
        // still reaches its setter.
        if (value != null) {
            GameLog.setLogLevel(value.trim());
        }
        value = properties.getProperty("payback_yl");
        if (value != null) {
            GooglePaySupport.SetDebugUrl(value.trim());
        }
        value = properties.getProperty("GooglePaymentLicense");
        if (value != null) {
            GooglePaySupport.SetPublicKey(value.trim());
        }
        value = properties.getProperty("AF_DEV_KEY");
        if (value != null) {
            AppsFlyerSupport.SetAfDevKey(value.trim());
        }
    }
}
