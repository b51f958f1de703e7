/*
 * Checks the script builders that send text scripts to the internal app, and the hex helpers. LAP
 * and Internal start a chain of addFunction calls with optional viaGfxScreen, verify and GetMap
 * steps. exec then returns either a status or, when GetMap is last in effect, the map.
 */
package com.velronex.tsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TSMTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
    }

    @Test
    public void scriptsGoToTheInternalApp() {
        assertEquals(AM_STATUS.eAM_STATUS_OK,
            TSM.LAP(app).addFunction("setLabel", "Bank").addFunction("clear").viaGfxScreen("1234").verify().exec());
        assertEquals(AM_STATUS.eAM_STATUS_OK, TSM.Internal(app).addFunction("ping").exec());
        // A function name containing a space is rejected as an invalid parameter.
        assertEquals(AM_STATUS.eAM_STATUS_INVALID_PARAMETER, TSM.Internal(app).addFunction("no name", "x").exec());
        // Internal with a second argument of 7 yields UNKNOWN_COMMAND, where the one-argument form
        // succeeds.
        assertEquals(AM_STATUS.eAM_STATUS_UNKNOWN_COMMAND, TSM.Internal(app, 7).addFunction("ping").exec());

        // Only the given length of the input is the request.
        byte[] script = "f(1);".getBytes();
        VelronexMobile vm = new VelronexMobile(app);
        assertEquals(AM_STATUS.eAM_STATUS_OK, vm.AMCallInternalApp(98, script, script.length, null));
        // With length 3 only "f(1" is sent, and that request is rejected.
        assertEquals(AM_STATUS.eAM_STATUS_INVALID_PARAMETER, vm.AMCallInternalApp(98, script, 3, null));
    }

    @Test
    public void verifyClearsAnEarlierGetMap() {
        // The map of the stand-in's sensor is 1; the script's status is 0.
        assertEquals(1, TSM.LAP(app).addFunction("f").GetMap().exec());
        // With GetMap before verify, verify wins and exec returns the script status.
        assertEquals(AM_STATUS.eAM_STATUS_OK, TSM.LAP(app).GetMap().addFunction("f").verify().exec());
    }

    @Test
    public void hexifyAndDehexify() {
        assertEquals("41", TSM.Hexify("A"));
        // U+263A gives 3A, because only the low byte of each character is encoded.
        assertEquals("3A", TSM.Hexify("\u263A"));
        assertEquals("Bank 1", TSM.Dehexify(TSM.Hexify("Bank 1")));
        // Dehexify rejects lower-case digits, non-hex characters and an odd length in the same
        // way.
        assertEquals("<invalid input>", TSM.Dehexify("4a"));
        assertEquals("<invalid input>", TSM.Dehexify("4G"));
        assertEquals("<invalid input>", TSM.Dehexify("414"));
        assertNull(TSM.Hexify(null));
        assertNull(TSM.Dehexify(null));
        assertEquals("", TSM.Hexify(""));
        assertEquals("", TSM.Dehexify(""));
    }
}
