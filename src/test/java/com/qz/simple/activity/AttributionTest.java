/*
 * Checks the AppsFlyer attribution path after a full launch with the non-paying billing binder
 * bound. The launch is expected to be held until a customer user id arrives, then logged once with
 * the first id. Later ids only update the stored property. Events and the uninstall token are
 * expected to pass straight through to the AppsFlyer log.
 */
package com.qz.simple.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.PlayStoreBillingService;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AttributionTest {

    private final AppsFlyerSupport appsFlyer = AppsFlyerSupport.getInstance();

    @Before
    public void launch() {
        // The binder has to be registered before the launch so that the bind made during start
        // finds it.
        Host.installBilling(new PlayStoreBillingService());
        Host.launch();
    }

    @Test
    public void firstCustomerIdLogsTheHeldLaunchAndRecordsTheInstallOnce() {
        assertTrue(Host.logged(AppsFlyerLib.TAG, "launch held"));
        assertFalse(Host.logged(AppsFlyerLib.TAG, "launch 1"));

        appsFlyer.setCustomerUserId("player-1");
        // A second id must not produce a second launch or install record, but it does replace the
        // stored AppUserId, as the last assertion expects.
        appsFlyer.setCustomerUserId("player-2");

        assertEquals(1, Host.count(AppsFlyerLib.TAG, "launch 1 devKey=YOUR_AF_DEV_KEY customer user id=player-1"));
        assertEquals(0, Host.count(AppsFlyerLib.TAG, "launch 2"));
        assertEquals(1, Host.count("AppsFlyer_6.1.0", "Install Type: Organic"));
        assertTrue(Host.logged("AppsFlyer_6.1.0", "attribute: is_first_launch = true"));
        assertEquals("player-2", AppsFlyerProperties.getInstance().getString("AppUserId"));
    }

    @Test
    public void eventsAndUninstallTokenReachAppsFlyer() {
        // The revenue is an Integer, and the expected log line shows the map in its toString form.
        appsFlyer.logEvent("af_purchase", Collections.<String, Object>singletonMap("af_revenue", 6));
        appsFlyer.updateServerUninstallToken("fcm-token-1");

        assertTrue(Host.logged(AppsFlyerLib.TAG, "event af_purchase {af_revenue=6}"));
        assertTrue(Host.logged(AppsFlyerLib.TAG, "uninstall token=fcm-token-1"));
    }
}
