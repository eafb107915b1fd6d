/*
 * Stand-in for the maker's native library ObmedorUtility behind com.obmedor.Utility.JNILIB.
 * getURI gives the report address from the setting REPORT_URI (an environment variable naming
 * this machine); getData builds the report payload from its own arguments. encString and
 * decString are not written: nothing calls them.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

JNIEXPORT jstring JNICALL Java_com_obmedor_Utility_JNILIB_getURI(JNIEnv *env, jclass cls)
{
    const char *uri = getenv("REPORT_URI");
    return uri == NULL ? NULL : (*env)->NewStringUTF(env, uri);
}

JNIEXPORT jstring JNICALL Java_com_obmedor_Utility_JNILIB_getData(JNIEnv *env, jclass cls,
        jobject context, jstring oemid, jstring softid, jint versionCode, jint action)
{
    const char *oem = (*env)->GetStringUTFChars(env, oemid, NULL);
    const char *soft = (*env)->GetStringUTFChars(env, softid, NULL);
    char data[512];
    snprintf(data, sizeof data, "oemid=%s;softid=%s;version=%d;action=%d", oem, soft,
            (int) versionCode, (int) action);
    (*env)->ReleaseStringUTFChars(env, oemid, oem);
    (*env)->ReleaseStringUTFChars(env, softid, soft);
    return (*env)->NewStringUTF(env, data);
}
