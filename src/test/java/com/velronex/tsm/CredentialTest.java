/*
 * Checks how a credential is built from bytes or a string, how two credentials are compared, and
 * how one is logged.
 */
package com.velronex.tsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CredentialTest {
    @Test
    public void nullOrOversizeInputGivesAnEmptyCredential() {
        // Null input and input one byte over the maximum both give length zero, while input of
        // exactly the maximum is kept.
        assertEquals(0, new Credential((byte[]) null).aucData_length);
        assertEquals(0, new Credential(new byte[AMClient.AM_MAX_CREDENTIAL_SIZE + 1]).aucData_length);
        assertEquals(AMClient.AM_MAX_CREDENTIAL_SIZE, new Credential(new byte[AMClient.AM_MAX_CREDENTIAL_SIZE]).aucData_length);
        assertEquals(3, new Credential("abc").aucData_length);
    }

    @Test
    public void isEqualComparesOnlyTheMeaningfulBytes() {
        Credential a = new Credential("abc");
        Credential b = new Credential("abc");
        // Byte 5 lies past the three meaningful bytes, so changing it must not affect equality.
        b.aucData[5] = 9;
        assertTrue(a.IsEqual(b));
        assertFalse(a.IsEqual(new Credential("abd")));
        // A longer credential with the same prefix still differs, because the lengths differ.
        assertFalse(a.IsEqual(new Credential("abcd")));
        assertFalse(a.IsEqual(null));
    }

    @Test
    public void printLogsEachByte() {
        Credential c = new Credential(new byte[] {7, 8});
        c.iCredentialID = 5;
        c.Print();
        // Print writes through the logging helper, so its lines are found under the same tag.
        String logs = ShadowLog.getLogsForTag("AMJNI").toString();
        assertTrue(logs, logs.contains("iCredentialID: 5") && logs.contains("aucData[1]: 8"));
    }
}
