/*
 * Wraps a native library behind Java methods that install, update and uninstall applications,
 * store, read, replace and delete credentials, and send navigation settings and pass-through test
 * commands. Each wrapper around a native call, apart from getInformation, first calls
 * AM2ClientLibraryLoaded. That method starts a graphics service in a companion package, checks the
 * INTERNET permission and loads the native library once per process from a fixed search list; if
 * the library is not loaded, the wrapper returns the library-not-available status. Optional extras
 * set by setScreen, setDialog, useApiKey and AddGenericString live in one Extras instance. When a
 * call gets no enroll data, ProcessExtras encodes them into a tagged big-endian buffer that is
 * sent in its place. The instance also serves as the context object for native calls and keeps a
 * context file in the app's files directory, reached through AMREAD and AMWRITE.
 */
package com.velronex.tsm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**************************************************************************************************
 *
 * VelronexMobile
 *
 *		This class wraps calls to the CVelronexMobile class in the AM2APP library.
 *
 **************************************************************************************************/

public class VelronexMobile implements AMContextInterface {
	
	
	/*-----------------------------------------------------------------------------------
	 
	 class Extras
	 
	 Utility class that is used internal to VelronexMobile to pass extra bits to calls 
	 to the AM2APP library.
	 
	 -----------------------------------------------------------------------------------*/
	
	private class Extras {
		/* Not all extras are used by all calls. */
		
		//Signals which dialog and/or screen will be presented to the user.
		public String msScreen = null; 
		/**
		 * Both are cleared by Reset after each encoding, so a screen or dialog applies only to the
		 * next call that builds extras.
		 */
		public String msDialog = null; 
		
		//These are used for app authentication.
		public String msClientName = null; 
		/**
		 * Filled only by useApiKey, from the context's package name and the key given there.
		 */
		public String msAPIKey = null;
		/**
		 * Set only when the API key has the combined form that useApiKey splits; otherwise it
		 * stays null and no PERM tag is written.
		 */
		public String msPERMKey = null;
		
		//Generic field used to support miscellaneous needs.
		public byte[] mbaGeneric = null;
		/**
		 * Number of tagged strings already packed into mbaGeneric. ProcessExtras adds it to the
		 * tag count because it copies those bytes without parsing them.
		 */
		public int miGenericCount = 0;
		
		public void Reset() {
			msScreen = null;
			msDialog = null; 
			
			// The generic bytes and their count are dropped together, so the next AddGenericString
			// starts a new buffer with a count of zero.
			mbaGeneric = null;
			miGenericCount = 0;
		}
	}
	
	/*-----------------------------------------------------------------------------------
	 * 
	 * Public defines and enumeration
	 * 
	 * -----------------------------------------------------------------------------------*/
	
	/* Client protocol version, reported as CLIENT_PROTOCOL. */
	public static final int VERSION = 3;
	

	/*-----------------------------------------------------------------------------------
	 * 
	 * private constants and initialization
	 * 
	 * -----------------------------------------------------------------------------------*/
	
	private static final String[] LIBRARY_SEARCH_PATH = {
																"/data/data/com.velronex.TrueSuiteMobile/lib/libam2app.so", 
																"/system/lib/fp/libam2app.so", 
																"/system/lib/libam2app.so", 
															};
	/**
	 * Set in _init before the library check, because AM2ClientLibraryLoaded refuses to load
	 * anything while it is null. useApiKey also reads the package name from it.
	 */
	private Context msAppContext;
	/**
	 * Null when the context or its files directory is missing; AMREAD and AMWRITE then only log
	 * and return null or 0.
	 */
	private String msAppContextPath;	//File name of app context.
	/**
	 * Created lazily by the setters. ProcessExtras is reached only while it is non-null and a call
	 * has no enroll data.
	 */
	private Extras mExtras = null;		//Utility instance used to modulate the subset of extra data being passed to the various calls.

	// Returns true if the library was loaded properly.
	public boolean AM2ClientLibraryLoaded() {
		if (null != msAppContext) {
			// The service is started on every call, even after the library has loaded, because
			// this comes before the early return on the static flag.
			Intent gfxServiceIntent = new Intent();
			final Context serviceContext = ( null != msAppContext.getApplicationContext() ) ? msAppContext.getApplicationContext() : msAppContext;
			gfxServiceIntent.setComponent(new ComponentName("com.velronex.TrueSuiteMobile", "com.velronex.GfxEngine.Control.GfxService"));
			gfxServiceIntent.setAction(Intent.ACTION_MAIN);
			serviceContext.startService(gfxServiceIntent);

			// The flag is static, so once any instance has loaded the library, every later call in
			// the process returns here without checking the permission again.
			if (M_bAM2ClientLibraryLoaded)
				return true;

			// Make sure we at least have network access.
			if (PackageManager.PERMISSION_GRANTED != msAppContext.checkCallingOrSelfPermission(android.Manifest.permission.INTERNET)) {
				// The permission is checked before any load attempt. Returning here leaves the
				// flag false, so later calls check again.
				AuthLog.error(LOG_TAG, "INTERNET permission is required; cannot use TrueSuite Mobile without it.");
				return false;
			}

			// The paths that exist are passed to System.load in list order, and the loop stops at
			// the first load that succeeds.
			for (int i = 0; i < LIBRARY_SEARCH_PATH.length; i++) {
				// Missing paths are skipped without logging. A path that exists but fails to link
				// is logged and the next one is tried; if none loads, the flag stays false and the
				// final return reports false.
				File file = new File(LIBRARY_SEARCH_PATH[i]);
				if (file.exists()) {
					try {
						System.load(LIBRARY_SEARCH_PATH[i]);
						M_bAM2ClientLibraryLoaded = true;
						break;
					} catch (UnsatisfiedLinkError error) {
						AuthLog.error(LOG_TAG, "Failed to load library: " + LIBRARY_SEARCH_PATH[i]);
					}
				}
			}
		} else {
			AuthLog.info(LOG_TAG, "Context is null, we cannot continue.");
			return false;
		}

		return M_bAM2ClientLibraryLoaded;
	}

	/**
	 * Shared by all instances, since System.load binds the library for the whole process and one
	 * successful load serves every instance.
	 */
	private static boolean M_bAM2ClientLibraryLoaded = false;

	/**
	 * Keys recognised by getInformation. Only their presence in the request matters, and each
	 * reply value is stored under the same key.
	 */
	public static final String GFX_VERSION = "GFX_VERSION"; // Version name of the GFX package.
	public static final String GFX_BUILD = "GFX_BUILD"; // Changelist from the GFX package's meta-data.
	public static final String SERVER_BUILD = "SERVER_BUILD"; // What is the server version?
	public static final String CLIENT_VERSION = "CLIENT_VERSION"; // Static client version string.
	public static final String CLIENT_PROTOCOL = "CLIENT_PROTOCOL"; // What version of the wire protocol does the client speak?
	public static final String CLIENT_NATIVE_BUILD = "CLIENT_NATIVE_BUILD";//What is the native client build

	/**
	 * keys must be non-null. Only fields whose keys appear in keys are filled, and failures become
	 * placeholder text instead of exceptions. For example, a request holding only CLIENT_PROTOCOL
	 * returns a bundle mapping CLIENT_PROTOCOL to "3".
	 */
	public Bundle getInformation(Bundle keys) {
		Bundle fields = new Bundle();

		String appPackage = "com.velronex.TrueSuiteMobile";

		if (keys.containsKey(GFX_VERSION)) {
			if (null != msAppContext) {
				try {
					// Flag 0 asks for no extra package data. Appending "" turns a null versionName
					// into the text "null".
					PackageInfo packageInfo = msAppContext.getPackageManager().getPackageInfo(appPackage, 0);
					fields.putString(GFX_VERSION, packageInfo.versionName + "");
				} catch (PackageManager.NameNotFoundException nnfe) {
					fields.putString(GFX_VERSION, "Not Found");
				}
			} else {
				fields.putString(GFX_VERSION, "Invalid context.");
			}
		}

		if (keys.containsKey(GFX_BUILD)) {
			if (null != msAppContext) {
				try {
					// GET_META_DATA is required here; without it metaData stays null and the
					// "<unavailable>" branch would always be taken.
					ApplicationInfo appInfo = msAppContext.getPackageManager().getApplicationInfo(appPackage, PackageManager.GET_META_DATA);
					if (null != appInfo.metaData) {
						// A numeric manifest meta-data value arrives as an Integer and a textual
						// one as a String; both are stored as text, and any other type is reported
						// as invalid.
						Object changeListObj = appInfo.metaData.get("CHANGELIST");
						if (changeListObj instanceof String) {
							fields.putString(GFX_BUILD, (String) changeListObj);
						} else if (changeListObj instanceof Integer) {
							fields.putString(GFX_BUILD, changeListObj + "");
						} else {
							fields.putString(GFX_BUILD, "<invalid meta-data>");
						}
					} else {
						fields.putString(GFX_BUILD, "<unavailable>");
					}
				} catch (PackageManager.NameNotFoundException nnfe) {
					fields.putString(GFX_BUILD, "package not found");
				}
			} else {
				fields.putString(GFX_BUILD, "Invalid context.");
			}
		}

		if (keys.containsKey(SERVER_BUILD)) {
			// getInformation never calls AM2ClientLibraryLoaded. If the library is not loaded, the
			// native method throws UnsatisfiedLinkError, which is caught below.
			try {
				fields.putString(SERVER_BUILD, getServerVersion());
			} catch (UnsatisfiedLinkError ule) {
				fields.putString(SERVER_BUILD, "<unavailable>");
			}
		}

		if (keys.containsKey(CLIENT_VERSION)) {
			fields.putString(CLIENT_VERSION, Version.VERSION);
		}

		if (keys.containsKey(CLIENT_PROTOCOL)) {
			// The int constant VERSION of this class, sent as decimal text.
			fields.putString(CLIENT_PROTOCOL, VERSION + "");
		}
		
		if (keys.containsKey(CLIENT_NATIVE_BUILD)) {
			try {
				fields.putString(CLIENT_NATIVE_BUILD, getClientNativeBuild());
			} catch (UnsatisfiedLinkError ule) {
				fields.putString(CLIENT_NATIVE_BUILD, "<unavailable>");
			}
		}
		
		return fields;
	}
	
	/*-----------------------------------------------------------------------------------
	 * 
	 * Application management
	 * 
	 * -----------------------------------------------------------------------------------*/
	
	public int AMInstallApplication(AMContextInterface mcContext, byte[] daConfig, byte[] daEnrollData, String msAppName, Icon mi) {
		// Load the library first.
		if (!AM2ClientLibraryLoaded()) {
			AuthLog.error(LOG_TAG, "AMInstallApplication(): libam2app.so is not loaded!");
			return AM_STATUS.eAM_STATUS_LIBRARY_NOT_AVAILABLE;
		}
		
		int eStatus;
		byte[] laIconBytes = null;
		
		if (null != mi) {
			// The icon is serialized here; a null icon reaches native code as a null array.
			laIconBytes = mi.serialize();
		}
		
		AuthLog.info(LOG_TAG, "AMInstallApplication start===== ===== ===== =====>");
		if (null == mcContext) {
			// A null context falls back to this instance, which implements AMContextInterface.
			mcContext = this;
		}
		// Extras are encoded only when no enroll data is given. Encoding also clears the screen,
		// dialog and generic extras, so those apply to this one call only.
		if (null == daEnrollData && null != mExtras)
			daEnrollData = ProcessExtras();
		
		eStatus = amInstallApplication(mcContext, daConfig, daEnrollData, msAppName, laIconBytes);
		
		AuthLog.info(LOG_TAG, "AMInstallApplication end<===== ===== ===== ===== eStatus: " + eStatus);
		
		return eStatus;
	}
	
	/**
	 * Extended install that also sends a policy list and install limits. policies must be
	 * non-null. Each entry keeps only its low 16 bits: 0x1234 becomes bytes 0x12 and 0x34, and
	 * 0x12345 is sent as 0x23 and 0x45.
	 */
	public int AMInstallApplication(AMContextInterface mcContext, byte[] daConfig, byte[] daEnrollData, String msAppName, Icon mi, int[] policies, int timeoutDuration, int maxTries, int installOfflineMode, int installFailureMode, int allowBFC, int maximumHashesPerDayPerUserForBadFinger, int maximumHashesFirstDay, int incrementality, int incremGrowthRate, int upgrade) {
		// Load the library first.
		if (!AM2ClientLibraryLoaded()) {
			AuthLog.error(LOG_TAG, "AMInstallApplication(): libam2app.so is not loaded!");
			return AM_STATUS.eAM_STATUS_LIBRARY_NOT_AVAILABLE;
		}
		
		int eStatus;
		byte[] laIconBytes = null;
		// An empty policies array gives an empty buffer, not null.
		byte[] laPolicesBytes = new byte [policies.length * 2];
		
		// Each policy is packed as two big-endian bytes.
		for (int i=0; i<policies.length; i++){
			laPolicesBytes[2*i]=(byte)((policies[i]&0xFF00)>>8);
			laPolicesBytes[2*i+1]=(byte)(policies[i]&0x00FF);
		}
		
		if (null != mi) {
			laIconBytes = mi.serialize();
		}
		
		AuthLog.info(LOG_TAG, "AMInstallApplicationEx start===== ===== ===== =====>");
		
		if (null == mcContext) {
			mcContext = this;
		}
		if (null == daEnrollData && null != mExtras)
			daEnrollData = ProcessExtras();
		
		// The remaining int arguments go to the native side unchanged.
		eStatus = amInstallApplicationEx(mcContext, daConfig, daEnrollData, msAppName, laIconBytes, laPolicesBytes, timeoutDuration, maxTries, installOfflineMode, installFailureMode, allowBFC, maximumHashesPerDayPerUserForBadFinger, maximumHashesFirstDay, incrementality, incremGrowthRate, upgrade);
		
		AuthLog.info(LOG_TAG, "AMInstallApplicationEx end<===== ===== ===== ===== eStatus: " + eStatus);
		
		return eStatus;
	}
	
	/**
	 * The first array fills the daConfig position and enroll data is null, so any pending extras
	 * are encoded for this call.
	 */
	public int AMInstallApplication(byte[] daEnrollData, String msAppName, Icon mi) {
		
		return AMInstallApplication(this, daEnrollData, null, msAppName, mi);
	}
	
	public int AMInstallApplication(AMContextInterface mcContext, byte[] daEnrollData, String msAppName) {
		
		// Same as the overload above, but with a new default Icon, which is serialized, instead of
		// the caller's icon.
		return AMInstallApplication(mcContext, daEnrollData, null, msAppName, new Icon());
	}
	
	public int AMInstallApplication(byte[] daEnrollData, String msAppName) {
		
		return AMInstallApplication(this, daEnrollData, null, msAppName, new Icon());
	}
	
	/**
	 * Same flow as the five-argument install, ending in the native update call. Its shortcuts
	 * below keep daConfig and daEnrollData in their own positions.
	 */
	public int AMUpdateApplication(AMContextInterface mcContext, byte[] daConfig, byte[] daEnrollData, String msAppName, Icon mi) {
		// Load the library first.
		if (!AM2ClientLibraryLoaded()) {
			AuthLog.error(LOG_TAG, "AMUpdateApplication(): libam2app.so is not loaded!");

			return AM_STATUS.eAM_STATUS_LIBRARY_NOT_AVAILABLE;
		}
		
		int eStatus;
		byte[] laIconBytes = null;
		
		if (null != mi) {
			laIconBytes = mi.serialize();
		}
		
		AuthLog.info(LOG_TAG, "AMUpdateApplication start===== ===== ===== =====>");
		if (null == mcContext) {
			mcContext = this;
		}
		if (null == daEnrollData && null != mExtras)
			daEnrollData = ProcessExtras();
		
		eStatus = amUpdateApplication(mcContext, daConfig, daEnrollData, msAppName, laIconBytes);
		
		AuthLog.info(LOG_TAG, "AMUpdateApplication end<===== ===== ===== ===== eStatus: " + eStatus);
		
		return eStatus;
	}
	
	public int AMUpdateApplication(byte[] daConfig, byte[] daEnrollData, String msAppName, Icon mi) {
		
		// Uses this instance as the context and passes the config, enroll data and icon as given.
		return AMUpdateApplication(this, daConfig, daEnrollData, msAppName, mi);
	}
	
	public int AMUpdateApplication(byte[] daConfig, byte[] daEnrollData, String msAppName) {
		
		return AMUpdateApplication(this, daConfig, daEnrollData, msAppName, new Icon());
	}
	
	/**
	 * Takes no name or icon; a null daEnrollData is still replaced by the pending extras.
	 */
	public int AMUninstallApplication(AMContextInterface mcContext, byte[] daConfig, byte[] daEnrollData) {
		// Load the library first.
		if (!AM2ClientLibraryLoaded()) {
			AuthLog.error(LOG_TAG, "AMUninstallApplication(): libam2app.so is not loaded!");
			return AM_STATUS.eAM_STATUS_LIBRARY_NOT_AVAILABLE;
		}
		
		int eStatus;
		
		AuthLog.info(LOG_TAG, "AMUninstallApplication start===== ===== ===== =====>");
		if (null == mcContext) {
			mcContext = this;
		}
		if (null == daEnrollData && null != mExtras)
			daEnrollData = ProcessExtras();
		
		eStatus = amUninstallApplication(mcContext, daConfig, daEnrollData);
		
		AuthLog.info(LOG_TAG, "AMUninstallApplication end<===== ===== ===== ===== eStatus: " + eStatus);
		
		return eStatus;
	}
	
	public int AMUninstallApplication(byte[] daConfig) {
		
		// Enroll data is null, so pending extras are sent along with the config.
		return AMUninstallApplication(this, daConfig, null);
	}
	
	/*-----------------------------------------------------------------------------------
	 * 
	 * Secret data management
	 * 
	 * -----------------------------------------------------------------------------------*/
	
	public int AMStoreCredential(AMContextInterface mcContext, byte[] daConfig, byte[] daEnrollData, Credential mscCred, String msAppName, Icon mi, int flags) {
		// Load the library first.
		if (!AM2ClientLibraryLoaded()) {
			AuthLog.error(LOG_TAG, "AMStoreCredential(): libam2app.so is not loaded!");
			return AM_STATUS.eAM_STATUS_LIBRARY_NOT_AVAILABLE;
		}
		
		int eStatus;
		// One-element out parameter for the credential ID that the native call reports.
		int[] iaCredID = new int[1];
		byte[] laIconBytes = null;
		
		if (null != mi) {
			laIconBytes = mi.serialize();
		}
		
		AuthLog.info(LOG_TAG, "AMStoreCredential start===== ===== ===== =====>");
		if (null == mcContext) {
			mcContext = this;
		}
		if (null == daEnrollData && null != mExtras)
			daEnrollData = ProcessExtras();
		
		// mscCred must be non-null. Its aucData and aucData_length are sent as the blob and its
		// length.
		eStatus = amStoreCredential(mcContext, daConfig, daEnrollData, mscCred.aucData, mscCred.aucData_length, msAppName, laIconBytes, flags, iaCredID);
		
		// The ID is copied back whatever the status. On failure the credential holds whatever the
		// array holds after the call, which is 0 if the native side left it untouched.
		mscCred.iCredentialID = iaCredID[0];
		AuthLog.info(LOG_TAG, "AMStoreCredential end<===== ===== ===== ===== eStatus: " + eStatus);
		
		return eStatus;
	}
	
	public int AMStoreCredential(byte[] daEnrollData, Credential mscCred, String msAppName, Icon mi, int flags) {
		
		// The enroll argument goes into the daConfig position with null enroll data, as in the
		// install shortcuts.
		return AMStoreCredential(this, daEnrollData, null, mscCred, msAppName, mi, flags);
	}
	
	public int AMStoreCredential(byte[] daEnrollData, Credential mscCred) {
		
		// Uses an empty label, a default Icon and the default flags.
		return AMStoreCredential(this, daEnrollData, null, mscCred, "", new Icon(), AMClient.AM_FLAG_DEFAULT_OPTIONS);
	}
	
	public int StoreSecret(AMContextInterface mcContext, byte[] daEnrollData, byte[] daEnrollExtras, Credential mscCred) {
		// daEnrollData fills the daConfig position. daEnrollExtras is not passed on, and the flags
		// value is fixed at AM_FLAG_USE_UNIFIED_CREDENTIAL.
		return AMStoreCredential(mcContext, daEnrollData, null, mscCred, "", new Icon(), AMClient.AM_FLAG_USE_UNIFIED_CREDENTIAL);
	}
	
	public int StoreSecret(byte[] daEnrollData, Credential mscCred) {
		// Same as the overload above, using this instance as the context.
		return AMStoreCredential(this, daEnrollData, null, mscCred, "", new Icon(), AMClient.AM_FLAG_USE_UNIFIED_CREDENTIAL);
	}
	
	public int StoreSecret(Credential mscCred) {
		// Both arrays are null, so the native call gets only the pending extras, if there are any.
		return AMStoreCredential(this, null, null, mscCred, "", new Icon(), AMClient.AM_FLAG_USE_UNIFIED_CREDENTIAL);
	}
	
	public int AMGetCredential(AMContextInterface mcContext, byte[] daConfig, byte[] daEnrollData, Credential mscCred, int flags) {
		// Load the library first.
		if (!AM2ClientLibraryLoaded()) {
			AuthLog.error(LOG_TAG, "AMGetCredential(): libam2app.so is not loaded!");
			return AM_STATUS.eAM_STATUS_LIBRARY_NOT_AVAILABLE;
		}
		
		int eStatus;
		// iaInfo works both ways. On entry it holds the buffer capacity and the requested
		// credential ID; on return it holds the length written and the ID reported.
		int[] iaInfo = new int[2];
		
		// mscCred.aucData must already be allocated. Its array length, not aucData_length, tells
		// the native side how much room there is.
		iaInfo[0] = mscCred.aucData.length;
		iaInfo[1] = mscCred.iCredentialID;
		
		AuthLog.info(LOG_TAG, "AMGetCredential start===== ===== ===== =====>");
		if (null == mcContext) {
			mcContext = this;
		}
		if (null == daEnrollData && null != mExtras)
			daEnrollData = ProcessExtras();
		
		eStatus = amGetCredential(mcContext, daConfig, daEnrollData, mscCred.aucData, iaInfo, flags);
		
		// Both values are copied back regardless of status, so on failure the credential takes
		// whatever the array holds after the call.
		mscCred.aucData_length = iaInfo[0];
		mscCred.iCredentialID = iaInfo[1];
		AuthLog.info(LOG_TAG, "AMGetCredential end<===== ===== ===== ===== eStatus: " + eStatus);
		
		return eStatus;
	}
	
	public int AMGetCredential(byte[] daEnrollData, Credential mscCred, int flags) {
		
		// The first array is sent as config and enroll data is null, so pending extras are
		// encoded.
		return AMGetCredential(this, daEnrollData, null, mscCred, flags);
	}
	
	public int AMGetCredential(AMContextInterface mcContext, byte[] daEnrollData, Credential mscCred) {
		
		return AMGetCredential(mcContext, daEnrollData, null, mscCred, AMClient.AM_FLAG_DEFAULT_OPTIONS);
	}
	
	public int AMGetCredential(byte[] daEnrollData, Credential mscCred) {
		
		return AMGetCredential(this, daEnrollData, null, mscCred, AMClient.AM_FLAG_DEFAULT_OPTIONS);
	}
	
	public int GetSecret(AMContextInterface mcContext, byte[] daEnrollData, Credential mscCred) {
		// The GetSecret variants differ from AMGetCredential only by passing
		// AM_FLAG_USE_UNIFIED_CREDENTIAL, the same flag that StoreSecret uses.
		return AMGetCredential(mcContext, daEnrollData, null, mscCred, AMClient.AM_FLAG_USE_UNIFIED_CREDENTIAL);
	}
	
	public int GetSecret(byte[] daEnrollData, Credential mscCred) {
		return AMGetCredential(this, daEnrollData, null, mscCred, AMClient.AM_FLAG_USE_UNIFIED_CREDENTIAL);
	}
	
	public int GetSecret(Credential mscCred) {
		// Both arrays are null, as in the one-argument StoreSecret.
		return AMGetCredential(this, null, null, mscCred, AMClient.AM_FLAG_USE_UNIFIED_CREDENTIAL);
	}
	
	/**
	 * Sends the existing credential ID with the new blob, so mscCred.iCredentialID must already
	 * hold an ID from a store or get. Nothing in mscCred is updated afterwards.
	 */
	public int AMReplaceCredential(AMContextInterface mcContext, byte[] daConfig, byte[] daEnrollData, Credential mscCred, String msAppName, Icon mi) {
		// Load the library first.
		if (!AM2ClientLibraryLoaded()) {
			AuthLog.error(LOG_TAG, "AMReplaceCredential(): libam2app.so is not loaded!");
			return AM_STATUS.eAM_STATUS_LIBRARY_NOT_AVAILABLE;
		}
		
		int eStatus;
		byte[] laIconBytes = null;
		
		if (null != mi) {
			laIconBytes = mi.serialize();
		}
		
		AuthLog.info(LOG_TAG, "AMReplaceCredential start===== ===== ===== =====>");
		if (null == mcContext) {
			mcContext = this;
		}
		if (null == daEnrollData && null != mExtras)
			daEnrollData = ProcessExtras();
		
		eStatus = amReplaceCredential(mcContext, daConfig, daEnrollData, mscCred.iCredentialID, mscCred.aucData, mscCred.aucData_length, msAppName, laIconBytes);
		
		AuthLog.info(LOG_TAG, "AMReplaceCredential end<===== ===== ===== ===== eStatus: " + eStatus);
		
		return eStatus;
	}
	
	public int AMReplaceCredential(byte[] daEnrollData, Credential mscCred, String msAppName, Icon mi) {
		
		return AMReplaceCredential(this, daEnrollData, null, mscCred, msAppName, mi);
	}
	
	public int AMReplaceCredential(AMContextInterface mcContext, byte[] daEnrollData, Credential mscCred) {
		
		// Shortcuts place the enroll argument in the config position and use an empty label and a
		// default Icon when none is given.
		return AMReplaceCredential(mcContext, daEnrollData, null, mscCred, "", new Icon());
	}
	
	public int AMReplaceCredential(byte[] daEnrollData, Credential mscCred) {
		
		return AMReplaceCredential(this, daEnrollData, null, mscCred, "", new Icon());
	}
	
	/**
	 * Of mscCred only the credential ID is sent; its data is not used.
	 */
	public int AMDeleteCredential(AMContextInterface mcContext, byte[] daConfig, byte[] daEnrollData, Credential mscCred) {
		// Load the library first.
		if (!AM2ClientLibraryLoaded()) {
			AuthLog.error(LOG_TAG, "AMDeleteCredential(): libam2app.so is not loaded!");
			return AM_STATUS.eAM_STATUS_LIBRARY_NOT_AVAILABLE;
		}
		
		int eStatus;
		
		AuthLog.info(LOG_TAG, "AMDeleteCredential start===== ===== ===== =====>");
		if (null == mcContext) {
			mcContext = this;
		}
		if (null == daEnrollData && null != mExtras)
			daEnrollData = ProcessExtras();
		
		eStatus = amDeleteCredential(mcContext, daConfig, daEnrollData, mscCred.iCredentialID);
		
		AuthLog.info(LOG_TAG, "AMDeleteCredential end<===== ===== ===== ===== eStatus: " + eStatus);
		
		return eStatus;
	}
	
	public int AMDeleteCredential(byte[] daEnrollData, Credential mscCred) {
		
		// The enroll argument is sent as config with null enroll data.
		return AMDeleteCredential(this, daEnrollData, null, mscCred);
	}
	
	/*-----------------------------------------------------------------------------------
	 	* 
	 	* Pocket Password Functions
	 	* 
	 	* -----------------------------------------------------------------------------------*/
	
	/**
	 * Verifies the pocket passwords of an application.
	 * @param msAppName Application name
	 * @return Status from the library, or 14 if the library is not loaded.
	 */
	public int AMApplication_LAP_Verify(String msAppName) {
		// Load the library first.
		if (!AM2ClientLibraryLoaded()) {
			AuthLog.error(LOG_TAG, "AMApplication_LAP_Verify(): libam2app.so is not loaded!");
			return AM_STATUS.eAM_STATUS_LIBRARY_NOT_AVAILABLE;
		}
		
		int eStatus;
		
		AuthLog.info(LOG_TAG, "AMApplication_LAP_Verify start===== ===== ===== =====>");
		
		// Unlike the install and credential calls, no context or extras are sent.
		eStatus = amApplication_LAP_Verify(msAppName);
		
		AuthLog.info(LOG_TAG, "AMApplication_LAP_Verify end<===== ===== ===== ===== eStatus: " + eStatus);
		
		return eStatus;
	}
	
	/**
	 * Same as AMApplication_LAP_Verify with an empty application name.
	 */
	public int AMApplication_LAP_Verify() {
		return AMApplication_LAP_Verify("");
	}
	
	/**
	 * @return Pocket password map from the library, or 14 if the library is not loaded.
	 */
	public int AMApplication_LAP_Get_Map() {
		// Load the library first.
		if (!AM2ClientLibraryLoaded()) {
			AuthLog.error(LOG_TAG, "AMApplication_LAP_Get_Map(): libam2app.so is not loaded!");
			return AM_STATUS.eAM_STATUS_LIBRARY_NOT_AVAILABLE;
		}
		
		int eStatus = 0;
		
		AuthLog.info(LOG_TAG, "AMApplication_LAP_Get_Map start===== ===== ===== =====>");
		
		// The native integer is returned unchanged and only logged as iMap.
		eStatus = amApplication_LAP_Get_Map();
		
		AuthLog.info(LOG_TAG, "AMApplication_LAP_Get_Map end<===== ===== ===== ===== iMap: " + eStatus);
		return eStatus;
	}
	
	/*-----------------------------------------------------------------------------------
	 * 
	 * Navigation settings
	 * 
	 * -----------------------------------------------------------------------------------*/
	
	/**
	 * Set app navigation
	 * @param settings Navigation settings, sent as XML
	 * @return Status from the library, or 14 if the library is not loaded.
	 */
	public int AMApplication_Nav_SetParam(NavSetting settings) {
		// Load the library first.
		if (!AM2ClientLibraryLoaded()) {
			AuthLog.error(LOG_TAG, "AMApplication_NavControlPanel(): libam2app.so is not loaded!");
			return AM_STATUS.eAM_STATUS_LIBRARY_NOT_AVAILABLE;
		}
		
		int eStatus;
		
		AuthLog.info(LOG_TAG, "AMApplication_NavControlPanel_SetParam start===== ===== ===== =====>");
		
		// settings must be non-null; it is turned into XML with toXMLString before the native
		// call.
		eStatus = amApplication_NavControlPanel_SetParam(settings.toXMLString());
		AuthLog.info(LOG_TAG, "AMApplication_NavControlPanel_SetParam end<===== ===== ===== ===== eStatus: " + eStatus);
		
		return eStatus;
	}
	
	/**
	 * Get app navigation
	 * @param navParam Output for app navigation
	 * @return 14 if the library is not loaded, 4 if navParam is null, 1 if no settings were returned, otherwise 0.
	 */
	public int AMApplication_Nav_GetParam(NavSetting navParam) {
		// Load the library first.
		if (!AM2ClientLibraryLoaded()) {
			AuthLog.error(LOG_TAG, "AMApplication_NavControlPanel(): libam2app.so is not loaded!");
			return AM_STATUS.eAM_STATUS_LIBRARY_NOT_AVAILABLE;
		}
		
		// This check follows the library check, so a missing library is reported before a null
		// argument.
		if (navParam == null) {
			AuthLog.error(LOG_TAG, "AMApplication_NavControlPanel(): navParam cannot be null");
			return AM_STATUS.eAM_STATUS_INVALID_PARAMETER;
		}
		
		int eStatus = 0;
		String result = null;
		
		AuthLog.info(LOG_TAG, "AMApplication_NavControlPanel_GetParam start===== ===== ===== =====>");
		
		// When the native call returns null, navParam keeps its previous values and status 1 is
		// returned. Otherwise navParam is filled from the XML and the status stays 0.
		result = amApplication_NavControlPanel_GetParam();
		if (null != result) {
			navParam.fromXMLString(result);
		} else {
			eStatus = 1;
		}
		
		AuthLog.info(LOG_TAG, "AMApplication_NavControlPanel_GetParam end<===== ===== ===== ===== eStatus: " + eStatus);
		
		return eStatus;
	}
	
	
	/*-----------------------------------------------------------------------------------
	 * 
	 * Internal Functions
	 * These functions should be called ONLY based on requests of True Suite Mobile
	 * Users should ignore these functions
	 * 
	 * Enables pass-through Requests from True Suite Mobile
	 * -----------------------------------------------------------------------------------*/

	public int AMApplication_SensorTest(int iCount, String[] psParameter){
		// Load the library first.
		if (!AM2ClientLibraryLoaded()) {
			AuthLog.error(LOG_TAG, "AMApplication_SensorTest(): libam2app.so is not loaded!");
			return AM_STATUS.eAM_STATUS_LIBRARY_NOT_AVAILABLE;
		}
		
		int eStatus;
		int iTotalLength = 0;
		
		AuthLog.info(LOG_TAG, "AMApplication_SensorTest start===== ===== ===== =====>");
		
		//calculate total length
		iTotalLength += 4;
		// iCount must not exceed psParameter.length. Each entry adds its byte count in the default
		// charset plus one for its terminating NUL.
		for (int i = 0; i < iCount; i++){
			iTotalLength += psParameter[i].getBytes().length;
			iTotalLength ++;
		}

		// Call amCallInternalApp
		int[] iaInfo	 	= new int[1];
		iaInfo[0]			= iTotalLength;

		// ByteBuffer is big-endian by default, so the count is written high byte first. For iCount
		// 2 with "ab" and "c", the buffer is 9 bytes: 00 00 00 02, a, b, 00, c, 00.
		ByteBuffer bufOutput= ByteBuffer.allocate(iTotalLength);
        bufOutput.putInt(iCount);
		for(int i = 0; i < iCount; i++){
	        // The same getBytes call as in the sizing loop, so the bytes written match the total
	        // counted above.
	        bufOutput.put(psParameter[i].getBytes());
	        bufOutput.put((byte)0x00);
		}

		// Command 3 with no output buffer; iaInfo carries the input size.
		eStatus = amCallInternalApp(3, bufOutput.array(), iaInfo, null);
		AuthLog.info(LOG_TAG, "AMApplication_SensorTest end<===== ===== ===== ===== eStatus: " + eStatus);
		
		return eStatus;
	}
	
	public int AMApplication_DriverTest(int iCount, String[] psParameter){
		// Load the library first.
		if (!AM2ClientLibraryLoaded()) {
			AuthLog.error(LOG_TAG, "AMApplication_DriverTest(): libam2app.so is not loaded!");
			return AM_STATUS.eAM_STATUS_LIBRARY_NOT_AVAILABLE;
		}
		
		int eStatus;
		int iTotalLength = 0;
		
		AuthLog.info(LOG_TAG, "AMApplication_DriverTest start===== ===== ===== =====>");
		
		//calculate total length
		iTotalLength += 4;
		// Same layout as AMApplication_SensorTest, sent as command 4.
		for (int i = 0; i < iCount; i++){
			iTotalLength += psParameter[i].getBytes().length;
			iTotalLength ++;
		}

		// Call amCallInternalApp
		int[] iaInfo	 	= new int[1];
		iaInfo[0]			= iTotalLength;

		ByteBuffer bufOutput= ByteBuffer.allocate(iTotalLength);
        bufOutput.putInt(iCount);
		for(int i = 0; i < iCount; i++){
	        bufOutput.put(psParameter[i].getBytes());
	        bufOutput.put((byte)0x00);
		}

		eStatus = amCallInternalApp(4, bufOutput.array(), iaInfo, null);
		AuthLog.info(LOG_TAG, "AMApplication_DriverTest end<===== ===== ===== ===== eStatus: " + eStatus);
		
		return eStatus;
	}
	
	/**
	 * Raw pass-through for a caller-chosen command ID. outputDataLengthAllocated is wrapped in a
	 * one-element array because the native signature takes an int array.
	 */
	public int AMCallInternalApp(int eCMDID, byte[] daInputData, int outputDataLengthAllocated, byte[] ioDAOutputData){
		// Load the library first.
		if (!AM2ClientLibraryLoaded()) {
			AuthLog.error(LOG_TAG, "AMCallInternalApp(): libam2app.so is not loaded!");
			return AM_STATUS.eAM_STATUS_LIBRARY_NOT_AVAILABLE;
		}
		
		int[] iaInfo	 	= new int[1];
		iaInfo[0]			= outputDataLengthAllocated;

		return amCallInternalApp(eCMDID, daInputData, iaInfo, ioDAOutputData);
	}

	/**
	 * Native entry points provided by the loaded library. Calling any of them before it has loaded
	 * throws UnsatisfiedLinkError.
	 */
	private native int amCallInternalApp(int eCMDID, byte[] daInputData, int[] ioiaOutputInfo, byte[] ioDAOutputData);
	
	//Application Management
	private native int amInstallApplication(AMContextInterface mcContext, byte[] daConfig, byte[] daEnrollData, String msAppName, byte[] maIconBytes);
	
	private native int amInstallApplicationEx(AMContextInterface mcContext, byte[] daConfig, byte[] daEnrollData, String msAppName, byte[] maIconBytes, byte[] policies, int timeoutDuration, int maxTries, int installOfflineMode, int installFailureMode, int allowBFC, int maximumHashesPerDayPerUserForBadFinger, int maximumHashesFirstDay, int incrementality, int incremGrowthRate, int upgrade);

	private native int amUpdateApplication(AMContextInterface mcContext, byte[] daConfig, byte[] daEnrollData, String msAppName, byte[] maIconBytes);
	
	private native int amUninstallApplication(AMContextInterface mcContext, byte[] daConfig, byte[] daEnrollData);
	
	//Secret Data Management
	private native int amStoreCredential(AMContextInterface mcContext, byte[] daConfig, byte[] daEnrollData, byte[] mmaBlob, int iBlobLen, String msLabel, byte[] maIconBytes, int flags, int[] oiCredentialID);
	
	/**
	 * iBlobLen is the two-element in/out array built in AMGetCredential, not a single length.
	 */
	private native int amGetCredential(AMContextInterface mcContext, byte[] daConfig, byte[] daEnrollData, byte[] moaBlob, int[] iBlobLen, int flags);

	private native int amReplaceCredential(AMContextInterface mcContext, byte[] daConfig, byte[] daEnrollData, int icredentialID, byte[] mmaBlob, int iBlobLen, String msLabel, byte[] maIconBytes);
	
	private native int amDeleteCredential(AMContextInterface mcContext, byte[] daConfig, byte[] daEnrollData, int credentialID);
	
	//Inside Application
	private native int amApplication_LAP_Verify(String msLabel);
	private native int amApplication_LAP_Get_Map();
	private native int amApplication_NavControlPanel_SetParam(String amNavSetParam);
	private native String amApplication_NavControlPanel_GetParam();
	/**
	 * Both are called only from getInformation, which catches UnsatisfiedLinkError instead of
	 * checking the library first.
	 */
	private native String getServerVersion();
	private native String getClientNativeBuild();
	
	/*-----------------------------------------------------------------------------------
	 * 
	 * Constructor/Destructor
	 * 
	 * -----------------------------------------------------------------------------------*/
	
	public VelronexMobile(Context context, String sAPIKey) {
		// _init runs first so that msAppContext is set, because useApiKey returns early without a
		// context.
		_init(context);
		useApiKey(sAPIKey);
	}
	
	public VelronexMobile(Context context) {
		_init(context);
	}
	
	private void _init(Context context) {
		// Do this first so we don't waste too much time later if it's not there.
		msAppContext = context;
		// A failed load is only logged. The instance is still built, and each wrapper repeats the
		// check and returns the library-not-available status.
		if (!AM2ClientLibraryLoaded()) {
			AuthLog.error(LOG_TAG, "error: the True Suite Mobile system is not properly installed!");
		}
		
		if (null != context) {
			if (null != context.getFilesDir()) {
				// The context file lives in the app-private files directory; if that directory is
				// missing, the path stays null.
				msAppContextPath = context.getFilesDir().toString() + "/TSM.ctx";
			} else {
				msAppContextPath = null;
			}
		} else {
			msAppContextPath = null;
		}
	}
	
	/**
	 * Returns a new array of iLength bytes, or null when no path is set. A missing file or a read
	 * error is ignored and leaves zeros. A single read call may fill fewer than iLength bytes,
	 * leaving the rest zero.
	 */
	public byte[] AMREAD(int iLength) {
		byte[] outbuf = null;
		if (null == msAppContextPath) {
			AuthLog.error("<amjni>", "Error: AMREAD has a null msAppContextPath");
		} else {
			outbuf = new byte[iLength];
			try {
				FileInputStream myInput = new FileInputStream(msAppContextPath);
				myInput.read(outbuf, 0, iLength);
				myInput.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}
		return outbuf;
	}
	
	/**
	 * Returns 1 on success and 0 on failure or when no path is set. A null array deletes the
	 * context file and reports 1 whether or not a file existed. Otherwise the file is overwritten
	 * with exactly daData.
	 */
	public int AMWRITE(byte[] daData) {
		if (null == msAppContextPath) {
			AuthLog.error("<amjni>", "Error: AMWRITE has a null msAppContextPath");
			return 0;
		}
		if (daData == null) {
			File tempfile = new File(msAppContextPath);
			tempfile.delete();
			return 1;
		} else {
			try {
				FileOutputStream myOutput = new FileOutputStream(msAppContextPath);
				myOutput.write(daData);
				myOutput.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return 0;
			} catch (IOException e) {
				e.printStackTrace();
				return 0;
			}
			return 1;
		}
	}
	
	/**
	 * Builds one buffer from the pending extras: a 4-byte total length and a 4-byte tag count,
	 * then tagged strings for dialog (12), screen (13), client name (14), API key (15) and PERM
	 * key (16) in that order, then the raw generic bytes. All ints are big-endian and each block
	 * ends on a 4-byte boundary. Returns null when nothing is set.
	 */
	private byte[] ProcessExtras() {
		int iTagID, iDataLen;
		int i, iTotalLen = 0, iOffset = 0;
		int iTagCount = 0;
		byte[] outbuf;
		
		if (null == mExtras)
			return null;
		
		if (null != mExtras.msDialog) {
			iTagCount++;
			// Each string block is 8 bytes of tag and length plus the text and its NUL, rounded up
			// to 4. For a dialog "ab" that is 8 + PaddedLength(3) = 12 bytes.
			iDataLen = 8;
			iDataLen += PaddedLength(mExtras.msDialog.length() + 1);
			iTotalLen += iDataLen;
		}
		
		if (null != mExtras.msScreen) {
			iTagCount++;
			iDataLen = 8;
			iDataLen += PaddedLength(mExtras.msScreen.length() + 1);
			iTotalLen += iDataLen;
		}
		
		if (null != mExtras.msClientName) {
			iTagCount++;
			iDataLen = 8;
			iDataLen += PaddedLength(mExtras.msClientName.length() + 1);
			iTotalLen += iDataLen;
		}
		
		if (null != mExtras.msAPIKey) {
			iTagCount++;
			iDataLen = 8;
			iDataLen += PaddedLength(mExtras.msAPIKey.length() + 1);
			iTotalLen += iDataLen;
		}
		
		if (null != mExtras.msPERMKey) {
			iTagCount++;
			iDataLen = 8;
			iDataLen += PaddedLength(mExtras.msPERMKey.length() + 1);
			iTotalLen += iDataLen;
		}
		
		// AddGenericString has already laid these bytes out as tagged blocks, so their length is
		// added directly and their count joins the tag count.
		if (null != mExtras.mbaGeneric) {
			iTagCount += mExtras.miGenericCount;
			iTotalLen += mExtras.mbaGeneric.length;
		}
		//Nothing to send.
		if (0 == iTotalLen)
			return null;
		// With only the dialog "ab" set, the total is 12 + 8 = 20 and the tag count is 1.
		iTotalLen += 8; //Leave room for the total length and the count of tags.
		outbuf = new byte[iTotalLen];
		
		//First 4 bytes: total length.
		iOffset = AddRawInt(iOffset, outbuf, iTotalLen);
		
		//Now put in the count of tags we are passing.
		iOffset = AddRawInt(iOffset, outbuf, iTagCount);
		
		// The write order must match the length sum above. A null field writes nothing, so the
		// blocks stay packed with no gaps.
		iOffset = AddTaggedString(iOffset, outbuf, 12, mExtras.msDialog);
		iOffset = AddTaggedString(iOffset, outbuf, 13, mExtras.msScreen);
		iOffset = AddTaggedString(iOffset, outbuf, 14, mExtras.msClientName);
		iOffset = AddTaggedString(iOffset, outbuf, 15, mExtras.msAPIKey);
		iOffset = AddTaggedString(iOffset, outbuf, 16, mExtras.msPERMKey);
		if (null != mExtras.mbaGeneric) {
			for (i=0; i < mExtras.mbaGeneric.length; i++) {
				outbuf[iOffset++] = mExtras.mbaGeneric[i];
			}
			iOffset = PaddedLength(iOffset);
		}
		// Reset clears the screen, dialog and generic data but keeps the client name and both
		// keys, so those are encoded again in every later call that builds extras.
		mExtras.Reset();
		
		return outbuf;
	}
	
	/**
	 * Writes the tag, the length of the text plus its NUL, and the text at iOffset, then returns
	 * the next 4-byte aligned offset. The padding bytes keep the zeros of the newly allocated
	 * array. Each char is stored as its low byte only.
	 */
	private int AddTaggedString(int iOffset, byte[] outbuf, int iTagID, String msString) {
		int i,j;
		
		// A null string writes nothing and returns the offset unchanged. An empty one is written
		// as its NUL alone, as ProcessExtras counts it.
		if (null == msString)
			return iOffset;
		j = AddRawInt(iOffset, outbuf, iTagID);
		j = AddRawInt(j, outbuf, msString.length() + 1); //1 for terminating null char.
		for (i=0; i < msString.length(); i++) {
			outbuf[j++] = (byte)(msString.charAt(i));
		}
		outbuf[j++] = 0; //This null is 1 char added to passed in len
		
		// For "ab" at offset 8: tag at 8..11, length 3 at 12..15, a, b and NUL at 16..18, and 20
		// is returned.
		return PaddedLength(j);
	}
	
	// Writes iVal big-endian at iOffset and returns the offset after it.
	private int AddRawInt(int iOffset, byte[] outbuf, int iVal) {
		int i = iOffset;
		// For 20 this writes 00 00 00 14.
		outbuf[i++] = (byte) ((iVal >> 24) & 0xff);
		outbuf[i++] = (byte) ((iVal >> 16) & 0xff);
		outbuf[i++] = (byte) ((iVal >> 8) & 0xff);
		outbuf[i++] = (byte) (iVal & 0xff);
		return i;
	}
	
	// Rounds up to a multiple of 4.
	private int PaddedLength(int iInLength) {
		// 13 gives 16, 12 stays 12, and 0 gives 0.
		return 4 * ((iInLength + 3) / 4);
	}
	
	/**
	 * msScreen must be non-null, since new String throws on null. The value is sent once, with the
	 * next call that encodes extras.
	 */
	public void setScreen(String msScreen) {
		if (null == mExtras) {
			mExtras = new Extras();
		}
		mExtras.msScreen = new String(msScreen);
	}
	
	
	/**
	 * Same rules as setScreen: msDialog must be non-null and is sent once.
	 */
	public void setDialog(String msDialog) {
		if (null == mExtras) {
			mExtras = new Extras();
		}
		mExtras.msDialog = new String(msDialog);
	}
	
	/**
	 * Records the package name as client name along with the key. Does nothing when there is no
	 * context, no key or no package name. The values are sent with later calls that encode extras.
	 */
	public void useApiKey(String sAPIKey) {
		String msAPIKey;
		String msPERMKey;
		String msClientName;
		
		if (null == msAppContext) {
			return;
		}
		
		if (null == sAPIKey) {
			return;
		}
		msClientName = msAppContext.getPackageName();
		if (null == msClientName) {
			return;
		}
		msAPIKey = sAPIKey;
		msPERMKey = null;
		// A combined key is split into the API key and a PERM key.
		if (msAPIKey.matches("TSM-[0-9a-fA-F]{8}-[0-9a-fA-F]{8}-[0-9a-fA-F]{8}-[0-9a-fA-F]{8}-[0-9a-fA-F]{8}-[0-9a-fA-F]{8}-[0-9a-fA-F]{8}-[0-9a-fA-F]{8}")) {
			// The combined form is 75 characters: "TSM-" and eight 8-digit hex groups joined by
			// dashes. Characters 0..38 keep "TSM-" and the first four groups, the dash at index 39
			// is dropped, and the last four groups, from index 40, follow "PERM-".
			msPERMKey = "PERM-" + msAPIKey.substring(40);
			msAPIKey = msAPIKey.substring(0, 39);
		}
		
		if (null == mExtras) {
			mExtras = new Extras();
		}
		mExtras.msClientName = msClientName;
		mExtras.msAPIKey = msAPIKey;
		// A plain key leaves any earlier PERM key in place.
		if (null != msPERMKey)
			mExtras.msPERMKey = msPERMKey;
	}
	
	//For Debugging
	//Appends a tagged string to the generic extras sent with the next call that uses extras.
	
	public void AddGenericString(int tag, String value) {
		int ptr, length;
		
		// Null or empty values are ignored.
		if (null == value || value.length() == 0)
			return;
		ptr = 0;
		// One aligned block per call: "abc" needs PaddedLength(12) = 12 bytes and "abcd"
		// PaddedLength(13) = 16. This equals the size AddTaggedString writes, because the 8-byte
		// header is already a multiple of 4.
		length = PaddedLength(8 + 1 + value.length());
		
		if (null == mExtras) {
			mExtras = new Extras();
		}
		if (null != mExtras.mbaGeneric) {
			ptr = mExtras.mbaGeneric.length;
		}
		// A missing or empty buffer starts again with a count of zero. Otherwise the old bytes are
		// copied into a larger array, so earlier blocks are kept.
		if (0 == ptr) {
			mExtras.mbaGeneric = new byte[length];
			mExtras.miGenericCount = 0;
		} else {
			byte[] baNewGeneric = new byte[ptr + length];
			System.arraycopy(mExtras.mbaGeneric, 0, baNewGeneric, 0, ptr);
			mExtras.mbaGeneric = baNewGeneric;
		}
		// The returned offset is not needed, since the array was sized to end exactly at it.
		AddTaggedString(ptr, mExtras.mbaGeneric, tag, value);
		mExtras.miGenericCount++;
	}
	
	/**
	 * Used by every log call here except those in AMREAD and AMWRITE, which use their own tag.
	 */
	private static final String LOG_TAG = "am2app";
}
