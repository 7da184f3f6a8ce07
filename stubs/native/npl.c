/*
 * Stand-in for the maker's native transport library "npl", which
 * com.quavaria.spin.api.popcorn.PopcornNetwork loads with System.loadLibrary("npl") and whose
 * native methods it declares. That library can't be had; this one lets the call flow run on the
 * JVM. It does no work itself: JNI_OnLoad binds every native method of PopcornNetwork to a
 * function here that hands the call on to the same-named static method of
 * com.quavaria.spin.npl.NplLibrary (stubs/), with the PopcornNetwork as first argument. The
 * transport (hub connection, stream ids, loopback of frames, callbacks) is done there, in Java.
 * No codec, no real network.
 *
 * Built by the pom with gcc into target/native/libnpl.so, which is on java.library.path of the
 * tests.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>

#define NETWORK_CLASS "com/quavaria/spin/api/popcorn/PopcornNetwork"
#define LIBRARY_CLASS "com/quavaria/spin/npl/NplLibrary"

static jclass library;

enum {
    M_enableLog, M_sendTo, M_subscribeAudioStream, M_subscribeVideoStream, M_publishAudioStream,
    M_publishVideoStream, M_unpublishAudioStream, M_unpublishVideoStream, M_unsubscribeFromAudioStream,
    M_unsubscribeFromVideoStream, M_pushAudioData, M_pushVideoData, M_pauseAudioStream, M_pauseVideoStream,
    M_pauseRemoteAudioStream, M_pauseRemoteVideoStream, M_destroy, M_SetCaptureResolution,
    M_SetTargetResolution, M_SetRotationAngle, M_establishConnection4, M_establishConnection3,
    M_closeConnection, M_closeAllConnections, M_hubEnableEncryption, M_hubSetEncryptionRefs, M_setUserId,
    M_getLibNplMajorVersion, M_getLibNplMinorVersion, M_getLibNplBuildNumber, M_getLibNplRevision,
    M_setCommandLineProperty, M_setPortProperty, M_COUNT
};

static jmethodID mids[M_COUNT];

#define CLS library
#define MID(m) mids[m]

static void JNICALL enableLog(JNIEnv *env, jobject self, jboolean enabled) {
    (*env)->CallStaticVoidMethod(env, CLS, MID(M_enableLog), self, enabled);
}
static void JNICALL sendTo(JNIEnv *env, jobject self, jstring id, jint channel, jint packetId, jbyteArray data) {
    (*env)->CallStaticVoidMethod(env, CLS, MID(M_sendTo), self, id, channel, packetId, data);
}
static jstring JNICALL subscribeAudioStream(JNIEnv *env, jobject self, jstring a, jstring b) {
    return (jstring) (*env)->CallStaticObjectMethod(env, CLS, MID(M_subscribeAudioStream), self, a, b);
}
static jstring JNICALL subscribeVideoStream(JNIEnv *env, jobject self, jstring a, jstring b) {
    return (jstring) (*env)->CallStaticObjectMethod(env, CLS, MID(M_subscribeVideoStream), self, a, b);
}
static jstring JNICALL publishAudioStream(JNIEnv *env, jobject self, jstring a, jstring b, jboolean c) {
    return (jstring) (*env)->CallStaticObjectMethod(env, CLS, MID(M_publishAudioStream), self, a, b, c);
}
static jstring JNICALL publishVideoStream(JNIEnv *env, jobject self, jstring a) {
    return (jstring) (*env)->CallStaticObjectMethod(env, CLS, MID(M_publishVideoStream), self, a);
}
static jboolean JNICALL unpublishAudioStream(JNIEnv *env, jobject self, jstring a) {
    return (*env)->CallStaticBooleanMethod(env, CLS, MID(M_unpublishAudioStream), self, a);
}
static jboolean JNICALL unpublishVideoStream(JNIEnv *env, jobject self, jstring a) {
    return (*env)->CallStaticBooleanMethod(env, CLS, MID(M_unpublishVideoStream), self, a);
}
static jboolean JNICALL unsubscribeFromAudioStream(JNIEnv *env, jobject self, jstring a) {
    return (*env)->CallStaticBooleanMethod(env, CLS, MID(M_unsubscribeFromAudioStream), self, a);
}
static jboolean JNICALL unsubscribeFromVideoStream(JNIEnv *env, jobject self, jstring a) {
    return (*env)->CallStaticBooleanMethod(env, CLS, MID(M_unsubscribeFromVideoStream), self, a);
}
static jboolean JNICALL pushAudioData(JNIEnv *env, jobject self, jbyteArray a) {
    return (*env)->CallStaticBooleanMethod(env, CLS, MID(M_pushAudioData), self, a);
}
static jboolean JNICALL pushVideoData(JNIEnv *env, jobject self, jbyteArray a) {
    return (*env)->CallStaticBooleanMethod(env, CLS, MID(M_pushVideoData), self, a);
}
static void JNICALL pauseAudioStream(JNIEnv *env, jobject self, jboolean a) {
    (*env)->CallStaticVoidMethod(env, CLS, MID(M_pauseAudioStream), self, a);
}
static void JNICALL pauseVideoStream(JNIEnv *env, jobject self, jboolean a) {
    (*env)->CallStaticVoidMethod(env, CLS, MID(M_pauseVideoStream), self, a);
}
static jboolean JNICALL pauseRemoteAudioStream(JNIEnv *env, jobject self, jstring a, jboolean b) {
    return (*env)->CallStaticBooleanMethod(env, CLS, MID(M_pauseRemoteAudioStream), self, a, b);
}
static jboolean JNICALL pauseRemoteVideoStream(JNIEnv *env, jobject self, jstring a, jboolean b) {
    return (*env)->CallStaticBooleanMethod(env, CLS, MID(M_pauseRemoteVideoStream), self, a, b);
}
static void JNICALL destroy(JNIEnv *env, jobject self) {
    (*env)->CallStaticVoidMethod(env, CLS, MID(M_destroy), self);
}
static void JNICALL SetCaptureResolution(JNIEnv *env, jobject self, jint w, jint h) {
    (*env)->CallStaticVoidMethod(env, CLS, MID(M_SetCaptureResolution), self, w, h);
}
static void JNICALL SetTargetResolution(JNIEnv *env, jobject self, jint w, jint h) {
    (*env)->CallStaticVoidMethod(env, CLS, MID(M_SetTargetResolution), self, w, h);
}
static jboolean JNICALL SetRotationAngle(JNIEnv *env, jobject self, jint a) {
    return (*env)->CallStaticBooleanMethod(env, CLS, MID(M_SetRotationAngle), self, a);
}
static jboolean JNICALL establishConnection4(JNIEnv *env, jobject self, jstring a, jstring b, jobjectArray c, jboolean d) {
    return (*env)->CallStaticBooleanMethod(env, CLS, MID(M_establishConnection4), self, a, b, c, d);
}
static jboolean JNICALL establishConnection3(JNIEnv *env, jobject self, jstring a, jstring b, jobjectArray c) {
    return (*env)->CallStaticBooleanMethod(env, CLS, MID(M_establishConnection3), self, a, b, c);
}
static void JNICALL closeConnection(JNIEnv *env, jobject self, jstring a) {
    (*env)->CallStaticVoidMethod(env, CLS, MID(M_closeConnection), self, a);
}
static void JNICALL closeAllConnections(JNIEnv *env, jobject self) {
    (*env)->CallStaticVoidMethod(env, CLS, MID(M_closeAllConnections), self);
}
static void JNICALL hubEnableEncryption(JNIEnv *env, jobject self, jboolean a) {
    (*env)->CallStaticVoidMethod(env, CLS, MID(M_hubEnableEncryption), self, a);
}
static void JNICALL hubSetEncryptionRefs(JNIEnv *env, jobject self, jlong a, jlong b) {
    (*env)->CallStaticVoidMethod(env, CLS, MID(M_hubSetEncryptionRefs), self, a, b);
}
static void JNICALL setUserId(JNIEnv *env, jobject self, jstring a) {
    (*env)->CallStaticVoidMethod(env, CLS, MID(M_setUserId), self, a);
}
static jint JNICALL getLibNplMajorVersion(JNIEnv *env, jobject self) {
    return (*env)->CallStaticIntMethod(env, CLS, MID(M_getLibNplMajorVersion), self);
}
static jint JNICALL getLibNplMinorVersion(JNIEnv *env, jobject self) {
    return (*env)->CallStaticIntMethod(env, CLS, MID(M_getLibNplMinorVersion), self);
}
static jint JNICALL getLibNplBuildNumber(JNIEnv *env, jobject self) {
    return (*env)->CallStaticIntMethod(env, CLS, MID(M_getLibNplBuildNumber), self);
}
static jstring JNICALL getLibNplRevision(JNIEnv *env, jobject self) {
    return (jstring) (*env)->CallStaticObjectMethod(env, CLS, MID(M_getLibNplRevision), self);
}
static jboolean JNICALL setCommandLineProperty(JNIEnv *env, jobject self, jstring a, jstring b) {
    return (*env)->CallStaticBooleanMethod(env, CLS, MID(M_setCommandLineProperty), self, a, b);
}
static jboolean JNICALL setPortProperty(JNIEnv *env, jobject self, jstring a, jstring b) {
    return (*env)->CallStaticBooleanMethod(env, CLS, MID(M_setPortProperty), self, a, b);
}

/* Index, native name, native signature, function; the Java method has the same name, with the
 * PopcornNetwork put before the native arguments. */
struct binding {
    int index;
    const char *name;
    const char *signature;
    void *function;
};

#define S "Ljava/lang/String;"
static const struct binding bindings[] = {
    {M_enableLog, "enableLog", "(Z)V", (void *) enableLog},
    {M_sendTo, "sendTo", "(" S "II[B)V", (void *) sendTo},
    {M_subscribeAudioStream, "subscribeAudioStream", "(" S S ")" S, (void *) subscribeAudioStream},
    {M_subscribeVideoStream, "subscribeVideoStream", "(" S S ")" S, (void *) subscribeVideoStream},
    {M_publishAudioStream, "publishAudioStream", "(" S S "Z)" S, (void *) publishAudioStream},
    {M_publishVideoStream, "publishVideoStream", "(" S ")" S, (void *) publishVideoStream},
    {M_unpublishAudioStream, "unpublishAudioStream", "(" S ")Z", (void *) unpublishAudioStream},
    {M_unpublishVideoStream, "unpublishVideoStream", "(" S ")Z", (void *) unpublishVideoStream},
    {M_unsubscribeFromAudioStream, "unsubscribeFromAudioStream", "(" S ")Z", (void *) unsubscribeFromAudioStream},
    {M_unsubscribeFromVideoStream, "unsubscribeFromVideoStream", "(" S ")Z", (void *) unsubscribeFromVideoStream},
    {M_pushAudioData, "pushAudioData", "([B)Z", (void *) pushAudioData},
    {M_pushVideoData, "pushVideoData", "([B)Z", (void *) pushVideoData},
    {M_pauseAudioStream, "pauseAudioStream", "(Z)V", (void *) pauseAudioStream},
    {M_pauseVideoStream, "pauseVideoStream", "(Z)V", (void *) pauseVideoStream},
    {M_pauseRemoteAudioStream, "pauseRemoteAudioStream", "(" S "Z)Z", (void *) pauseRemoteAudioStream},
    {M_pauseRemoteVideoStream, "pauseRemoteVideoStream", "(" S "Z)Z", (void *) pauseRemoteVideoStream},
    {M_destroy, "destroy", "()V", (void *) destroy},
    {M_SetCaptureResolution, "SetCaptureResolution", "(II)V", (void *) SetCaptureResolution},
    {M_SetTargetResolution, "SetTargetResolution", "(II)V", (void *) SetTargetResolution},
    {M_SetRotationAngle, "SetRotationAngle", "(I)Z", (void *) SetRotationAngle},
    {M_establishConnection4, "establishConnection", "(" S S "[" S "Z)Z", (void *) establishConnection4},
    {M_establishConnection3, "establishConnection", "(" S S "[" S ")Z", (void *) establishConnection3},
    {M_closeConnection, "closeConnection", "(" S ")V", (void *) closeConnection},
    {M_closeAllConnections, "closeAllConnections", "()V", (void *) closeAllConnections},
    {M_hubEnableEncryption, "hubEnableEncryption", "(Z)V", (void *) hubEnableEncryption},
    {M_hubSetEncryptionRefs, "hubSetEncryptionRefs", "(JJ)V", (void *) hubSetEncryptionRefs},
    {M_setUserId, "setUserId", "(" S ")V", (void *) setUserId},
    {M_getLibNplMajorVersion, "getLibNplMajorVersion", "()I", (void *) getLibNplMajorVersion},
    {M_getLibNplMinorVersion, "getLibNplMinorVersion", "()I", (void *) getLibNplMinorVersion},
    {M_getLibNplBuildNumber, "getLibNplBuildNumber", "()I", (void *) getLibNplBuildNumber},
    {M_getLibNplRevision, "getLibNplRevision", "()" S, (void *) getLibNplRevision},
    {M_setCommandLineProperty, "setCommandLineProperty", "(" S S ")Z", (void *) setCommandLineProperty},
    {M_setPortProperty, "setPortProperty", "(" S S ")Z", (void *) setPortProperty},
};

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    /* FindClass here uses the class loader of PopcornNetwork, whose static block loads us. */
    jclass network = (*env)->FindClass(env, NETWORK_CLASS);
    jclass found = (*env)->FindClass(env, LIBRARY_CLASS);
    if (network == NULL || found == NULL) {
        return JNI_ERR;
    }
    library = (jclass) (*env)->NewGlobalRef(env, found);

    int count = (int) (sizeof(bindings) / sizeof(bindings[0]));
    JNINativeMethod methods[sizeof(bindings) / sizeof(bindings[0])];
    for (int i = 0; i < count; i++) {
        const struct binding *b = &bindings[i];
        /* "(args)ret" becomes "(Lcom/.../PopcornNetwork;args)ret" */
        char signature[512];
        snprintf(signature, sizeof(signature), "(L%s;%s", NETWORK_CLASS, b->signature + 1);
        mids[b->index] = (*env)->GetStaticMethodID(env, library, b->name, signature);
        if (mids[b->index] == NULL) {
            return JNI_ERR;
        }
        methods[i].name = (char *) b->name;
        methods[i].signature = (char *) b->signature;
        methods[i].fnPtr = b->function;
    }
    if ((*env)->RegisterNatives(env, network, methods, count) != 0) {
        return JNI_ERR;
    }
    return JNI_VERSION_1_6;
}
