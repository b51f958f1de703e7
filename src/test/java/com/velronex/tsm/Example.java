/*
 * Walks one app through the library from end to end. It fakes the installed service package and
 * the network permission, then builds the client with a key. It queries versions, installs an
 * application, stores and reads back a secret, and runs a credential through store, replace and
 * delete. It then sets and reads navigation settings, runs builder scripts and the hex helpers,
 * and finally verifies and uninstalls. Each result goes through show, so a failing step appears in
 * the output instead of stopping the run.
 */
package com.velronex.tsm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's use of the library, run under Robolectric as the Android host with the stand-in of the
 * service's native library: mvn -B -q test -Dtest=Example. It asserts nothing; it prints each
 * call's status and what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Prints the call's label with the name of its status and hands the status back, so a call can
     * be wrapped inline.
     */
    private static int show(String call, int status) {
        System.out.println(call + " -> " + AM_STATUS.StatusString(status));
        return status;
    }

    @Test
    public void run() {
        // The host's part: the app holds INTERNET, and the service's package is installed.
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.INTERNET);
        PackageInfo service = new PackageInfo();
        service.packageName = "com.velronex.TrueSuiteMobile";
        service.versionName = "7.5.0";
        service.applicationInfo = new ApplicationInfo();
        service.applicationInfo.packageName = service.packageName;
        service.applicationInfo.metaData = new Bundle();
        // The version name and the integer CHANGELIST metadata are what getInformation reports as
        // the service's version and build.
        service.applicationInfo.metaData.putInt("CHANGELIST", 285);
        shadowOf(context.getPackageManager()).installPackage(service);

        // The app's part.
        VelronexMobile am = new VelronexMobile(context,
            "TSM-00000001-00000002-00000003-00000004-0000000a-0000000b-0000000c-0000000d");
        // The keys are put with null values; the returned bundle carries the answers under the
        // same keys.
        Bundle keys = new Bundle();
        for (String key : new String[] {VelronexMobile.GFX_VERSION, VelronexMobile.GFX_BUILD, VelronexMobile.SERVER_BUILD,
                VelronexMobile.CLIENT_VERSION, VelronexMobile.CLIENT_PROTOCOL, VelronexMobile.CLIENT_NATIVE_BUILD})
            keys.putString(key, null);
        Bundle information = am.getInformation(keys);
        for (String key : information.keySet())
            System.out.println("getInformation " + key + ": " + information.getString(key));

        show("AMInstallApplication(\"Example Bank\")", am.AMInstallApplication(null, "Example Bank"));

        Credential secret = new Credential("my secret");
        show("StoreSecret", am.StoreSecret(secret));
        // An empty credential receives the secret; only its first aucData_length bytes are data,
        // hence the bounded String.
        Credential back = new Credential();
        show("GetSecret", am.GetSecret(back));
        System.out.println("GetSecret gave \"" + new String(back.aucData, 0, back.aucData_length) + "\", IsEqual: " + secret.IsEqual(back));

        Credential pin = new Credential("1234");
        show("AMStoreCredential", am.AMStoreCredential(null, pin));
        System.out.println("AMStoreCredential gave ID " + pin.iCredentialID);
        Credential newPin = new Credential("5678");
        // The replacement carries the ID that store wrote back into pin, so replace and delete
        // address the same stored entry.
        newPin.iCredentialID = pin.iCredentialID;
        show("AMReplaceCredential", am.AMReplaceCredential(null, newPin));
        show("AMDeleteCredential", am.AMDeleteCredential(null, newPin));

        // The setters take indices, not raw values; the read-back shows what the service kept.
        NavSetting nav = new NavSetting();
        nav.setEnabled(1);
        nav.setEmulation(2);
        nav.setSensitivity(2);
        nav.setRepeatRate(3);
        nav.setRotation(90);
        show("AMApplication_Nav_SetParam", am.AMApplication_Nav_SetParam(nav));
        NavSetting navBack = new NavSetting();
        show("AMApplication_Nav_GetParam", am.AMApplication_Nav_GetParam(navBack));
        System.out.println("AMApplication_Nav_GetParam gave enabled " + navBack.getEnabled() + ", emulation " + navBack.getEmulation()
            + ", sensitivity " + navBack.getSensitivity() + ", repeat rate " + navBack.getRepeatRate() + ", rotation " + navBack.getRotation());

        // exec sends the script built by the chain and returns its status.
        show("TSM.LAP(context).addFunction(\"setLabel\", \"Example Bank\").viaGfxScreen(\"1234\").verify().exec()",
            TSM.LAP(context).addFunction("setLabel", "Example Bank").viaGfxScreen("1234").verify().exec());
        // With GetMap in the chain, exec returns the map instead of a status.
        System.out.println("TSM.LAP(context).GetMap().exec() gave map " + TSM.LAP(context).GetMap().exec());
        String hex = TSM.Hexify("Example");
        System.out.println("TSM.Hexify(\"Example\") gave " + hex + ", TSM.Dehexify gave " + TSM.Dehexify(hex));

        show("AMApplication_LAP_Verify(\"Example Bank\")", am.AMApplication_LAP_Verify("Example Bank"));
        show("AMUninstallApplication", am.AMUninstallApplication(null));
    }
}
