/*
 * Checks through Robolectric's captured log that the three logging helpers all write under the tag
 * AMJNI, at debug, error and warning level. Each message is a space, the first argument in angle
 * brackets, a space, and then the text.
 */
package com.velronex.tsm;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AuthLogTest {
    @Test
    public void everyLevelLogsUnderOneTag() {
        AuthLog.info("a", "one");
        AuthLog.error("b", "two");
        AuthLog.warning("c", "three");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AMJNI");
        assertEquals(3, logs.size());
        assertEquals(Log.DEBUG, logs.get(0).type);
        assertEquals(" <a> one", logs.get(0).msg);
        assertEquals(Log.ERROR, logs.get(1).type);
        assertEquals(Log.WARN, logs.get(2).type);
        assertEquals(" <c> three", logs.get(2).msg);
    }
}
