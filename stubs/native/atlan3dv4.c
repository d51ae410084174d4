/*
 * Stand-in for the native map engine libatlan3dv4, which this project does not hold. It renders
 * and routes nothing: each call from Java is written, with its arguments, to android.util.Log
 * under the tag "atlan3dv4" (byte arrays in hex, "null" where none). It keeps the state that Java
 * reads back: the home button is hidden as last set, the GL surface is initialised between
 * createGLSF and destroyGLSF, and no program exit is ever requested. As the engine does,
 * nativeInit and nativeInitCarInfo call back MainActivity.setSurfaces with the window's size.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define TAG "atlan3dv4"

static volatile int home_btn_hidden = 0;
static volatile int gl_surface_init = 0;

static void log_call(JNIEnv *env, const char *fmt, ...)
{
	char buf[4096];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(buf, sizeof buf, fmt, ap);
	va_end(ap);

	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, TAG);
	jstring msg = (*env)->NewStringUTF(env, buf);
	(*env)->CallStaticIntMethod(env, log, info, tag, msg);
	(*env)->DeleteLocalRef(env, msg);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
}

/* A Java string as text, or "null". */
static const char *text(JNIEnv *env, jstring s, char *out, size_t cap)
{
	if (s == NULL) {
		snprintf(out, cap, "null");
		return out;
	}
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(out, cap, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return out;
}

/* Any object by its toString(), or "null". */
static const char *describe(JNIEnv *env, jobject obj, char *out, size_t cap)
{
	if (obj == NULL)
		return text(env, NULL, out, cap);
	jclass object = (*env)->FindClass(env, "java/lang/Object");
	jstring s = (*env)->CallObjectMethod(env, obj, (*env)->GetMethodID(env, object, "toString", "()Ljava/lang/String;"));
	text(env, s, out, cap);
	(*env)->DeleteLocalRef(env, s);
	(*env)->DeleteLocalRef(env, object);
	return out;
}

/* A byte array in hex, "..." where it does not fit, or "null". */
static const char *hex(JNIEnv *env, jbyteArray data, char *out, size_t cap)
{
	if (data == NULL)
		return text(env, NULL, out, cap);
	jsize len = (*env)->GetArrayLength(env, data);
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	size_t n = 0;
	out[0] = '\0';
	for (jsize i = 0; i < len; i++) {
		if (n + 6 > cap) {
			snprintf(out + n, cap - n, "...");
			break;
		}
		n += snprintf(out + n, cap - n, "%02x", (unsigned char) bytes[i]);
	}
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	return out;
}

static void set_surfaces(JNIEnv *env, jobject activity)
{
	jclass cls = (*env)->GetObjectClass(env, activity);
	jobject res = (*env)->CallObjectMethod(env, activity,
			(*env)->GetMethodID(env, cls, "getResources", "()Landroid/content/res/Resources;"));
	jobject metrics = (*env)->CallObjectMethod(env, res,
			(*env)->GetMethodID(env, (*env)->GetObjectClass(env, res), "getDisplayMetrics", "()Landroid/util/DisplayMetrics;"));
	jclass metrics_cls = (*env)->GetObjectClass(env, metrics);
	jint width = (*env)->GetIntField(env, metrics, (*env)->GetFieldID(env, metrics_cls, "widthPixels", "I"));
	jint height = (*env)->GetIntField(env, metrics, (*env)->GetFieldID(env, metrics_cls, "heightPixels", "I"));
	(*env)->CallVoidMethod(env, activity, (*env)->GetMethodID(env, cls, "setSurfaces", "(II)V"), width, height);
}

/* MainActivity */

JNIEXPORT jboolean JNICALL Java_com_ralvivia_displayaudio_navi_MainActivity_nativeIsProgramExit(JNIEnv *env, jobject thiz)
{
	log_call(env, "nativeIsProgramExit()");
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ralvivia_displayaudio_navi_MainActivity_nativeIsHomeBtnHide(JNIEnv *env, jobject thiz)
{
	log_call(env, "nativeIsHomeBtnHide()");
	return home_btn_hidden ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ralvivia_displayaudio_navi_MainActivity_nativeSetHomeBtnHide(JNIEnv *env, jobject thiz, jboolean hide)
{
	log_call(env, "nativeSetHomeBtnHide(%s)", hide ? "true" : "false");
	home_btn_hidden = hide;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ralvivia_displayaudio_navi_MainActivity_nativeSetExternalMSGHide(JNIEnv *env, jobject thiz, jboolean hide)
{
	log_call(env, "nativeSetExternalMSGHide(%s)", hide ? "true" : "false");
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_ralvivia_displayaudio_navi_MainActivity_nativeQueryHideMode(JNIEnv *env, jobject thiz)
{
	log_call(env, "nativeQueryHideMode()");
}

JNIEXPORT void JNICALL Java_com_ralvivia_displayaudio_navi_MainActivity_nativeReceiveMsgData(JNIEnv *env, jobject thiz, jint mid, jint param, jint size, jbyteArray data)
{
	char buf[2048];
	log_call(env, "nativeReceiveMsgData(%d, %d, %d, %s)", mid, param, size, hex(env, data, buf, sizeof buf));
}

JNIEXPORT void JNICALL Java_com_ralvivia_displayaudio_navi_MainActivity_nativeReceiveTPEGData(JNIEnv *env, jobject thiz, jint mid, jint param, jint size, jbyteArray data)
{
	char buf[2048];
	log_call(env, "nativeReceiveTPEGData(%d, %d, %d, %s)", mid, param, size, hex(env, data, buf, sizeof buf));
}

JNIEXPORT void JNICALL Java_com_ralvivia_displayaudio_navi_MainActivity_nativeAndroidCallBack_1touch(JNIEnv *env, jobject thiz, jint flags, jlong when, jfloat x, jfloat y)
{
	log_call(env, "nativeAndroidCallBack_touch(%d, %lld, %.1f, %.1f)", flags, (long long) when, x, y);
}

JNIEXPORT void JNICALL Java_com_ralvivia_displayaudio_navi_MainActivity_nativeSetSDRoot(JNIEnv *env, jobject thiz, jstring root)
{
	char buf[1024];
	log_call(env, "nativeSetSDRoot(%s)", text(env, root, buf, sizeof buf));
}

JNIEXPORT void JNICALL Java_com_ralvivia_displayaudio_navi_MainActivity_nativeInit(JNIEnv *env, jobject thiz)
{
	log_call(env, "nativeInit()");
	set_surfaces(env, thiz);
}

JNIEXPORT void JNICALL Java_com_ralvivia_displayaudio_navi_MainActivity_nativeInitCarInfo(JNIEnv *env, jobject thiz, jstring vin)
{
	char buf[256];
	log_call(env, "nativeInitCarInfo(%s)", text(env, vin, buf, sizeof buf));
	set_surfaces(env, thiz);
}

/* AtlanGLSurfaceView */

JNIEXPORT jint JNICALL Java_com_ralvivia_displayaudio_navi_AtlanGLSurfaceView_createGLSF(JNIEnv *env, jobject thiz, jobject surface)
{
	char buf[256];
	log_call(env, "createGLSF(%s)", describe(env, surface, buf, sizeof buf));
	gl_surface_init = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ralvivia_displayaudio_navi_AtlanGLSurfaceView_destroyGLSF(JNIEnv *env, jobject thiz)
{
	log_call(env, "destroyGLSF()");
	gl_surface_init = 0;
	return 0;
}

JNIEXPORT jboolean JNICALL Java_com_ralvivia_displayaudio_navi_AtlanGLSurfaceView_isGLSFInit(JNIEnv *env, jobject thiz)
{
	log_call(env, "isGLSFInit()");
	return gl_surface_init ? JNI_TRUE : JNI_FALSE;
}

/* AtlanUISurfaceView */

JNIEXPORT jint JNICALL Java_com_ralvivia_displayaudio_navi_AtlanUISurfaceView_createUISF(JNIEnv *env, jobject thiz, jobject surface)
{
	char buf[256];
	log_call(env, "createUISF(%s)", describe(env, surface, buf, sizeof buf));
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ralvivia_displayaudio_navi_AtlanUISurfaceView_changedUISF(JNIEnv *env, jobject thiz)
{
	log_call(env, "changedUISF()");
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ralvivia_displayaudio_navi_AtlanUISurfaceView_destroyUISF(JNIEnv *env, jobject thiz)
{
	log_call(env, "destroyUISF()");
	return 0;
}

/* AtlanSharedMemory, AtlanNetService, AtlanNMEAService */

JNIEXPORT void JNICALL Java_com_ralvivia_displayaudio_navi_AtlanSharedMemory_setDirectory(JNIEnv *env, jclass cls, jstring dir)
{
	char buf[1024];
	log_call(env, "setDirectory(%s)", text(env, dir, buf, sizeof buf));
}

JNIEXPORT void JNICALL Java_com_ralvivia_displayaudio_navi_AtlanNetService_setResult(JNIEnv *env, jclass cls, jbyteArray result, jint code, jint msg_id)
{
	char buf[2048];
	log_call(env, "setResult(%s, %d, %d)", hex(env, result, buf, sizeof buf), code, msg_id);
}

JNIEXPORT void JNICALL Java_com_ralvivia_displayaudio_navi_AtlanNMEAService_nativeSendNMEAData(JNIEnv *env, jobject thiz, jstring nmea)
{
	char buf[1024];
	log_call(env, "nativeSendNMEAData(%s)", text(env, nmea, buf, sizeof buf));
}
