/*
 * Robolectric tests that AssetTxtLoader keeps defaults for absent keys and for an absent asset.
 * Which setters ran is read through Host.logged under GameLog's tag.
 */
package com.galvidex.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.qz.sdk.log.GameLog;
import com.qz.sdk.log.LogLevel;
import com.qz.simple.activity.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AssetTxtLoaderTest {

    private static boolean logged(String text) {
        return Host.logged(GameLog.Log_TAG, text);
    }

    @Test
    public void missingKeyKeepsItsDefault() throws Exception {
        // The level is set to DEBUG first, so an unchanged level after loading shows that the
        // absent LogLevel key was skipped.
        GameLog.setLogLevel(LogLevel.DEBUG);
        AssetTxtLoader.loadProperties(new ByteArrayInputStream("AF_DEV_KEY=dev-2\n".getBytes(StandardCharsets.UTF_8)));

        assertEquals(LogLevel.DEBUG, GameLog.getLogLevel());
        // Only the setter for the one key present was reached.
        assertTrue(logged("SetAfDevKey"));
        assertFalse(logged("SetDebugUrl"));
        assertFalse(logged("SetPublicKey"));
    }

    @Test
    public void missingFileKeepsEveryDefault() {
        GameLog.setLogLevel(LogLevel.ERROR);
        // The wrapper hands back the system AssetManager, which has no sdk_config.txt, so open
        // throws and the logging branch runs.
        AssetTxtLoader.loadProperties(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        });

        // ERROR is unchanged, so no level was applied when the asset could not be read.
        assertEquals(LogLevel.ERROR, GameLog.getLogLevel());
        assertTrue(logged("Settings asset sdk_config.txt not read"));
    }
}
