/* Stand-in for the native library pgpWrap, which can't be had here. It is the JNI layer of
 * AppSplashActivity's native methods: each call is handed, with the activity, to the Java class
 * pgpstub.PgpLibrary in stubs/java, which does the OpenPGP work with Bouncy Castle. */
#include <jni.h>

#define LIB "pgpstub/PgpLibrary"
#define CTX "Landroid/content/Context;"
#define STR "Ljava/lang/String;"
#define INT "Ljava/lang/Integer;"
#define FN(name) Java_com_lanretro_pgpviewersymantec_AppSplashActivity_##name

static jmethodID find(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
	*cls = (*env)->FindClass(env, LIB);
	return *cls ? (*env)->GetStaticMethodID(env, *cls, name, sig) : NULL;
}

/* the methods that take only the activity and answer true or false */
static jboolean ask(JNIEnv *env, jobject thiz, const char *name)
{
	jclass cls;
	jmethodID m = find(env, &cls, name, "(" CTX ")Z");
	return m ? (*env)->CallStaticBooleanMethod(env, cls, m, thiz) : JNI_FALSE;
}

JNIEXPORT jint JNICALL FN(initApp)(JNIEnv *env, jobject thiz)
{
	jclass cls;
	jmethodID m = find(env, &cls, "initApp", "(" CTX ")I");
	return m ? (*env)->CallStaticIntMethod(env, cls, m, thiz) : -1;
}

JNIEXPORT jstring JNICALL FN(decodeMessage)(JNIEnv *env, jobject thiz, jstring path)
{
	jclass cls;
	jmethodID m = find(env, &cls, "decodeMessage", "(" CTX STR ")" STR);
	return m ? (*env)->CallStaticObjectMethod(env, cls, m, thiz, path) : NULL;
}

JNIEXPORT jstring JNICALL FN(getAttachment)(JNIEnv *env, jobject thiz, jint index)
{
	jclass cls;
	jmethodID m = find(env, &cls, "getAttachment", "(" CTX "I)" STR);
	return m ? (*env)->CallStaticObjectMethod(env, cls, m, thiz, index) : NULL;
}

JNIEXPORT jboolean JNICALL FN(deleteKey)(JNIEnv *env, jobject thiz, jstring keyId)
{
	jclass cls;
	jmethodID m = find(env, &cls, "deleteKey", "(" CTX STR ")Z");
	return m ? (*env)->CallStaticBooleanMethod(env, cls, m, thiz, keyId) : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(importKeys)(JNIEnv *env, jobject thiz, jbyteArray data, jint length)
{
	jclass cls;
	jmethodID m = find(env, &cls, "importKeys", "(" CTX "[BI)Z");
	return m ? (*env)->CallStaticBooleanMethod(env, cls, m, thiz, data, length) : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(enrollUser)(JNIEnv *env, jobject thiz, jstring server, jstring user,
		jstring password, jobject viaProxy, jstring proxyHost, jstring proxyUser, jstring proxyPassword,
		jobject proxyPort)
{
	jclass cls;
	jmethodID m = find(env, &cls, "enrollUser", "(" CTX STR STR STR INT STR STR STR INT ")Z");
	return m ? (*env)->CallStaticBooleanMethod(env, cls, m, thiz, server, user, password, viaProxy,
			proxyHost, proxyUser, proxyPassword, proxyPort) : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(loadConfigFromFile)(JNIEnv *env, jobject thiz, jstring path)
{
	jclass cls;
	jmethodID m = find(env, &cls, "loadConfigFromFile", "(" CTX STR ")Z");
	return m ? (*env)->CallStaticBooleanMethod(env, cls, m, thiz, path) : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(clearPassphraseCache)(JNIEnv *env, jobject thiz)
{
	return ask(env, thiz, "clearPassphraseCache");
}

JNIEXPORT jboolean JNICALL FN(isEnrollmentRequired)(JNIEnv *env, jobject thiz)
{
	return ask(env, thiz, "isEnrollmentRequired");
}

JNIEXPORT jboolean JNICALL FN(isPrefsFileHashValid)(JNIEnv *env, jobject thiz)
{
	return ask(env, thiz, "isPrefsFileHashValid");
}

JNIEXPORT jboolean JNICALL FN(isPrefsHashPresentInSharedPrefs)(JNIEnv *env, jobject thiz)
{
	return ask(env, thiz, "isPrefsHashPresentInSharedPrefs");
}

JNIEXPORT jboolean JNICALL FN(savePrefsFileHash)(JNIEnv *env, jobject thiz)
{
	return ask(env, thiz, "savePrefsFileHash");
}
