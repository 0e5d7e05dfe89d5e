/*
 * Checks one launch-to-destroy cycle. Start is expected to tell Unity OnActivityCreate with an
 * empty message, apply its settings and query inventory. Only destroy is expected to send OnExit
 * and dispose of the billing helper.
 */
package com.qz.simple.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.PlayStoreBillingService;
import com.qz.sdk.log.GameLog;
import com.qz.sdk.log.LogLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchAppliesSettingsAndTellsUnityThenDestroyTellsExit() {
        // WARNING is set first, so finding DEBUG afterwards shows that the launch applied its own
        // log level.
        GameLog.setLogLevel(LogLevel.WARNING);
        Host.installBilling(new PlayStoreBillingService());
        ActivityController<SimpleActivity> controller = Host.launch();

        assertEquals(Arrays.asList(""), Host.unity("OnActivityCreate"));
        assertEquals(LogLevel.DEBUG, GameLog.getLogLevel());
        assertTrue(Host.logged(GameLog.Log_TAG, "CHECK_URL:(http://127.0.0.1:8090/verify)"));
        assertTrue(Host.logged(GameLog.Log_TAG, "AF_DEV_KEY: YOUR_AF_DEV_KEY"));
        assertTrue(Host.logged(GameLog.Log_TAG, "Query inventory finished. success flag is true"));
        // OnExit must not appear before the activity is destroyed.
        assertFalse(Host.logged(GameLog.Log_TAG, "OnExit"));

        controller.pause().stop().destroy();
        assertEquals(Arrays.asList(""), Host.unity("OnExit"));
        assertTrue(Host.logged(GameLog.Log_TAG, "Destroying helper."));
    }
}
