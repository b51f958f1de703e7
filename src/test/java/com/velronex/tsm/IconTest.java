/*
 * Checks the fixed-size byte form that an icon serializes to.
 */
package com.velronex.tsm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class IconTest {
    @Test
    public void defaultIconHasNoZeroByte() {
        byte[] bytes = new Icon().serialize();
        assertEquals(Icon.size, bytes.length);
        // Bytes 0, 254 and 255 read 1, 255 and 1, so the default pattern never hits zero.
        assertEquals(1, bytes[0]);
        assertEquals((byte) 255, bytes[254]);
        assertEquals(1, bytes[255]);
    }

    @Test
    public void iconFromBytesReversesEachWordAndLeavesTheTailZero() {
        byte[] bytes = new Icon(new byte[] {1, 2, 3, 4, 5, 6}).serialize();
        // Only the whole word 1,2,3,4 is copied, reversed; the partial word 5,6 stays zero, and
        // oversize input is cut to size.
        assertArrayEquals(new byte[] {4, 3, 2, 1, 0, 0, 0}, Arrays.copyOf(bytes, 7));
        assertEquals(Icon.size, new Icon(new byte[Icon.size + 8]).serialize().length);
    }
}
