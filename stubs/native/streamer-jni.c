/*
 * Stand-in for the native streaming core, libstreamer-jni. The real engine is not part of this
 * project; this plain library holds every native method the Java side declares, so that the app
 * runs in its host: it keeps the values it is configured with and the certificates handed to it,
 * and accepts the media it is given. It starts no session and calls no Java method back: a remote
 * session is the host's to begin.
 */
#include <jni.h>
#include <stdlib.h>
#include <stdint.h>

#define UNUSED(x) (void)(x)

/* One streamer core, made by nativeInitialize. */
struct streamer {
    jobject global;          /* the StreamerGlobal that owns it */
    jlong version_code;
    jlong caps;              /* the X509Store handle */
    int running;
    int session_paused;
    int policy[8];
    int inet_port;
    int inet_ssl;
    int relay_port;
    int screen[5];
    int voice;
    int chat;
    int session_policy;
    int shared;
    jlong session_log_id;
    jlong idle_timeout;
    int permission;
};

/* One certificate store, made by X509Store.nativeInitialize. */
struct x509_store {
    int count;
    size_t bytes;
};

static int log_level;
static jobject app_context;

static struct streamer *core(jlong ptr) { return (struct streamer *) (intptr_t) ptr; }

/* com.galsario.streamer.StreamerGlobal */

JNIEXPORT void JNICALL Java_com_galsario_streamer_StreamerGlobal_nativeClassInitialize(JNIEnv *env, jclass cls) {
    UNUSED(env); UNUSED(cls);
}

JNIEXPORT jint JNICALL Java_com_galsario_streamer_StreamerGlobal_nativeSetContext(JNIEnv *env, jclass cls, jobject context) {
    UNUSED(cls);
    if (app_context != NULL) (*env)->DeleteGlobalRef(env, app_context);
    app_context = context != NULL ? (*env)->NewGlobalRef(env, context) : NULL;
    return 0;
}

JNIEXPORT void JNICALL Java_com_galsario_streamer_StreamerGlobal_nativeSetLogLevel(JNIEnv *env, jclass cls, jint level) {
    UNUSED(env); UNUSED(cls);
    log_level = level;
}

JNIEXPORT jlong JNICALL Java_com_galsario_streamer_StreamerGlobal_nativeInitialize(JNIEnv *env, jobject thiz, jlong version_code, jlong caps) {
    struct streamer *s = calloc(1, sizeof *s);
    if (s == NULL) return 0;
    s->global = (*env)->NewGlobalRef(env, thiz);
    s->version_code = version_code;
    s->caps = caps;
    return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL Java_com_galsario_streamer_StreamerGlobal_nativeDeinitialize(JNIEnv *env, jclass cls, jlong ptr) {
    UNUSED(cls);
    struct streamer *s = core(ptr);
    if (s == NULL) return;
    if (s->global != NULL) (*env)->DeleteGlobalRef(env, s->global);
    free(s);
}

JNIEXPORT void JNICALL Java_com_galsario_streamer_StreamerGlobal_nativeStart(JNIEnv *env, jclass cls, jlong ptr) {
    UNUSED(env); UNUSED(cls);
    if (core(ptr)) core(ptr)->running = 1;
}

JNIEXPORT void JNICALL Java_com_galsario_streamer_StreamerGlobal_nativeStop(JNIEnv *env, jclass cls, jlong ptr) {
    UNUSED(env); UNUSED(cls);
    if (core(ptr)) core(ptr)->running = 0;
}

JNIEXPORT void JNICALL Java_com_galsario_streamer_StreamerGlobal_nativeStopSession(JNIEnv *env, jclass cls, jlong ptr, jint reason) {
    UNUSED(env); UNUSED(cls); UNUSED(reason);
    if (core(ptr)) core(ptr)->session_paused = 0;
}

JNIEXPORT void JNICALL Java_com_galsario_streamer_StreamerGlobal_nativePauseSession(JNIEnv *env, jclass cls, jlong ptr) {
    UNUSED(env); UNUSED(cls);
    if (core(ptr)) core(ptr)->session_paused = 1;
}

JNIEXPORT void JNICALL Java_com_galsario_streamer_StreamerGlobal_nativeResumeSession(JNIEnv *env, jclass cls, jlong ptr) {
    UNUSED(env); UNUSED(cls);
    if (core(ptr)) core(ptr)->session_paused = 0;
}

JNIEXPORT void JNICALL Java_com_galsario_streamer_StreamerGlobal_nativeConfigPolicy(JNIEnv *env, jclass cls, jlong ptr, jint policy, jint value) {
    UNUSED(env); UNUSED(cls);
    if (core(ptr) && policy >= 0 && policy < 8) core(ptr)->policy[policy] = value;
}

JNIEXPORT void JNICALL Java_com_galsario_streamer_StreamerGlobal_nativeConfigInetConnector(JNIEnv *env, jclass cls, jlong ptr, jint port, jboolean ssl) {
    UNUSED(env); UNUSED(cls);
    if (core(ptr)) { core(ptr)->inet_port = port; core(ptr)->inet_ssl = ssl; }
}

JNIEXPORT void JNICALL Java_com_galsario_streamer_StreamerGlobal_nativeConfigRelayConnector(JNIEnv *env, jclass cls, jlong ptr,
        jstring key, jbyteArray addr, jint port, jstring password, jint ssl_flag) {
    UNUSED(env); UNUSED(cls); UNUSED(key); UNUSED(addr); UNUSED(password); UNUSED(ssl_flag);
    if (core(ptr)) core(ptr)->relay_port = port;
}

JNIEXPORT void JNICALL Java_com_galsario_streamer_StreamerGlobal_nativeConfigDisplay(JNIEnv *env, jclass cls, jlong ptr,
        jint sx, jint sy, jint vx, jint vy, jint orientation) {
    UNUSED(env); UNUSED(cls);
    struct streamer *s = core(ptr);
    if (s == NULL) return;
    s->screen[0] = sx; s->screen[1] = sy; s->screen[2] = vx; s->screen[3] = vy; s->screen[4] = orientation;
}

JNIEXPORT void JNICALL Java_com_galsario_streamer_StreamerGlobal_nativeConfigureControl(JNIEnv *env, jclass cls, jlong ptr, jboolean voice) {
    UNUSED(env); UNUSED(cls);
    if (core(ptr)) core(ptr)->voice = voice;
}

JNIEXPORT void JNICALL Java_com_galsario_streamer_StreamerGlobal_nativeSetSupportChat(JNIEnv *env, jclass cls, jlong ptr, jboolean enabled) {
    UNUSED(env); UNUSED(cls);
    if (core(ptr)) core(ptr)->chat = enabled;
}

JNIEXPORT void JNICALL Java_com_galsario_streamer_StreamerGlobal_nativeConfigSessionManager(JNIEnv *env, jclass cls, jlong ptr,
        jint policy, jboolean shared, jstring display_name, jstring ptt, jstring password, jboolean local_auth,
        jstring trusted, jbyteArray sign_key, jint force_auth, jbyteArray sslcert, jbyteArray sslkey,
        jbyteArray prvkey, jbyteArray rootca, jbyteArray trustca, jbyteArray crl) {
    UNUSED(env); UNUSED(cls); UNUSED(display_name); UNUSED(ptt); UNUSED(password); UNUSED(local_auth);
    UNUSED(trusted); UNUSED(sign_key); UNUSED(force_auth); UNUSED(sslcert); UNUSED(sslkey); UNUSED(prvkey);
    UNUSED(rootca); UNUSED(trustca); UNUSED(crl);
    if (core(ptr)) { core(ptr)->session_policy = policy; core(ptr)->shared = shared; }
}

JNIEXPORT void JNICALL Java_com_galsario_streamer_StreamerGlobal_nativeSetSessionLogId(JNIEnv *env, jclass cls, jlong ptr, jlong id) {
    UNUSED(env); UNUSED(cls);
    if (core(ptr)) core(ptr)->session_log_id = id;
}

JNIEXPORT void JNICALL Java_com_galsario_streamer_StreamerGlobal_nativeSetSessionIdleTimeout(JNIEnv *env, jclass cls, jlong ptr, jlong seconds) {
    UNUSED(env); UNUSED(cls);
    if (core(ptr)) core(ptr)->idle_timeout = seconds;
}

JNIEXPORT void JNICALL Java_com_galsario_streamer_StreamerGlobal_nativeSetRequestPermission(JNIEnv *env, jclass cls, jlong ptr, jint ack) {
    UNUSED(env); UNUSED(cls);
    if (core(ptr)) core(ptr)->permission = ack;
}

/* com.galsario.streamer.openssl.X509Store */

JNIEXPORT jlong JNICALL Java_com_galsario_streamer_openssl_X509Store_nativeInitialize(JNIEnv *env, jclass cls) {
    UNUSED(env); UNUSED(cls);
    return (jlong) (intptr_t) calloc(1, sizeof(struct x509_store));
}

JNIEXPORT void JNICALL Java_com_galsario_streamer_openssl_X509Store_nativeDispose(JNIEnv *env, jclass cls, jlong handle) {
    UNUSED(env); UNUSED(cls);
    free((struct x509_store *) (intptr_t) handle);
}

/* Returns how many certificates the store holds, or -1 when there is no store or no data. */
JNIEXPORT jint JNICALL Java_com_galsario_streamer_openssl_X509Store_nativeAddCertificate(JNIEnv *env, jclass cls, jlong handle, jbyteArray der) {
    UNUSED(cls);
    struct x509_store *store = (struct x509_store *) (intptr_t) handle;
    if (store == NULL || der == NULL || (*env)->GetArrayLength(env, der) == 0) return -1;
    store->bytes += (size_t) (*env)->GetArrayLength(env, der);
    return ++store->count;
}

/* com.galsario.streamer.session.SessionImpl, vdevice.InputEventSinkBridge */

JNIEXPORT void JNICALL Java_com_galsario_streamer_session_SessionImpl_nativeClassInitialize(JNIEnv *env, jclass cls) {
    UNUSED(env); UNUSED(cls);
}

JNIEXPORT void JNICALL Java_com_galsario_streamer_vdevice_InputEventSinkBridge_nativeClassInitialize(JNIEnv *env, jclass cls) {
    UNUSED(env); UNUSED(cls);
}

/* com.galsario.streamer.vdevice.RemoteVideoSink: takes the codec data and frames it is given. */

JNIEXPORT void JNICALL Java_com_galsario_streamer_vdevice_RemoteVideoSink_nativeClassInitialize(JNIEnv *env, jclass cls) {
    UNUSED(env); UNUSED(cls);
}

JNIEXPORT void JNICALL Java_com_galsario_streamer_vdevice_RemoteVideoSink_nativeSetCodecData(JNIEnv *env, jclass cls, jlong handle,
        jobject buffer, jint pos, jint len) {
    UNUSED(env); UNUSED(cls); UNUSED(handle); UNUSED(buffer); UNUSED(pos); UNUSED(len);
}

JNIEXPORT void JNICALL Java_com_galsario_streamer_vdevice_RemoteVideoSink_nativeWrite(JNIEnv *env, jclass cls, jlong handle,
        jobject buffer, jint pos, jint len, jlong timestamp) {
    UNUSED(env); UNUSED(cls); UNUSED(handle); UNUSED(buffer); UNUSED(pos); UNUSED(len); UNUSED(timestamp);
}

JNIEXPORT void JNICALL Java_com_galsario_streamer_vdevice_RemoteVideoSink_nativeSetVideoSize(JNIEnv *env, jclass cls, jlong handle,
        jint w, jint h, jint l, jint t, jint r, jint b) {
    UNUSED(env); UNUSED(cls); UNUSED(handle); UNUSED(w); UNUSED(h); UNUSED(l); UNUSED(t); UNUSED(r); UNUSED(b);
}

/* com.galsario.streamer.vdevice.RemoteAudioSink: takes the format and PCM data it is given. */

JNIEXPORT void JNICALL Java_com_galsario_streamer_vdevice_RemoteAudioSink_nativeClassInitialize(JNIEnv *env, jclass cls) {
    UNUSED(env); UNUSED(cls);
}

JNIEXPORT void JNICALL Java_com_galsario_streamer_vdevice_RemoteAudioSink_nativeConfigure(JNIEnv *env, jclass cls, jlong handle,
        jint channels, jint channel_map, jint a, jint b) {
    UNUSED(env); UNUSED(cls); UNUSED(handle); UNUSED(channels); UNUSED(channel_map); UNUSED(a); UNUSED(b);
}

JNIEXPORT void JNICALL Java_com_galsario_streamer_vdevice_RemoteAudioSink_nativeWrite(JNIEnv *env, jclass cls, jlong handle,
        jbyteArray data, jint size, jint flags) {
    UNUSED(env); UNUSED(cls); UNUSED(handle); UNUSED(data); UNUSED(size); UNUSED(flags);
}
