/*
 * Checks that status codes map to their constant names, and that an unlisted code gets a fallback
 * text naming the number.
 */
package com.velronex.tsm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AM_STATUSTest {
    @Test
    public void statusStringNamesEachCode() {
        assertEquals("eAM_STATUS_INVALID_APP_CONTEXT", AM_STATUS.StatusString(10));
        assertEquals("eAM_STATUS_UNKNOWN_ERROR", AM_STATUS.StatusString(99));
        assertEquals("Unknown status code: 42", AM_STATUS.StatusString(42));
    }
}
