/*
 * Checks GameLog's level filter. A helper sets a level, clears Robolectric's captured log, writes
 * one debug, one warning and one error line, then reports which lines arrived under GameLog's tag.
 * The second test sets the level by name.
 */
package com.qz.sdk.log;

import static org.junit.Assert.assertEquals;

import com.qz.simple.activity.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameLogTest {

    /** Which of d, w and e get through at the level, as "dwe" with '-' for a line held back. */
    private static String shown(LogLevel level) {
        GameLog.setLogLevel(level);
        // Clearing before writing keeps lines from an earlier call out of the count, so each level
        // is judged on its own three lines.
        ShadowLog.clear();
        GameLog.d("d");
        GameLog.w("w");
        GameLog.e("e");
        StringBuilder shown = new StringBuilder();
        for (String line : new String[] {"d", "w", "e"}) {
            // The count must be exactly one, so a line found twice also shows as held back.
            shown.append(Host.count(GameLog.Log_TAG, line) == 1 ? line : "-");
        }
        return shown.toString();
    }

    @Test
    public void eachLevelLetsThroughItsLines() {
        assertEquals("dwe", shown(LogLevel.DEBUG));
        assertEquals("-we", shown(LogLevel.WARNING));
        assertEquals("--e", shown(LogLevel.ERROR));
        assertEquals("---", shown(LogLevel.CLOSE));
    }

    @Test
    public void levelIsSetByNameAndAnUnknownNameLeavesIt() {
        GameLog.setLogLevel("ERROR");
        assertEquals(LogLevel.ERROR, GameLog.getLogLevel());
        // An unrecognised name is expected to leave the level from the previous call, ERROR, in
        // place.
        GameLog.setLogLevel("VERBOSE");
        assertEquals(LogLevel.ERROR, GameLog.getLogLevel());
    }
}
