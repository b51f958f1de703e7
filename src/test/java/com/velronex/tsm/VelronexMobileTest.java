/*
 * Drives the client's public calls under Robolectric: connecting to the service and its permission
 * check, version reporting, and application install, update and uninstall. It also covers
 * credential and secret storage, the context file, verification and its map, navigation settings,
 * sensor and driver tests, and the extras block sent with each call. Every test starts from an
 * application context holding INTERNET and a fresh client. Some state lives in statics across
 * tests, so tests that depend on it reset it or keep their own order.
 */
package com.velronex.tsm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs of VelronexMobile, through the stand-in of the service's native library. */
@RunWith(RobolectricTestRunner.class)
public class VelronexMobileTest {
    /**
     * A key in the form the two-argument constructor takes; the extras test checks how it is split
     * into tags 15 and 16.
     */
    static final String KEY = "TSM-00000001-00000002-00000003-00000004-0000000a-0000000b-0000000c-0000000d";

    private Application app;
    private VelronexMobile vm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // INTERNET is granted first because the library refuses to load without it, as the connect
        // test shows.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        vm = new VelronexMobile(app);
    }

    @Test
    public void connectStartsGfxServiceAndRefusesWithoutInternetOrContext() throws Exception {
        // The loaded flag is static: clear it so that the permission check runs again.
        Field loaded = VelronexMobile.class.getDeclaredField("M_bAM2ClientLibraryLoaded");
        loaded.setAccessible(true);
        // Passing null as the target is valid only because the field is static.
        loaded.setBoolean(null, false);
        shadowOf(app).denyPermissions(Manifest.permission.INTERNET);
        // With INTERNET denied, the library reports not loaded and calls fail with
        // LIBRARY_NOT_AVAILABLE.
        assertFalse(vm.AM2ClientLibraryLoaded());
        assertEquals(AM_STATUS.eAM_STATUS_LIBRARY_NOT_AVAILABLE, vm.AMInstallApplication(null, "Bank"));

        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // Once the permission is granted, the next check loads the library and starts the graphics
        // service, seen as the next started service.
        assertTrue(vm.AM2ClientLibraryLoaded());
        assertEquals(new ComponentName("com.velronex.TrueSuiteMobile", "com.velronex.GfxEngine.Control.GfxService"),
            shadowOf(app).getNextStartedService().getComponent());

        // A null context also stops loading, so every call again gives LIBRARY_NOT_AVAILABLE.
        VelronexMobile noContext = new VelronexMobile(null);
        assertFalse(noContext.AM2ClientLibraryLoaded());
        assertEquals(AM_STATUS.eAM_STATUS_LIBRARY_NOT_AVAILABLE, noContext.AMInstallApplication(null, "Bank"));
    }

    @Test
    public void getInformationReportsEachVersion() {
        Bundle keys = new Bundle();
        for (String key : new String[] {VelronexMobile.GFX_VERSION, VelronexMobile.GFX_BUILD, VelronexMobile.SERVER_BUILD,
                VelronexMobile.CLIENT_VERSION, VelronexMobile.CLIENT_PROTOCOL, VelronexMobile.CLIENT_NATIVE_BUILD})
            keys.putString(key, null);

        // Before the service package is installed, its version and build fall back to fixed texts,
        // while the client's own values come from the library itself.
        Bundle absent = vm.getInformation(keys);
        assertEquals("Not Found", absent.getString(VelronexMobile.GFX_VERSION));
        assertEquals("package not found", absent.getString(VelronexMobile.GFX_BUILD));
        assertTrue(absent.getString(VelronexMobile.SERVER_BUILD).contains("stand-in"));
        assertTrue(absent.getString(VelronexMobile.CLIENT_NATIVE_BUILD).contains("stand-in"));
        assertEquals(Version.VERSION, absent.getString(VelronexMobile.CLIENT_VERSION));
        assertEquals("3", absent.getString(VelronexMobile.CLIENT_PROTOCOL));

        PackageInfo service = new PackageInfo();
        service.packageName = "com.velronex.TrueSuiteMobile";
        service.versionName = "7.5.0";
        service.applicationInfo = new ApplicationInfo();
        service.applicationInfo.packageName = service.packageName;
        service.applicationInfo.metaData = new Bundle();
        // The build is read from the integer CHANGELIST metadata and reported as its decimal
        // string, 4711 here.
        service.applicationInfo.metaData.putInt("CHANGELIST", 4711);
        shadowOf(app.getPackageManager()).installPackage(service);

        Bundle present = vm.getInformation(keys);
        assertEquals("7.5.0", present.getString(VelronexMobile.GFX_VERSION));
        assertEquals("4711", present.getString(VelronexMobile.GFX_BUILD));
    }

    @Test
    public void installUpdateAndUninstall() {
        // An update before any install has no app context to act on.
        assertEquals(AM_STATUS.eAM_STATUS_INVALID_APP_CONTEXT, vm.AMUpdateApplication(null, null, "Bank"));
        assertEquals(AM_STATUS.eAM_STATUS_OK, vm.AMInstallApplication(null, "Bank"));
        // A second install over the existing one also succeeds, this time with an icon.
        assertEquals(AM_STATUS.eAM_STATUS_OK, vm.AMInstallApplication(vm, null, null, "Bank", new Icon()));
        assertEquals(AM_STATUS.eAM_STATUS_OK, vm.AMUpdateApplication(null, null, "Bank 2", new Icon()));
        assertEquals(AM_STATUS.eAM_STATUS_OK, vm.AMUninstallApplication(null));
        // After the first uninstall the context is gone, so the second reports
        // INVALID_APP_CONTEXT.
        assertEquals(AM_STATUS.eAM_STATUS_INVALID_APP_CONTEXT, vm.AMUninstallApplication(vm, null, null));
    }

    @Test
    public void installWithPolicies() {
        assertEquals(AM_STATUS.eAM_STATUS_OK, vm.AMInstallApplication(null, null, null, "Bank", null,
            new int[] {0x1234, 2}, 30, 3, 0, 0, 1, 10, 20, 1, 2, 0));
        assertEquals(AM_STATUS.eAM_STATUS_OK, vm.AMUpdateApplication(null, null, "Bank"));
    }

    @Test
    public void storeGetReplaceAndDeleteCredential() {
        // The install result is not checked; the calls below assume it succeeded.
        vm.AMInstallApplication(null, "Bank");
        Credential stored = new Credential("pin 1234");
        assertEquals(AM_STATUS.eAM_STATUS_OK, vm.AMStoreCredential(null, stored));
        // Storing writes the new ID back into the credential; the first one stored here gets 1.
        assertEquals(1, stored.iCredentialID);

        Credential got = new Credential();
        // AMGetCredential looks up by the ID set on the credential passed in, and fills its data.
        got.iCredentialID = stored.iCredentialID;
        assertEquals(AM_STATUS.eAM_STATUS_OK, vm.AMGetCredential(null, got));
        assertTrue(stored.IsEqual(got));

        Credential replacement = new Credential("pin 98765");
        replacement.iCredentialID = stored.iCredentialID;
        // Replace keeps the ID and swaps the data, even for a longer value.
        assertEquals(AM_STATUS.eAM_STATUS_OK, vm.AMReplaceCredential(null, replacement));
        assertEquals(AM_STATUS.eAM_STATUS_OK, vm.AMGetCredential(null, got));
        assertTrue(replacement.IsEqual(got));

        assertEquals(AM_STATUS.eAM_STATUS_OK, vm.AMDeleteCredential(null, replacement));
        // After delete, the same ID finds nothing and reports NO_STORED_CREDENTIAL.
        assertEquals(AM_STATUS.eAM_STATUS_NO_STORED_CREDENTIAL, vm.AMGetCredential(null, got));
    }

    @Test
    public void storeSecretAndGetItBack() {
        vm.AMInstallApplication(null, "Bank");
        assertEquals(AM_STATUS.eAM_STATUS_OK, vm.StoreSecret(new Credential("first")));
        Credential secret = new Credential("second");
        // GetSecret below returns this latest secret, together with the ID that StoreSecret wrote
        // into it.
        assertEquals(AM_STATUS.eAM_STATUS_OK, vm.StoreSecret(secret));

        Credential got = new Credential();
        assertEquals(AM_STATUS.eAM_STATUS_OK, vm.GetSecret(got));
        assertTrue(secret.IsEqual(got));
        assertEquals(secret.iCredentialID, got.iCredentialID);
    }

    @Test
    public void contextFileIsReadWrittenAndDeleted() {
        // AMWRITE returns 1 when the bytes are stored, and AMREAD(n) returns exactly n bytes
        // padded with zeros past the data, so 3 gives {1, 2, 0}.
        assertEquals(1, vm.AMWRITE(new byte[] {1, 2}));
        assertArrayEquals(new byte[] {1, 2, 0}, vm.AMREAD(3));
        // Writing null still succeeds and leaves no data, so the read is all zeros.
        assertEquals(1, vm.AMWRITE(null));
        assertArrayEquals(new byte[] {0, 0}, vm.AMREAD(2));

        VelronexMobile noContext = new VelronexMobile(null);
        // Without a context there is no file, so the read gives null and the write gives 0.
        assertNull(noContext.AMREAD(2));
        assertEquals(0, noContext.AMWRITE(new byte[] {1}));
    }

    @Test
    public void verifyPocketPasswordsAndGetTheirMap() {
        assertEquals(AM_STATUS.eAM_STATUS_OK, vm.AMApplication_LAP_Verify("Bank"));
        // Verification works with or without an application label.
        assertEquals(AM_STATUS.eAM_STATUS_OK, vm.AMApplication_LAP_Verify());
        // Both the direct call and the GetMap builder return the map as their result, 1 here.
        assertEquals(1, vm.AMApplication_LAP_Get_Map());
        assertEquals(1, TSM.LAP(app).GetMap().exec());
    }

    // Navigation settings live in the native library for the whole JVM: one method, in this order.
    @Test
    public void navigationSettingsAreSetAndGotBack() {
        NavSetting got = new NavSetting();
        // Before any set, GetParam returns status 1, not OK.
        assertEquals(1, vm.AMApplication_Nav_GetParam(got));

        NavSetting set = new NavSetting();
        set.setEnabled(1);
        set.setEmulation(2);
        set.setSensitivity(3);
        set.setRepeatRate(4);
        set.setRotation(90);
        assertEquals(AM_STATUS.eAM_STATUS_OK, vm.AMApplication_Nav_SetParam(set));
        assertEquals(AM_STATUS.eAM_STATUS_OK, vm.AMApplication_Nav_GetParam(got));
        // Comparing the XML forms checks all five settings at once.
        assertEquals(set.toXMLString(), got.toXMLString());

        assertEquals(AM_STATUS.eAM_STATUS_INVALID_PARAMETER, vm.AMApplication_Nav_GetParam(null));
    }

    @Test
    public void sensorAndDriverTests() {
        String[] parameters = {"capture", "10"};
        assertEquals(AM_STATUS.eAM_STATUS_OK, vm.AMApplication_SensorTest(2, parameters));
        assertEquals(AM_STATUS.eAM_STATUS_OK, vm.AMApplication_DriverTest(2, parameters));
    }

    @Test
    public void extrasGoOutWithTheNextCallAndKeysStay() throws Exception {
        VelronexMobile keyed = new VelronexMobile(app, KEY);
        // The screen, dialog and generic strings are extras for the next call only, while the
        // package name and the key parts go out every time.
        keyed.setScreen("pin");
        keyed.setDialog("abc");
        keyed.AddGenericString(7, "hi");
        keyed.AddGenericString(8, "there");

        // ProcessExtras is private, so reflection reads the block that the next call would send.
        Method processExtras = VelronexMobile.class.getDeclaredMethod("ProcessExtras");
        processExtras.setAccessible(true);
        Map<Integer, String> tags = parseExtras((byte[]) processExtras.invoke(keyed));
        assertEquals("abc", tags.get(12));
        assertEquals("pin", tags.get(13));
        // Tag 14 is the app's package name, added without any setter.
        assertEquals(app.getPackageName(), tags.get(14));
        // The key is split at index 39. Its first 39 characters, up to the end of the fourth
        // group, form tag 15. The rest after the dash at index 39, prefixed with PERM-, forms tag
        // 16.
        assertEquals(KEY.substring(0, 39), tags.get(15));
        assertEquals("PERM-" + KEY.substring(40), tags.get(16));
        assertEquals("hi", tags.get(7));
        assertEquals("there", tags.get(8));

        // The dialog is set again; the install call sends it and then drops it along with the
        // other one-shot extras.
        keyed.setDialog("abc");
        assertEquals(AM_STATUS.eAM_STATUS_OK, keyed.AMInstallApplication(null, "Bank"));
        tags = parseExtras((byte[]) processExtras.invoke(keyed));
        // Only the three lasting tags remain: the package name and the two key parts.
        assertEquals(3, tags.size());
        assertEquals(KEY.substring(0, 39), tags.get(15));
    }

    /** Reads the extras block: total length, tag count, then each tag's id, length and NUL-ended text, padded to 4. */
    private static Map<Integer, String> parseExtras(byte[] block) {
        // ByteBuffer reads big-endian by default, so the block's integers are taken as big-endian.
        ByteBuffer buffer = ByteBuffer.wrap(block);
        // The first integer must equal the length of the whole block, header included.
        assertEquals(block.length, buffer.getInt());
        int count = buffer.getInt();
        Map<Integer, String> tags = new HashMap<Integer, String>();
        for (int i = 0; i < count; i++) {
            int tag = buffer.getInt();
            int length = buffer.getInt();
            // Each length counts the text plus its NUL, so the string takes length - 1 bytes and
            // the NUL sits at the last counted byte.
            tags.put(tag, new String(block, buffer.position(), length - 1));
            assertEquals(0, block[buffer.position() + length - 1]);
            // Each entry is padded to a multiple of 4: "hi" has length 3 and takes 4 bytes, and
            // "there" has length 6 and takes 8.
            buffer.position(buffer.position() + 4 * ((length + 3) / 4));
        }
        // Ending exactly at the block's end proves that the count and the lengths cover every
        // byte.
        assertEquals(block.length, buffer.position());
        return tags;
    }
}
