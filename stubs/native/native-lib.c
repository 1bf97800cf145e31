/*
 * Stand-in for the native engine "native-lib" (not the engine itself): a thin JNI bridge that hands
 * each native method of GizmootMgr to the static method of the same name in the Java stand-in
 * engine com.jalleza.gizmootlib.engine.Engine, with the manager as first argument. The class is
 * looked up on each call, through the class loader of GizmootMgr.
 */
#include <jni.h>

#define ENGINE "com/jalleza/gizmootlib/engine/Engine"
#define MGR "Lcom/jalleza/gizmootlib/GizmootMgr;"

static jclass engine(JNIEnv *env, const char *name, const char *sig, jmethodID *method)
{
    jclass cls = (*env)->FindClass(env, ENGINE);

    *method = cls != NULL ? (*env)->GetStaticMethodID(env, cls, name, sig) : NULL;
    return *method != NULL ? cls : NULL;
}

JNIEXPORT jint JNICALL Java_com_jalleza_gizmootlib_GizmootMgr_create(JNIEnv *env, jobject mgr, jbyteArray ourAppName, jbyteArray versionFile, jbyteArray ourAppLocale, jbyteArray cacheDir, jbyteArray resDir, jbyteArray tmpDir, jbyteArray appCompanyName, jbyteArray playerType, jint uddbOn, jbyteArray uddbUrl, jint dialOn, jbyteArray dialDbUrl, jint diagOn, jint adsOn, jbyteArray adsXmlUrl, jint internetMediaListOn, jbyteArray internetMediaListName, jbyteArray internetMediaListDesc, jbyteArray internetMediaListUrl, jint extraInternetMediaListOn, jbyteArray extraInternetMediaListUrl, jint feedOn, jbyteArray feedName, jbyteArray feedDesc, jbyteArray feedUrl, jint extraFeedOn, jbyteArray extraFeedUrl, jbyteArray localMediaListName, jbyteArray localMediaListDesc, jint localMediaPlayerOn, jbyteArray localMediaPlayerName, jint recentOn, jbyteArray recentName, jbyteArray recentDesc, jint favOn, jbyteArray favName, jbyteArray favDesc, jint playQueueOn, jbyteArray playQueueName, jbyteArray playQueueDesc, jint playPhoto, jint playRadio, jint playTv, jint playVideo, jint playWebPage, jint localMusic, jint localPhotos, jint mediaSharingOn, jint playerSharingOn, jint upnpavMr, jint didlLite, jint langFilterOn, jint genreFilterOn)
{
    jmethodID m;
    jclass cls = engine(env, "create", "(" MGR "[B[B[B[B[B[B[B[BI[BI[BII[BI[B[B[BI[BI[B[B[BI[B[B[BI[BI[B[BI[B[BI[B[BIIIIIIIIIIIII)I", &m);

    return cls != NULL ? (*env)->CallStaticIntMethod(env, cls, m, mgr, ourAppName, versionFile, ourAppLocale, cacheDir, resDir, tmpDir, appCompanyName, playerType, uddbOn, uddbUrl, dialOn, dialDbUrl, diagOn, adsOn, adsXmlUrl, internetMediaListOn, internetMediaListName, internetMediaListDesc, internetMediaListUrl, extraInternetMediaListOn, extraInternetMediaListUrl, feedOn, feedName, feedDesc, feedUrl, extraFeedOn, extraFeedUrl, localMediaListName, localMediaListDesc, localMediaPlayerOn, localMediaPlayerName, recentOn, recentName, recentDesc, favOn, favName, favDesc, playQueueOn, playQueueName, playQueueDesc, playPhoto, playRadio, playTv, playVideo, playWebPage, localMusic, localPhotos, mediaSharingOn, playerSharingOn, upnpavMr, didlLite, langFilterOn, genreFilterOn) : 0;
}

JNIEXPORT jint JNICALL Java_com_jalleza_gizmootlib_GizmootMgr_doOperationOnValue(JNIEnv *env, jobject mgr, jint valueType, jint op, jbyteArray strValue1, jbyteArray strValue2, jint intValue1, jint intValue2, jint intValue3, jint intValue4, jint intValue5, jint intValue6)
{
    jmethodID m;
    jclass cls = engine(env, "doOperationOnValue", "(" MGR "II[B[BIIIIII)I", &m);

    return cls != NULL ? (*env)->CallStaticIntMethod(env, cls, m, mgr, valueType, op, strValue1, strValue2, intValue1, intValue2, intValue3, intValue4, intValue5, intValue6) : 0;
}

JNIEXPORT jint JNICALL Java_com_jalleza_gizmootlib_GizmootMgr_getIntValue(JNIEnv *env, jobject mgr, jint valueType, jbyteArray searchFor, jint index, jint subIndex)
{
    jmethodID m;
    jclass cls = engine(env, "getIntValue", "(" MGR "I[BII)I", &m);

    return cls != NULL ? (*env)->CallStaticIntMethod(env, cls, m, mgr, valueType, searchFor, index, subIndex) : 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_jalleza_gizmootlib_GizmootMgr_getStringValue(JNIEnv *env, jobject mgr, jint valueType, jbyteArray searchFor, jint index, jint subIndex)
{
    jmethodID m;
    jclass cls = engine(env, "getStringValue", "(" MGR "I[BII)[B", &m);

    return cls != NULL ? (jbyteArray) (*env)->CallStaticObjectMethod(env, cls, m, mgr, valueType, searchFor, index, subIndex) : NULL;
}

JNIEXPORT jint JNICALL Java_com_jalleza_gizmootlib_GizmootMgr_getNumberOfValues(JNIEnv *env, jobject mgr, jint valueType, jint intValue1, jint intValue2)
{
    jmethodID m;
    jclass cls = engine(env, "getNumberOfValues", "(" MGR "III)I", &m);

    return cls != NULL ? (*env)->CallStaticIntMethod(env, cls, m, mgr, valueType, intValue1, intValue2) : 0;
}

JNIEXPORT void JNICALL Java_com_jalleza_gizmootlib_GizmootMgr_diag(JNIEnv *env, jobject mgr, jint diagType, jbyteArray diagFormat, jbyteArray arg)
{
    jmethodID m;
    jclass cls = engine(env, "diag", "(" MGR "I[B[B)V", &m);

    if (cls != NULL) {
        (*env)->CallStaticVoidMethod(env, cls, m, mgr, diagType, diagFormat, arg);
    }
}

JNIEXPORT jint JNICALL Java_com_jalleza_gizmootlib_GizmootMgr_destroy(JNIEnv *env, jobject mgr)
{
    jmethodID m;
    jclass cls = engine(env, "destroy", "(" MGR ")I", &m);

    return cls != NULL ? (*env)->CallStaticIntMethod(env, cls, m, mgr) : 0;
}

JNIEXPORT void JNICALL Java_com_jalleza_gizmootlib_GizmootMgr_suspend(JNIEnv *env, jobject mgr)
{
    jmethodID m;
    jclass cls = engine(env, "suspend", "(" MGR ")V", &m);

    if (cls != NULL) {
        (*env)->CallStaticVoidMethod(env, cls, m, mgr);
    }
}

JNIEXPORT void JNICALL Java_com_jalleza_gizmootlib_GizmootMgr_resume(JNIEnv *env, jobject mgr)
{
    jmethodID m;
    jclass cls = engine(env, "resume", "(" MGR ")V", &m);

    if (cls != NULL) {
        (*env)->CallStaticVoidMethod(env, cls, m, mgr);
    }
}

JNIEXPORT jboolean JNICALL Java_com_jalleza_gizmootlib_GizmootMgr_suspended(JNIEnv *env, jobject mgr)
{
    jmethodID m;
    jclass cls = engine(env, "suspended", "(" MGR ")Z", &m);

    return cls != NULL ? (*env)->CallStaticBooleanMethod(env, cls, m, mgr) : 0;
}

JNIEXPORT void JNICALL Java_com_jalleza_gizmootlib_GizmootMgr_doProcessing(JNIEnv *env, jobject mgr)
{
    jmethodID m;
    jclass cls = engine(env, "doProcessing", "(" MGR ")V", &m);

    if (cls != NULL) {
        (*env)->CallStaticVoidMethod(env, cls, m, mgr);
    }
}

JNIEXPORT jint JNICALL Java_com_jalleza_gizmootlib_GizmootMgr_getNumberOfNotifications(JNIEnv *env, jobject mgr)
{
    jmethodID m;
    jclass cls = engine(env, "getNumberOfNotifications", "(" MGR ")I", &m);

    return cls != NULL ? (*env)->CallStaticIntMethod(env, cls, m, mgr) : 0;
}

JNIEXPORT jint JNICALL Java_com_jalleza_gizmootlib_GizmootMgr_getNextNotificationType(JNIEnv *env, jobject mgr)
{
    jmethodID m;
    jclass cls = engine(env, "getNextNotificationType", "(" MGR ")I", &m);

    return cls != NULL ? (*env)->CallStaticIntMethod(env, cls, m, mgr) : 0;
}

JNIEXPORT jint JNICALL Java_com_jalleza_gizmootlib_GizmootMgr_getNextNotificationIntValue(JNIEnv *env, jobject mgr, jint valueNr)
{
    jmethodID m;
    jclass cls = engine(env, "getNextNotificationIntValue", "(" MGR "I)I", &m);

    return cls != NULL ? (*env)->CallStaticIntMethod(env, cls, m, mgr, valueNr) : 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_jalleza_gizmootlib_GizmootMgr_getNextNotificationValue(JNIEnv *env, jobject mgr, jint valueNr)
{
    jmethodID m;
    jclass cls = engine(env, "getNextNotificationValue", "(" MGR "I)[B", &m);

    return cls != NULL ? (jbyteArray) (*env)->CallStaticObjectMethod(env, cls, m, mgr, valueNr) : NULL;
}

JNIEXPORT void JNICALL Java_com_jalleza_gizmootlib_GizmootMgr_deleteNotification(JNIEnv *env, jobject mgr)
{
    jmethodID m;
    jclass cls = engine(env, "deleteNotification", "(" MGR ")V", &m);

    if (cls != NULL) {
        (*env)->CallStaticVoidMethod(env, cls, m, mgr);
    }
}

JNIEXPORT void JNICALL Java_com_jalleza_gizmootlib_GizmootMgr_networkConnectionNotification(JNIEnv *env, jobject mgr, jint connectionType, jbyteArray SSID, jbyteArray IPAddress, jbyteArray Netmask, jboolean DNS)
{
    jmethodID m;
    jclass cls = engine(env, "networkConnectionNotification", "(" MGR "I[B[B[BZ)V", &m);

    if (cls != NULL) {
        (*env)->CallStaticVoidMethod(env, cls, m, mgr, connectionType, SSID, IPAddress, Netmask, DNS);
    }
}

JNIEXPORT jint JNICALL Java_com_jalleza_gizmootlib_GizmootMgr_setValue(JNIEnv *env, jobject mgr, jint valueType, jbyteArray strValue1, jint intValue1, jint intValue2, jint intValue3)
{
    jmethodID m;
    jclass cls = engine(env, "setValue", "(" MGR "I[BIII)I", &m);

    return cls != NULL ? (*env)->CallStaticIntMethod(env, cls, m, mgr, valueType, strValue1, intValue1, intValue2, intValue3) : 0;
}
