/*
 * Holds a credential as bytes in a fixed buffer of AM_MAX_CREDENTIAL_SIZE bytes, with
 * aucData_length marking how many are valid, plus an integer ID. The constructors copy input into
 * the buffer, Print logs the fields, and IsEqual compares the valid bytes.
 */
package com.velronex.tsm;

public class Credential {
    public int iCredentialID;
    public byte[] aucData;
    /**
     * Only bytes 0..aucData_length-1 count; Print and IsEqual ignore the rest of the buffer.
     */
    public int aucData_length;

    public Credential() {
        this.aucData = new byte[AMClient.AM_MAX_CREDENTIAL_SIZE];
        this.aucData_length = 0;
        this.iCredentialID = 0;
    }

    public Credential(byte[] data) {
        this.aucData = new byte[AMClient.AM_MAX_CREDENTIAL_SIZE];

        // Input that is null or longer than 4096 bytes leaves an empty credential rather than a
        // truncated one.
        if ((null != data) && (data.length <= aucData.length)) {
            System.arraycopy(data, 0, aucData, 0, data.length);
            aucData_length = data.length;
        } else {
            AuthLog.error("am2app",
                "Credential: invalid credential");
            aucData_length = 0;
        }
        this.iCredentialID = 0;
    }

    public Credential(String data) {
        // Uses the platform default charset; a null string throws NullPointerException before the
        // byte-array constructor runs.
        this(data.getBytes());
    }

    public void Print() {
        if (null == aucData) {
            AuthLog.error("am2app",
                "Credential.Print: aucData is null");
            return;
        }

        AuthLog.info("am2app",
            "Credential.Print: iCredentialID: " + iCredentialID);
        AuthLog.info("am2app",
            "Credential.Print: aucData_length: " + aucData_length);
        for (int i = 0; i < aucData_length; i++) {
            AuthLog.info("am2app",
                "Credential.Print: aucData[" + i + "]: " + aucData[i]);
        }
    }

    /**
     * Compares only the lengths and the valid bytes, never iCredentialID, so credentials with
     * different IDs can be equal.
     */
    public boolean IsEqual(Credential c) {
        if ((null == c) || (null == c.aucData)) {
            AuthLog.error("am2app",
                "Credential.IsEqual: invalid credentail");
            return false;
        }

        if (aucData_length != c.aucData_length) {
            AuthLog.error("am2app",
                "Credential.IsEqual: length is different");
            return false;
        }

        for (int i = 0; i < aucData_length; i++) {
            if (aucData[i] != c.aucData[i]) {
                AuthLog.error("am2app",
                    "Credential.IsEqual: find different at index: " + i);
                return false;
            }
        }
        return true;
    }
}
