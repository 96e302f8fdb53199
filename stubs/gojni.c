/*
 * Stand-in for the app's native core (libgojni, built from its Go code, which is not here).
 * It implements every native of Mobile, SetupOptions, Libbox and go.Seq on real state: option
 * records under refnums, the core's set-up, running and paused state, and its gRPC keys.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <ctype.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/random.h>

#define KEY_SIZE 32
#define MOBILE(name) JNICALL Java_app_calrenix_core_mobile_Mobile_##name
#define OPTIONS(name) JNICALL Java_app_calrenix_core_mobile_SetupOptions_##name

enum { BASE_PATH, WORKING_DIR, TEMP_DIR, LISTEN, SECRET, STRINGS };

typedef struct {
    char *s[STRINGS];
    jboolean debug, fix_android_stack;
    jlong mode;
    int count; /* holds: the proxy's, plus each incGoRef */
} setup_options;

/* records[refnum - 1]; the proxies' cleaner frees them from its own thread */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static setup_options **records;
static int nrecords;

static struct {
    int set_up, running, paused;
    setup_options options;
    jobject platform;
    unsigned char server_key[KEY_SIZE];
    unsigned char (*client_keys)[KEY_SIZE];
    int nclient_keys;
} core;

static jclass exception_class;

static void fail(JNIEnv *env, const char *message) {
    (*env)->ThrowNew(env, exception_class, message);
}

static char *copy(const char *s) {
    return s ? strdup(s) : NULL;
}

static char *from_java(JNIEnv *env, jstring v) {
    if (!v) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, v, NULL);
    char *s = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, v, chars);
    return s;
}

static jstring to_java(JNIEnv *env, const char *s) {
    return s ? (*env)->NewStringUTF(env, s) : NULL;
}

static setup_options *record(JNIEnv *env, jobject proxy) {
    jfieldID refnum = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, proxy), "refnum", "I");
    jint index = (*env)->GetIntField(env, proxy, refnum) - 1;
    pthread_mutex_lock(&lock);
    setup_options *o = records[index];
    pthread_mutex_unlock(&lock);
    return o;
}

/* A strict JSON reader: each returns the text after what it read, or NULL where it is not JSON. */

static const char *space(const char *p) {
    while (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r') p++;
    return p;
}

static const char *digits(const char *p) {
    if (!isdigit((unsigned char) *p)) return NULL;
    while (isdigit((unsigned char) *p)) p++;
    return p;
}

static const char *number(const char *p) {
    if (*p == '-') p++;
    p = *p == '0' ? p + 1 : digits(p);
    if (p && *p == '.') p = digits(p + 1);
    if (p && (*p == 'e' || *p == 'E')) {
        p++;
        if (*p == '+' || *p == '-') p++;
        p = digits(p);
    }
    return p;
}

static const char *string(const char *p) {
    if (*p++ != '"') return NULL;
    while (*p != '"') {
        if ((unsigned char) *p < 0x20) return NULL; /* a control character or the end of the text */
        if (*p++ != '\\') continue;
        if (*p == 'u') {
            for (int i = 1; i <= 4; i++) if (!isxdigit((unsigned char) p[i])) return NULL;
            p += 5;
        } else if (*p && strchr("\"\\/bfnrt", *p)) {
            p++;
        } else {
            return NULL;
        }
    }
    return p + 1;
}

static const char *word(const char *p, const char *w) {
    return strncmp(p, w, strlen(w)) ? NULL : p + strlen(w);
}

static const char *value(const char *p);

static const char *members(const char *p, char close, int object) {
    p = space(p + 1);
    if (*p == close) return p + 1;
    for (;;) {
        if (object) {
            p = string(p);
            if (!p || *(p = space(p)) != ':') return NULL;
            p++;
        }
        if (!(p = value(p))) return NULL;
        if (*p == close) return p + 1;
        if (*p++ != ',') return NULL;
        p = space(p);
    }
}

static const char *value(const char *p) {
    p = space(p);
    switch (*p) {
    case '{': p = members(p, '}', 1); break;
    case '[': p = members(p, ']', 0); break;
    case '"': p = string(p); break;
    case 't': p = word(p, "true"); break;
    case 'f': p = word(p, "false"); break;
    case 'n': p = word(p, "null"); break;
    default: p = number(p);
    }
    return p ? space(p) : NULL;
}

/* go.Seq */

JNIEXPORT void JNICALL Java_go_Seq_incGoRef(JNIEnv *env, jclass cls, jint refnum, jobject proxy) {
    pthread_mutex_lock(&lock);
    records[refnum - 1]->count++;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_go_Seq_decGoRef(JNIEnv *env, jclass cls, jint refnum) {
    pthread_mutex_lock(&lock);
    setup_options *o = records[refnum - 1];
    if (--o->count == 0) {
        records[refnum - 1] = NULL;
        for (int i = 0; i < STRINGS; i++) free(o->s[i]);
        free(o);
    }
    pthread_mutex_unlock(&lock);
}

/* Libbox: nothing of it is called through this surface, so there is nothing to register. */

JNIEXPORT void JNICALL Java_app_calrenix_core_libbox_Libbox__1init(JNIEnv *env, jclass cls) {}

/* SetupOptions */

JNIEXPORT jint OPTIONS(_1_1New)(JNIEnv *env, jclass cls) {
    setup_options *o = calloc(1, sizeof *o);
    o->count = 1;
    pthread_mutex_lock(&lock);
    records = realloc(records, (nrecords + 1) * sizeof *records);
    records[nrecords++] = o;
    jint refnum = nrecords;
    pthread_mutex_unlock(&lock);
    return refnum;
}

#define STRING_FIELD(Name, i) \
    JNIEXPORT jstring OPTIONS(get##Name)(JNIEnv *env, jobject self) { \
        return to_java(env, record(env, self)->s[i]); \
    } \
    JNIEXPORT void OPTIONS(set##Name)(JNIEnv *env, jobject self, jstring v) { \
        setup_options *o = record(env, self); \
        free(o->s[i]); \
        o->s[i] = from_java(env, v); \
    }

#define VALUE_FIELD(Name, type, member) \
    JNIEXPORT type OPTIONS(get##Name)(JNIEnv *env, jobject self) { \
        return record(env, self)->member; \
    } \
    JNIEXPORT void OPTIONS(set##Name)(JNIEnv *env, jobject self, type v) { \
        record(env, self)->member = v; \
    }

STRING_FIELD(BasePath, BASE_PATH)
STRING_FIELD(WorkingDir, WORKING_DIR)
STRING_FIELD(TempDir, TEMP_DIR)
STRING_FIELD(Listen, LISTEN)
STRING_FIELD(Secret, SECRET)
VALUE_FIELD(Debug, jboolean, debug)
VALUE_FIELD(Mode, jlong, mode)
VALUE_FIELD(FixAndroidStack, jboolean, fix_android_stack)

/* Mobile */

JNIEXPORT void MOBILE(_1init)(JNIEnv *env, jclass cls) {
    exception_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/Exception"));
}

JNIEXPORT void MOBILE(setup)(JNIEnv *env, jclass cls, jobject options, jobject platform) {
    if (!options) {
        fail(env, "setup: the options are null");
        return;
    }
    if (getrandom(core.server_key, KEY_SIZE, 0) != KEY_SIZE) {
        fail(env, "setup: no random bytes for the server key");
        return;
    }
    setup_options *o = record(env, options);
    for (int i = 0; i < STRINGS; i++) free(core.options.s[i]);
    core.options = *o;
    for (int i = 0; i < STRINGS; i++) core.options.s[i] = copy(o->s[i]);
    if (core.platform) (*env)->DeleteGlobalRef(env, core.platform);
    core.platform = platform ? (*env)->NewGlobalRef(env, platform) : NULL;
    free(core.client_keys);
    core.client_keys = NULL;
    core.nclient_keys = 0;
    core.set_up = 1;
}

JNIEXPORT void MOBILE(start)(JNIEnv *env, jclass cls, jstring config_content, jstring event_json) {
    if (!core.set_up) {
        fail(env, "start: the core is not set up");
        return;
    }
    if (core.running) {
        fail(env, "start: the core is already running");
        return;
    }
    char *config = from_java(env, config_content);
    const char *p = config ? space(config) : "";
    const char *error = NULL;
    if (!*p) {
        error = "start: the config is empty";
    } else if (*p != '{' || !(p = value(p)) || *p) {
        error = "start: the config is not a JSON object";
    }
    free(config);
    if (error) {
        fail(env, error);
        return;
    }
    core.running = 1;
}

JNIEXPORT void MOBILE(stop)(JNIEnv *env, jclass cls) {
    if (!core.running) {
        fail(env, "stop: the core is not running");
        return;
    }
    core.running = 0;
}

JNIEXPORT void MOBILE(pause)(JNIEnv *env, jclass cls) {
    core.paused = 1;
}

JNIEXPORT void MOBILE(wake)(JNIEnv *env, jclass cls) {
    core.paused = 0;
}

JNIEXPORT jstring MOBILE(test)(JNIEnv *env, jclass cls) {
    char *text;
    if (asprintf(&text, "set up: %s, base path: %s, running: %s, paused: %s, client keys: %d",
                 core.set_up ? "yes" : "no",
                 core.options.s[BASE_PATH] ? core.options.s[BASE_PATH] : "none",
                 core.running ? "yes" : "no", core.paused ? "yes" : "no", core.nclient_keys) < 0) {
        return NULL;
    }
    jstring result = (*env)->NewStringUTF(env, text);
    free(text);
    return result;
}

/* Nothing in this surface opens a command handle, so there is none to close. */
JNIEXPORT void MOBILE(close)(JNIEnv *env, jclass cls, jlong command_handle) {}

JNIEXPORT jbyteArray MOBILE(getServerPublicKey)(JNIEnv *env, jclass cls) {
    if (!core.set_up) return NULL;
    jbyteArray key = (*env)->NewByteArray(env, KEY_SIZE);
    (*env)->SetByteArrayRegion(env, key, 0, KEY_SIZE, (const jbyte *) core.server_key);
    return key;
}

JNIEXPORT void MOBILE(addGrpcClientPublicKey)(JNIEnv *env, jclass cls, jbyteArray b) {
    if (!b) {
        fail(env, "addGrpcClientPublicKey: the key is null");
        return;
    }
    if ((*env)->GetArrayLength(env, b) != KEY_SIZE) {
        fail(env, "addGrpcClientPublicKey: a client key must be 32 bytes");
        return;
    }
    core.client_keys = realloc(core.client_keys, (core.nclient_keys + 1) * sizeof *core.client_keys);
    (*env)->GetByteArrayRegion(env, b, 0, KEY_SIZE, (jbyte *) core.client_keys[core.nclient_keys++]);
}
