/*
 * Declares a sized byte read and a byte write returning int, for implementers to supply.
 */
package com.velronex.tsm;

public interface AMContextInterface {
        public abstract byte[] AMREAD(final int size);

        public abstract int AMWRITE(final byte[] data);
}
