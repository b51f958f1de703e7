/*
 * Holds a fixed 1024-byte icon buffer, filled either with a generated pattern or with input bytes
 * reversed within each 4-byte word, and serialize hands out the buffer itself.
 */
package com.velronex.tsm;

public class Icon {
    public static final int size = 1024;
    private byte[] ba;

    public Icon() {
        ba = new byte[Icon.size];

        for (int i = 0; i < Icon.size; i++) {
            ba[i] = (byte) (i + 1);
            // At i=255 the byte wraps to 0 and is set to 1, so the pattern cycles through 1..255
            // with no zero byte.
            if ((byte) 0 == ba[i])
                ba[i] = (byte) 1;
        }
    }

    public Icon(byte[] byteArray) {
        ba = new byte[Icon.size];

        // Input past 1024 bytes is dropped, and a length not divisible by 4 leaves the last 1 to 3
        // bytes zero, e.g. {1,2,3,4,5} gives {4,3,2,1,0,...}; a null array throws
        // NullPointerException here.
        int len = Math.min(Icon.size, byteArray.length);

        // reverse the byte order within each 32-bit word
        for (int i = 0; i + 3 < len; i += 4) {
            ba[i] = byteArray[i + 3];
            ba[i + 1] = byteArray[i + 2];
            ba[i + 2] = byteArray[i + 1];
            ba[i + 3] = byteArray[i];
        }
    }

    byte[] serialize() {
        return ba;
    }
}
