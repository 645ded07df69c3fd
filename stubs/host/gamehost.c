/*
 * Stand-in for the game's native side, NOT the game itself.
 *
 * Exports the 57 `native` methods declared under src/main/java so the Java plugin runtime can be
 * loaded and exercised without the real game. Each native reports one line
 * "host: <method> <args>" to gamehost.GameHost.record(String) and returns a neutral value.
 * Kept state: the paused flag and a table of registered assets. WorldDatabase calls are handed
 * to static methods of gamehost.GameHost.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define N(cls, m) Java_net_zenvano_unity_runtime_##cls##_##m
#define DB(m) Java_net_zenvano_unity_runtime_database_WorldDatabase_##m
#define B(x) ((x) ? "true" : "false")
#define HOST "gamehost/GameHost"
#define MAX_ASSETS 4096

static jboolean paused = JNI_FALSE;
static jobject assets[MAX_ASSETS]; /* index = handle; 0 is never handed out */
static int next_asset = 1;
static const char K_NULL[] = "null";

/* Looks up a static method of gamehost.GameHost; NULL with an exception pending on failure. */
static jmethodID host_method(JNIEnv *e, jclass *k, const char *name, const char *sig) {
    *k = (*e)->FindClass(e, HOST);
    return *k ? (*e)->GetStaticMethodID(e, *k, name, sig) : NULL;
}

/* Formats one line and passes it to GameHost.record. Returns nonzero if an exception is pending. */
#ifdef __GNUC__
__attribute__((format(printf, 2, 3)))
#endif
static int say(JNIEnv *e, const char *fmt, ...) {
    static const char prefix[] = "host: ";
    const size_t p = sizeof prefix - 1;
    char small[512], *buf = small;
    va_list ap, ap2;
    va_start(ap, fmt);
    va_copy(ap2, ap);
    int n = vsnprintf(small + p, sizeof small - p, fmt, ap);
    if (n >= (int)(sizeof small - p) && (buf = malloc(p + (size_t)n + 1)) != NULL)
        vsnprintf(buf + p, (size_t)n + 1, fmt, ap2);
    if (!buf) buf = small; /* out of memory: record the truncated line */
    va_end(ap2);
    va_end(ap);
    memcpy(buf, prefix, p);
    jstring line = (*e)->NewStringUTF(e, buf);
    if (buf != small) free(buf);
    if (line) {
        jclass k;
        jmethodID m = host_method(e, &k, "record", "(Ljava/lang/String;)V");
        if (m) (*e)->CallStaticVoidMethod(e, k, m, line);
        if (k) (*e)->DeleteLocalRef(e, k);
        (*e)->DeleteLocalRef(e, line);
    }
    return (*e)->ExceptionCheck(e) ? -1 : 0;
}

/* String argument as modified UTF-8 (or "null"); pair with rs(). */
static const char *cs(JNIEnv *e, jstring s) {
    const char *c = s ? (*e)->GetStringUTFChars(e, s, NULL) : NULL;
    return c ? c : K_NULL;
}

static void rs(JNIEnv *e, jstring s, const char *c) {
    if (s && c != K_NULL) (*e)->ReleaseStringUTFChars(e, s, c);
}

/* byte[] as lowercase hex in a malloc'd string; NULL for a null array or when out of memory. */
static char *hex(JNIEnv *e, jbyteArray a) {
    if (!a) return NULL;
    static const char digits[] = "0123456789abcdef";
    jsize n = (*e)->GetArrayLength(e, a);
    char *s = malloc(3 * (size_t)n + 1);
    if (!s) return NULL;
    jbyte *raw = (jbyte *)(s + 2 * (size_t)n + 1);
    (*e)->GetByteArrayRegion(e, a, 0, n, raw);
    for (jsize i = 0; i < n; i++) {
        unsigned char b = (unsigned char)raw[i];
        s[2 * i] = digits[b >> 4];
        s[2 * i + 1] = digits[b & 15];
    }
    s[2 * (size_t)n] = '\0';
    return s;
}

static jobjectArray empty_array(JNIEnv *e, const char *cls) {
    jclass k = (*e)->FindClass(e, cls);
    return k ? (*e)->NewObjectArray(e, 0, k, NULL) : NULL;
}

static void db_execute(JNIEnv *e, jint target, jstring sql) {
    jclass k;
    jmethodID m = host_method(e, &k, "dbExecute", "(ILjava/lang/String;)V");
    if (m) (*e)->CallStaticVoidMethod(e, k, m, target, sql);
}

static jstring db_string(JNIEnv *e, const char *name, jint target) {
    jclass k;
    jmethodID m = host_method(e, &k, name, "(I)Ljava/lang/String;");
    return m ? (jstring)(*e)->CallStaticObjectMethod(e, k, m, target) : NULL;
}

/* ---- PluginManager ---- */

JNIEXPORT jstring JNICALL N(PluginManager, getGameVersion)(JNIEnv *e, jclass c) {
    say(e, "getGameVersion");
    return NULL;
}

JNIEXPORT jint JNICALL N(PluginManager, getGameBuild)(JNIEnv *e, jclass c) {
    say(e, "getGameBuild");
    return 0;
}

JNIEXPORT jboolean JNICALL N(PluginManager, isMainThread)(JNIEnv *e, jclass c) {
    say(e, "isMainThread");
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL N(PluginManager, isPaused)(JNIEnv *e, jclass c) {
    say(e, "isPaused");
    return paused;
}

JNIEXPORT void JNICALL N(PluginManager, setPaused)(JNIEnv *e, jclass c, jboolean p) {
    say(e, "setPaused %s", B(p));
    paused = p ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jfloat JNICALL N(PluginManager, getRunningTime)(JNIEnv *e, jclass c) {
    say(e, "getRunningTime");
    return 0.0f;
}

JNIEXPORT jint JNICALL N(PluginManager, getFrame)(JNIEnv *e, jclass c) {
    say(e, "getFrame");
    return 0;
}

JNIEXPORT jint JNICALL N(PluginManager, getPluginErrorThreshold)(JNIEnv *e, jclass c) {
    say(e, "getPluginErrorThreshold");
    return 3;
}

JNIEXPORT void JNICALL N(PluginManager, sendAdminMessage)(JNIEnv *e, jclass c, jint color, jstring message) {
    const char *m = cs(e, message);
    say(e, "sendAdminMessage %d %s", color, m);
    rs(e, message, m);
}

JNIEXPORT void JNICALL N(PluginManager, handleError)(JNIEnv *e, jclass c, jstring pluginNames) {
    const char *p = cs(e, pluginNames);
    say(e, "handleError %s", p);
    rs(e, pluginNames, p);
}

/* ---- PluginLoader / PluginEventHandler / PluginVisualsManager / RisingWorld ---- */

JNIEXPORT void JNICALL N(PluginLoader, invokeFakeConnectAndSpawnEvents)(JNIEnv *e, jclass c) {
    say(e, "invokeFakeConnectAndSpawnEvents");
}

JNIEXPORT void JNICALL N(PluginEventHandler, onRegisterEvent)(JNIEnv *e, jclass c, jstring eventName) {
    const char *n = cs(e, eventName);
    say(e, "onRegisterEvent %s", n);
    rs(e, eventName, n);
}

JNIEXPORT void JNICALL N(PluginVisualsManager, updatePostProcessingProfile)(JNIEnv *e, jclass c, jobject postProcessing, jint playerDbId, jint index, jboolean enable) {
    say(e, "updatePostProcessingProfile %d %d %s", playerDbId, index, B(enable));
}

JNIEXPORT void JNICALL N(RisingWorld, CreateGameObjectSimple)(JNIEnv *e, jclass c) {
    say(e, "CreateGameObjectSimple");
}

JNIEXPORT void JNICALL N(RisingWorld, CreateGameObject)(JNIEnv *e, jclass c, jstring name) {
    const char *n = cs(e, name);
    say(e, "CreateGameObject %s", n);
    rs(e, name, n);
}

/* ---- PluginGameObjectManager ---- */

JNIEXPORT jboolean JNICALL N(PluginGameObjectManager, registerGameObjectForPlayer)(JNIEnv *e, jclass c, jobject gameObject, jint gameObjectId, jint parentId, jint playerDbID, jboolean sendPacket) {
    say(e, "registerGameObjectForPlayer %d %d %d %s", gameObjectId, parentId, playerDbID, B(sendPacket));
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL N(PluginGameObjectManager, unregisterGameObjectForPlayer)(JNIEnv *e, jclass c, jint gameObjectId, jint playerDbID, jboolean sendPacket) {
    say(e, "unregisterGameObjectForPlayer %d %d %s", gameObjectId, playerDbID, B(sendPacket));
    return JNI_TRUE;
}

JNIEXPORT void JNICALL N(PluginGameObjectManager, unregisterGameObjectForAllPlayers)(JNIEnv *e, jclass c, jint gameObjectId, jboolean sendPacket) {
    say(e, "unregisterGameObjectForAllPlayers %d %s", gameObjectId, B(sendPacket));
}

JNIEXPORT jobjectArray JNICALL N(PluginGameObjectManager, getAllGameObjectsOfPlayer)(JNIEnv *e, jclass c, jint playerDbID, jboolean sendPacket) {
    if (say(e, "getAllGameObjectsOfPlayer %d %s", playerDbID, B(sendPacket))) return NULL;
    return empty_array(e, "net/risingworld/api/worldelements/GameObject");
}

JNIEXPORT void JNICALL N(PluginGameObjectManager, updateHierarchy)(JNIEnv *e, jclass c, jobject parent, jint parentId, jobject child, jint childId) {
    say(e, "updateHierarchy %d %d", parentId, childId);
}

JNIEXPORT void JNICALL N(PluginGameObjectManager, updateTransform)(JNIEnv *e, jclass c, jobject gameObject, jint gameObjectId, jobject position, jboolean hasPosition, jobject rotation, jboolean hasRotation, jobject scale, jboolean hasScale, jboolean useLocal, jfloat interval) {
    say(e, "updateTransform %d %s %s %s %s %g", gameObjectId, B(hasPosition), B(hasRotation), B(hasScale), B(useLocal), interval);
}

JNIEXPORT void JNICALL N(PluginGameObjectManager, updateAttachTarget)(JNIEnv *e, jclass c, jobject gameObject, jint gameObjectId, jint attachTargetType, jlong attachTargetId) {
    say(e, "updateAttachTarget %d %d %lld", gameObjectId, attachTargetType, (long long)attachTargetId);
}

JNIEXPORT void JNICALL N(PluginGameObjectManager, updateObject)(JNIEnv *e, jclass c, jobject gameObject, jint gameObjectId, jboolean updateFlag) {
    say(e, "updateObject %d %s", gameObjectId, B(updateFlag));
}

JNIEXPORT void JNICALL N(PluginGameObjectManager, readPosition)(JNIEnv *e, jclass c, jobject gameObject, jint gameObjectId, jint requestId, jboolean isLocal, jstring path, jobject callback) {
    const char *p = cs(e, path);
    say(e, "readPosition %d %d %s %s", gameObjectId, requestId, B(isLocal), p);
    rs(e, path, p);
}

JNIEXPORT void JNICALL N(PluginGameObjectManager, readRotation)(JNIEnv *e, jclass c, jobject gameObject, jint gameObjectId, jint requestId, jboolean isLocal, jstring path, jobject callback) {
    const char *p = cs(e, path);
    say(e, "readRotation %d %d %s %s", gameObjectId, requestId, B(isLocal), p);
    rs(e, path, p);
}

JNIEXPORT void JNICALL N(PluginGameObjectManager, readScale)(JNIEnv *e, jclass c, jobject gameObject, jint gameObjectId, jint requestId, jboolean isLocal, jstring path, jobject callback) {
    const char *p = cs(e, path);
    say(e, "readScale %d %d %s %s", gameObjectId, requestId, B(isLocal), p);
    rs(e, path, p);
}

JNIEXPORT void JNICALL N(PluginGameObjectManager, updatePrefab)(JNIEnv *e, jclass c, jobject prefab, jint prefabId, jint typeOrdinal, jstring path, jstring parameter, jint value1, jint value2, jint value3, jint value4) {
    const char *p = cs(e, path), *q = cs(e, parameter);
    say(e, "updatePrefab %d %d %s %s %d %d %d %d", prefabId, typeOrdinal, p, q, value1, value2, value3, value4);
    rs(e, path, p);
    rs(e, parameter, q);
}

JNIEXPORT void JNICALL N(PluginGameObjectManager, addOrRemoveComponent)(JNIEnv *e, jclass c, jboolean add, jobject gameObject, jint gameObjectId, jstring path, jstring component, jboolean enabled) {
    const char *p = cs(e, path), *k = cs(e, component);
    say(e, "addOrRemoveComponent %s %d %s %s %s", B(add), gameObjectId, p, k, B(enabled));
    rs(e, path, p);
    rs(e, component, k);
}

JNIEXPORT void JNICALL N(PluginGameObjectManager, setComponentEnabled)(JNIEnv *e, jclass c, jobject gameObject, jint gameObjectId, jstring path, jstring component, jboolean enabled) {
    const char *p = cs(e, path), *k = cs(e, component);
    say(e, "setComponentEnabled %d %s %s %s", gameObjectId, p, k, B(enabled));
    rs(e, path, p);
    rs(e, component, k);
}

JNIEXPORT void JNICALL N(PluginGameObjectManager, invokeComponentMethod)(JNIEnv *e, jclass c, jobject gameObject, jint gameObjectId, jstring path, jstring component, jstring method, jboolean isProperty, jbyteArray parameters) {
    const char *p = cs(e, path), *k = cs(e, component), *m = cs(e, method);
    char *h = hex(e, parameters);
    say(e, "invokeComponentMethod %d %s %s %s %s %s", gameObjectId, p, k, m, B(isProperty), h ? h : parameters ? "?" : K_NULL);
    free(h);
    rs(e, path, p);
    rs(e, component, k);
    rs(e, method, m);
}

/* ---- PluginUIManager ---- */

JNIEXPORT jboolean JNICALL N(PluginUIManager, registerUIElementForPlayer)(JNIEnv *e, jclass c, jobject element, jint elementId, jint parentId, jstring target, jint playerDbID, jboolean sendPacket) {
    const char *t = cs(e, target);
    say(e, "registerUIElementForPlayer %d %d %s %d %s", elementId, parentId, t, playerDbID, B(sendPacket));
    rs(e, target, t);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL N(PluginUIManager, unregisterUIElementForPlayer)(JNIEnv *e, jclass c, jint elementId, jint playerDbID, jboolean sendPacket) {
    say(e, "unregisterUIElementForPlayer %d %d %s", elementId, playerDbID, B(sendPacket));
    return JNI_TRUE;
}

JNIEXPORT void JNICALL N(PluginUIManager, unregisterUIElementForAllPlayers)(JNIEnv *e, jclass c, jint elementId, jboolean sendPacket) {
    say(e, "unregisterUIElementForAllPlayers %d %s", elementId, B(sendPacket));
}

JNIEXPORT jobjectArray JNICALL N(PluginUIManager, getAllUIElementsOfPlayer)(JNIEnv *e, jclass c, jint playerDbID, jboolean sendPacket) {
    if (say(e, "getAllUIElementsOfPlayer %d %s", playerDbID, B(sendPacket))) return NULL;
    return empty_array(e, "net/risingworld/api/ui/UIElement");
}

JNIEXPORT void JNICALL N(PluginUIManager, updateHierarchy)(JNIEnv *e, jclass c, jobject parent, jint parentId, jobject newChild, jint newChildId) {
    say(e, "updateHierarchy %d %d", parentId, newChildId);
}

JNIEXPORT void JNICALL N(PluginUIManager, updateUIElementClickable)(JNIEnv *e, jclass c, jobject element, jint elementId, jboolean clickable) {
    say(e, "updateUIElementClickable %d %s", elementId, B(clickable));
}

JNIEXPORT void JNICALL N(PluginUIManager, updateUIElementPickable)(JNIEnv *e, jclass c, jobject element, jint elementId, jboolean pickable) {
    say(e, "updateUIElementPickable %d %s", elementId, B(pickable));
}

JNIEXPORT void JNICALL N(PluginUIManager, updateUIElementStyle)(JNIEnv *e, jclass c, jobject element, jint elementId, jobject oldStyle, jobject newStyle) {
    say(e, "updateUIElementStyle %d", elementId);
}

JNIEXPORT void JNICALL N(PluginUIManager, updateUIElementStyleSheets)(JNIEnv *e, jclass c, jobject element, jint elementId) {
    say(e, "updateUIElementStyleSheets %d", elementId);
}

JNIEXPORT void JNICALL N(PluginUIManager, updateUILabel)(JNIEnv *e, jclass c, jobject label, jint elementId) {
    say(e, "updateUILabel %d", elementId);
}

JNIEXPORT void JNICALL N(PluginUIManager, updateUIPainter2D)(JNIEnv *e, jclass c, jobject painter, jint elementId) {
    say(e, "updateUIPainter2D %d", elementId);
}

JNIEXPORT void JNICALL N(PluginUIManager, updateUIMesh)(JNIEnv *e, jclass c, jobject mesh, jint elementId) {
    say(e, "updateUIMesh %d", elementId);
}

JNIEXPORT void JNICALL N(PluginUIManager, updateUIScrollView)(JNIEnv *e, jclass c, jobject scrollView, jint elementId) {
    say(e, "updateUIScrollView %d", elementId);
}

JNIEXPORT void JNICALL N(PluginUIManager, updateUITextField)(JNIEnv *e, jclass c, jobject textField, jint elementId, jboolean value) {
    say(e, "updateUITextField %d %s", elementId, B(value));
}

JNIEXPORT void JNICALL N(PluginUIManager, getUITextFieldText)(JNIEnv *e, jclass c, jint playerDbId, jobject textField, jint elementId, jobject callback) {
    say(e, "getUITextFieldText %d %d", playerDbId, elementId);
}

/* ---- PluginAssetManager ---- */

JNIEXPORT jint JNICALL N(PluginAssetManager, registerAsset)(JNIEnv *e, jclass c, jint source, jint type, jobject asset, jstring path, jstring extension, jstring checksum) {
    const char *p = cs(e, path), *x = cs(e, extension), *s = cs(e, checksum);
    int failed = say(e, "registerAsset %d %d %s %s %s", source, type, p, x, s);
    rs(e, path, p);
    rs(e, extension, x);
    rs(e, checksum, s);
    if (failed || next_asset >= MAX_ASSETS) return 0; /* 0: no handle */
    jobject ref = (*e)->NewGlobalRef(e, asset);
    if (!ref) return 0;
    assets[next_asset] = ref;
    return next_asset++;
}

JNIEXPORT jboolean JNICALL N(PluginAssetManager, disposeAsset)(JNIEnv *e, jclass c, jint handle) {
    say(e, "disposeAsset %d", handle);
    if (handle <= 0 || handle >= MAX_ASSETS || !assets[handle]) return JNI_FALSE;
    (*e)->DeleteGlobalRef(e, assets[handle]);
    assets[handle] = NULL;
    return JNI_TRUE;
}

JNIEXPORT jobject JNICALL N(PluginAssetManager, getAsset)(JNIEnv *e, jclass c, jint handle) {
    if (say(e, "getAsset %d", handle) || handle <= 0 || handle >= MAX_ASSETS || !assets[handle]) return NULL;
    return (*e)->NewLocalRef(e, assets[handle]);
}

JNIEXPORT jobjectArray JNICALL N(PluginAssetManager, getAllAssetNamesInAssetBundle)(JNIEnv *e, jclass c, jint assetID, jint type) {
    if (say(e, "getAllAssetNamesInAssetBundle %d %d", assetID, type)) return NULL;
    return empty_array(e, "java/lang/String");
}

JNIEXPORT void JNICALL N(PluginAssetManager, refreshAsset)(JNIEnv *e, jclass c, jint assetID) {
    say(e, "refreshAsset %d", assetID);
}

JNIEXPORT jbyteArray JNICALL N(PluginAssetManager, getTextAssetBytesFromAssetBundle)(JNIEnv *e, jclass c, jint assetID, jstring textAssetName, jint type) {
    const char *n = cs(e, textAssetName);
    int failed = say(e, "getTextAssetBytesFromAssetBundle %d %s %d", assetID, n, type);
    rs(e, textAssetName, n);
    return failed ? NULL : (*e)->NewByteArray(e, 0);
}

JNIEXPORT jstring JNICALL N(PluginAssetManager, getTextAssetTextFromAssetBundle)(JNIEnv *e, jclass c, jint assetID, jstring textAssetName, jint type) {
    const char *n = cs(e, textAssetName);
    say(e, "getTextAssetTextFromAssetBundle %d %s %d", assetID, n, type);
    rs(e, textAssetName, n);
    return NULL;
}

/* ---- database.WorldDatabase (instance natives) ---- */

JNIEXPORT jstring JNICALL DB(getPath)(JNIEnv *e, jobject self, jint target) {
    if (say(e, "getPath %d", target)) return NULL;
    return db_string(e, "dbPath", target);
}

JNIEXPORT jstring JNICALL DB(getDatabaseName)(JNIEnv *e, jobject self, jint target) {
    if (say(e, "getDatabaseName %d", target)) return NULL;
    return db_string(e, "dbName", target);
}

JNIEXPORT void JNICALL DB(execute)(JNIEnv *e, jobject self, jint target, jstring s) {
    const char *q = cs(e, s);
    int failed = say(e, "execute %d %s", target, q);
    rs(e, s, q);
    if (!failed) db_execute(e, target, s);
}

JNIEXPORT void JNICALL DB(executeUpdate)(JNIEnv *e, jobject self, jint target, jstring s) {
    const char *q = cs(e, s);
    int failed = say(e, "executeUpdate %d %s", target, q);
    rs(e, s, q);
    if (!failed) db_execute(e, target, s);
}

JNIEXPORT jobject JNICALL DB(executeQuery)(JNIEnv *e, jobject self, jint target, jstring s) {
    const char *q = cs(e, s);
    int failed = say(e, "executeQuery %d %s", target, q);
    rs(e, s, q);
    jclass k;
    jmethodID m = failed ? NULL : host_method(e, &k, "dbQuery", "(ILjava/lang/String;)Lnet/zenvano/unity/runtime/database/PluginResultSet;");
    return m ? (*e)->CallStaticObjectMethod(e, k, m, target, s) : NULL;
}
