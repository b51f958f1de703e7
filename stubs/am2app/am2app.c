/*
 * Stand-in for the service's native client library, libam2app.so. The real one talks to the
 * fingerprint sensor and the service's server, which are not rebuilt here; this one does the
 * library's bookkeeping so that VelronexMobile and TSM run end to end:
 * - an app's name and its credentials live in the app's context, read and written whole through
 *   the AMContextInterface handed to each call (AMREAD, AMWRITE; AMWRITE(null) deletes it);
 * - the navigation settings are the sensor's, one set for the device, kept in this library;
 * - its sensor accepts every finger and has one finger enrolled;
 * - internal app requests are checked for form only.
 * Config, enroll data (with VelronexMobile's extras), labels and icons are taken and not read.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* Status codes, as in AM_STATUS. */
#define eAM_STATUS_OK                   0
#define eAM_STATUS_UNKNOWN_COMMAND      1
#define eAM_STATUS_NO_STORED_CREDENTIAL 2
#define eAM_STATUS_INVALID_PARAMETER    4
#define eAM_STATUS_CREDENTIAL_TOO_LARGE 5
#define eAM_STATUS_DATABASE_FULL        7
#define eAM_STATUS_INVALID_APP_CONTEXT  10
#define eAM_STATUS_APPLICATION_IO_ERROR 11

/* Sizes and flags, as in AMClient. */
#define AM_MAX_CREDENTIAL_SIZE         4096
#define AM_MAX_FRIENDLY_NAME_SIZE      32
#define AM_FLAG_USE_UNIFIED_CREDENTIAL 2

/* Internal apps, as TSM and VelronexMobile name them. */
#define eAM_APP_LAP         1
#define eAM_APP_SENSOR_TEST 3
#define eAM_APP_DRIVER_TEST 4
#define eAM_APP_GENERIC     98

#define CONTEXT_MAGIC     0x414D3243 /* "AM2C": an app is installed in this context */
#define CONTEXT_MAX_CREDS 8

typedef struct {
	int32_t id;      /* 0: the slot is free */
	int32_t unified; /* the app's one unified credential */
	int32_t length;
	uint8_t data[AM_MAX_CREDENTIAL_SIZE];
} StoredCredential;

typedef struct {
	int32_t magic;
	int32_t nextId;
	char name[AM_MAX_FRIENDLY_NAME_SIZE + 4];
	StoredCredential creds[CONTEXT_MAX_CREDS];
} AppContext;

static char *g_navParam = NULL;

/*---------------------------------------------------------------------------------------------
 * The app's context, through AMContextInterface
 *---------------------------------------------------------------------------------------------*/

static int ReadContext(JNIEnv *env, jobject mcContext, AppContext *ctx) {
	jclass cls = (*env)->GetObjectClass(env, mcContext);
	jmethodID read = (*env)->GetMethodID(env, cls, "AMREAD", "(I)[B");
	jbyteArray data = (*env)->CallObjectMethod(env, mcContext, read, (jint) sizeof(AppContext));
	jsize length;

	if ((*env)->ExceptionCheck(env) || NULL == data)
		return eAM_STATUS_APPLICATION_IO_ERROR;
	memset(ctx, 0, sizeof(AppContext));
	length = (*env)->GetArrayLength(env, data);
	(*env)->GetByteArrayRegion(env, data, 0, length < (jsize) sizeof(AppContext) ? length : (jsize) sizeof(AppContext), (jbyte *) ctx);
	return eAM_STATUS_OK;
}

/* Writes the context whole, or deletes it when ctx is NULL. */
static int WriteContext(JNIEnv *env, jobject mcContext, const AppContext *ctx) {
	jclass cls = (*env)->GetObjectClass(env, mcContext);
	jmethodID write = (*env)->GetMethodID(env, cls, "AMWRITE", "([B)I");
	jbyteArray data = NULL;
	jint written;

	if (NULL != ctx) {
		data = (*env)->NewByteArray(env, sizeof(AppContext));
		(*env)->SetByteArrayRegion(env, data, 0, sizeof(AppContext), (const jbyte *) ctx);
	}
	written = (*env)->CallIntMethod(env, mcContext, write, data);
	if ((*env)->ExceptionCheck(env) || 0 == written)
		return eAM_STATUS_APPLICATION_IO_ERROR;
	return eAM_STATUS_OK;
}

/* Reads the context and checks that an app is installed in it. */
static int ReadInstalledContext(JNIEnv *env, jobject mcContext, AppContext *ctx) {
	int status = ReadContext(env, mcContext, ctx);
	if (eAM_STATUS_OK != status)
		return status;
	return (CONTEXT_MAGIC == ctx->magic) ? eAM_STATUS_OK : eAM_STATUS_INVALID_APP_CONTEXT;
}

static int SetName(JNIEnv *env, AppContext *ctx, jstring msAppName) {
	if (NULL == msAppName)
		return eAM_STATUS_INVALID_PARAMETER;
	jsize length = (*env)->GetStringUTFLength(env, msAppName);
	if (0 == length || length > AM_MAX_FRIENDLY_NAME_SIZE)
		return eAM_STATUS_INVALID_PARAMETER;
	memset(ctx->name, 0, sizeof(ctx->name));
	(*env)->GetStringUTFRegion(env, msAppName, 0, (*env)->GetStringLength(env, msAppName), ctx->name);
	return eAM_STATUS_OK;
}

static StoredCredential *FindCredential(AppContext *ctx, int32_t id, int unified) {
	for (int i = 0; i < CONTEXT_MAX_CREDS; i++) {
		StoredCredential *cred = &ctx->creds[i];
		if (0 != cred->id && (unified ? cred->unified : cred->id == id))
			return cred;
	}
	return NULL;
}

static void PutData(JNIEnv *env, StoredCredential *cred, jbyteArray blob, jint length) {
	memset(cred->data, 0, sizeof(cred->data));
	cred->length = length;
	(*env)->GetByteArrayRegion(env, blob, 0, length, (jbyte *) cred->data);
}

/*---------------------------------------------------------------------------------------------
 * Application management
 *---------------------------------------------------------------------------------------------*/

static int Install(JNIEnv *env, jobject mcContext, jstring msAppName) {
	AppContext ctx;
	int status = ReadContext(env, mcContext, &ctx);
	if (eAM_STATUS_OK != status)
		return status;
	if (CONTEXT_MAGIC != ctx.magic) {
		memset(&ctx, 0, sizeof(ctx));
		ctx.magic = CONTEXT_MAGIC;
		ctx.nextId = 1;
	}
	status = SetName(env, &ctx, msAppName);
	if (eAM_STATUS_OK != status)
		return status;
	return WriteContext(env, mcContext, &ctx);
}

JNIEXPORT jint JNICALL Java_com_velronex_tsm_VelronexMobile_amInstallApplication(JNIEnv *env, jobject self,
		jobject mcContext, jbyteArray daConfig, jbyteArray daEnrollData, jstring msAppName, jbyteArray maIconBytes) {
	return Install(env, mcContext, msAppName);
}

/* Policies and numbers are taken as given. */
JNIEXPORT jint JNICALL Java_com_velronex_tsm_VelronexMobile_amInstallApplicationEx(JNIEnv *env, jobject self,
		jobject mcContext, jbyteArray daConfig, jbyteArray daEnrollData, jstring msAppName, jbyteArray maIconBytes,
		jbyteArray policies, jint timeoutDuration, jint maxTries, jint installOfflineMode, jint installFailureMode,
		jint allowBFC, jint maximumHashesPerDayPerUserForBadFinger, jint maximumHashesFirstDay, jint incrementality,
		jint incremGrowthRate, jint upgrade) {
	return Install(env, mcContext, msAppName);
}

JNIEXPORT jint JNICALL Java_com_velronex_tsm_VelronexMobile_amUpdateApplication(JNIEnv *env, jobject self,
		jobject mcContext, jbyteArray daConfig, jbyteArray daEnrollData, jstring msAppName, jbyteArray maIconBytes) {
	AppContext ctx;
	int status = ReadInstalledContext(env, mcContext, &ctx);
	if (eAM_STATUS_OK != status)
		return status;
	status = SetName(env, &ctx, msAppName);
	if (eAM_STATUS_OK != status)
		return status;
	return WriteContext(env, mcContext, &ctx);
}

JNIEXPORT jint JNICALL Java_com_velronex_tsm_VelronexMobile_amUninstallApplication(JNIEnv *env, jobject self,
		jobject mcContext, jbyteArray daConfig, jbyteArray daEnrollData) {
	AppContext ctx;
	int status = ReadInstalledContext(env, mcContext, &ctx);
	if (eAM_STATUS_OK != status)
		return status;
	return WriteContext(env, mcContext, NULL);
}

/*---------------------------------------------------------------------------------------------
 * Secret data management
 *---------------------------------------------------------------------------------------------*/

JNIEXPORT jint JNICALL Java_com_velronex_tsm_VelronexMobile_amStoreCredential(JNIEnv *env, jobject self,
		jobject mcContext, jbyteArray daConfig, jbyteArray daEnrollData, jbyteArray mmaBlob, jint iBlobLen,
		jstring msLabel, jbyteArray maIconBytes, jint flags, jintArray oiCredentialID) {
	AppContext ctx;
	StoredCredential *cred = NULL;
	int unified = 0 != (flags & AM_FLAG_USE_UNIFIED_CREDENTIAL);
	int status = ReadInstalledContext(env, mcContext, &ctx);
	if (eAM_STATUS_OK != status)
		return status;
	if (iBlobLen > AM_MAX_CREDENTIAL_SIZE)
		return eAM_STATUS_CREDENTIAL_TOO_LARGE;

	if (unified)
		cred = FindCredential(&ctx, 0, 1);
	if (NULL == cred) {
		for (int i = 0; i < CONTEXT_MAX_CREDS && NULL == cred; i++)
			if (0 == ctx.creds[i].id)
				cred = &ctx.creds[i];
		if (NULL == cred)
			return eAM_STATUS_DATABASE_FULL;
		cred->id = ctx.nextId++;
		cred->unified = unified;
	}
	PutData(env, cred, mmaBlob, iBlobLen);

	status = WriteContext(env, mcContext, &ctx);
	if (eAM_STATUS_OK == status)
		(*env)->SetIntArrayRegion(env, oiCredentialID, 0, 1, &cred->id);
	return status;
}

/* ioInfo: [0] the blob's capacity in, the length out; [1] the credential's ID in and out. */
JNIEXPORT jint JNICALL Java_com_velronex_tsm_VelronexMobile_amGetCredential(JNIEnv *env, jobject self,
		jobject mcContext, jbyteArray daConfig, jbyteArray daEnrollData, jbyteArray moaBlob, jintArray ioInfo, jint flags) {
	AppContext ctx;
	StoredCredential *cred;
	jint info[2];
	int status = ReadInstalledContext(env, mcContext, &ctx);
	if (eAM_STATUS_OK != status)
		return status;

	(*env)->GetIntArrayRegion(env, ioInfo, 0, 2, info);
	cred = FindCredential(&ctx, info[1], 0 != (flags & AM_FLAG_USE_UNIFIED_CREDENTIAL));
	if (NULL == cred)
		return eAM_STATUS_NO_STORED_CREDENTIAL;
	if (cred->length > info[0])
		return eAM_STATUS_CREDENTIAL_TOO_LARGE;

	(*env)->SetByteArrayRegion(env, moaBlob, 0, cred->length, (const jbyte *) cred->data);
	info[0] = cred->length;
	info[1] = cred->id;
	(*env)->SetIntArrayRegion(env, ioInfo, 0, 2, info);
	return eAM_STATUS_OK;
}

JNIEXPORT jint JNICALL Java_com_velronex_tsm_VelronexMobile_amReplaceCredential(JNIEnv *env, jobject self,
		jobject mcContext, jbyteArray daConfig, jbyteArray daEnrollData, jint icredentialID, jbyteArray mmaBlob,
		jint iBlobLen, jstring msLabel, jbyteArray maIconBytes) {
	AppContext ctx;
	StoredCredential *cred;
	int status = ReadInstalledContext(env, mcContext, &ctx);
	if (eAM_STATUS_OK != status)
		return status;

	cred = FindCredential(&ctx, icredentialID, 0);
	if (NULL == cred)
		return eAM_STATUS_NO_STORED_CREDENTIAL;
	if (iBlobLen > AM_MAX_CREDENTIAL_SIZE)
		return eAM_STATUS_CREDENTIAL_TOO_LARGE;
	PutData(env, cred, mmaBlob, iBlobLen);
	return WriteContext(env, mcContext, &ctx);
}

JNIEXPORT jint JNICALL Java_com_velronex_tsm_VelronexMobile_amDeleteCredential(JNIEnv *env, jobject self,
		jobject mcContext, jbyteArray daConfig, jbyteArray daEnrollData, jint credentialID) {
	AppContext ctx;
	StoredCredential *cred;
	int status = ReadInstalledContext(env, mcContext, &ctx);
	if (eAM_STATUS_OK != status)
		return status;

	cred = FindCredential(&ctx, credentialID, 0);
	if (NULL == cred)
		return eAM_STATUS_NO_STORED_CREDENTIAL;
	memset(cred, 0, sizeof(StoredCredential));
	return WriteContext(env, mcContext, &ctx);
}

/*---------------------------------------------------------------------------------------------
 * Pocket passwords and navigation: the stand-in's sensor
 *---------------------------------------------------------------------------------------------*/

JNIEXPORT jint JNICALL Java_com_velronex_tsm_VelronexMobile_amApplication_1LAP_1Verify(JNIEnv *env, jobject self, jstring msLabel) {
	return eAM_STATUS_OK;
}

/* One bit a finger: one finger enrolled. */
JNIEXPORT jint JNICALL Java_com_velronex_tsm_VelronexMobile_amApplication_1LAP_1Get_1Map(JNIEnv *env, jobject self) {
	return 1;
}

JNIEXPORT jint JNICALL Java_com_velronex_tsm_VelronexMobile_amApplication_1NavControlPanel_1SetParam(JNIEnv *env, jobject self, jstring amNavSetParam) {
	const char *param;
	if (NULL == amNavSetParam)
		return eAM_STATUS_INVALID_PARAMETER;
	param = (*env)->GetStringUTFChars(env, amNavSetParam, NULL);
	free(g_navParam);
	g_navParam = strdup(param);
	(*env)->ReleaseStringUTFChars(env, amNavSetParam, param);
	return eAM_STATUS_OK;
}

JNIEXPORT jstring JNICALL Java_com_velronex_tsm_VelronexMobile_amApplication_1NavControlPanel_1GetParam(JNIEnv *env, jobject self) {
	return (NULL == g_navParam) ? NULL : (*env)->NewStringUTF(env, g_navParam);
}

JNIEXPORT jstring JNICALL Java_com_velronex_tsm_VelronexMobile_getServerVersion(JNIEnv *env, jobject self) {
	return (*env)->NewStringUTF(env, "am2app stand-in server 1.0");
}

JNIEXPORT jstring JNICALL Java_com_velronex_tsm_VelronexMobile_getClientNativeBuild(JNIEnv *env, jobject self) {
	return (*env)->NewStringUTF(env, "am2app stand-in build 1");
}

/*---------------------------------------------------------------------------------------------
 * Internal apps
 *---------------------------------------------------------------------------------------------*/

/* A script of calls name(args); one after another, as TSM builds it. */
static int CheckScript(const uint8_t *script, int length) {
	int i = 0;
	if (0 == length)
		return eAM_STATUS_INVALID_PARAMETER;
	while (i < length) {
		int nameStart = i;
		while (i < length && ('_' == script[i] || (script[i] >= '0' && script[i] <= '9')
				|| ((script[i] | 0x20) >= 'a' && (script[i] | 0x20) <= 'z')))
			i++;
		if (i == nameStart || i >= length || '(' != script[i])
			return eAM_STATUS_INVALID_PARAMETER;
		while (i < length && ')' != script[i])
			i++;
		if (i + 1 >= length || ';' != script[i + 1])
			return eAM_STATUS_INVALID_PARAMETER;
		i += 2;
	}
	return eAM_STATUS_OK;
}

/* A big-endian count, then that many NUL-terminated strings, as AMApplication_SensorTest builds them. */
static int CheckParameters(const uint8_t *request, int length) {
	int i = 4;
	uint32_t count;
	if (length < 4)
		return eAM_STATUS_INVALID_PARAMETER;
	count = ((uint32_t) request[0] << 24) | ((uint32_t) request[1] << 16) | ((uint32_t) request[2] << 8) | request[3];
	for (uint32_t n = 0; n < count; n++) {
		while (i < length && 0 != request[i])
			i++;
		if (i >= length)
			return eAM_STATUS_INVALID_PARAMETER;
		i++;
	}
	return (i == length) ? eAM_STATUS_OK : eAM_STATUS_INVALID_PARAMETER;
}

/* The request is the first ioiaOutputInfo[0] bytes of daInputData. */
JNIEXPORT jint JNICALL Java_com_velronex_tsm_VelronexMobile_amCallInternalApp(JNIEnv *env, jobject self,
		jint eCMDID, jbyteArray daInputData, jintArray ioiaOutputInfo, jbyteArray ioDAOutputData) {
	jint length;
	jbyte *request;
	int status;

	if (eAM_APP_LAP != eCMDID && eAM_APP_GENERIC != eCMDID && eAM_APP_SENSOR_TEST != eCMDID && eAM_APP_DRIVER_TEST != eCMDID)
		return eAM_STATUS_UNKNOWN_COMMAND;
	if (NULL == daInputData || NULL == ioiaOutputInfo)
		return eAM_STATUS_INVALID_PARAMETER;
	(*env)->GetIntArrayRegion(env, ioiaOutputInfo, 0, 1, &length);
	if (length < 0 || length > (*env)->GetArrayLength(env, daInputData))
		return eAM_STATUS_INVALID_PARAMETER;

	request = (*env)->GetByteArrayElements(env, daInputData, NULL);
	if (eAM_APP_LAP == eCMDID || eAM_APP_GENERIC == eCMDID)
		status = CheckScript((const uint8_t *) request, length);
	else
		status = CheckParameters((const uint8_t *) request, length);
	(*env)->ReleaseByteArrayElements(env, daInputData, request, JNI_ABORT);
	return status;
}
