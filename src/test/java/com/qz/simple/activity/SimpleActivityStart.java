package com.qz.simple.activity;

import com.android.vending.billing.PlayStoreBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android (Robolectric here) launches SimpleActivity with the Play Store stand-in
 * bound, then destroys it; the log, Unity's messages among it, goes to stdout. Not part of the
 * test run: mvn test -Dtest=SimpleActivityStart
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleActivityStart {

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        Host.installBilling(new PlayStoreBillingService());
        Host.launch().pause().stop().destroy();
    }
}
