/*
 * Stand-in for the app's native library. decrept returns the data bytes as they are: it decodes
 * nothing.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jstring JNICALL
Java_com_dallania_sdkbridge_util_CreptUtil_decrept(JNIEnv *env, jobject self, jbyteArray data,
                                                   jint dataLength, jbyteArray password,
                                                   jint passwordLength) {
    char *text = calloc((size_t) dataLength + 1, 1);
    (*env)->GetByteArrayRegion(env, data, 0, dataLength, (jbyte *) text);
    jstring result = (*env)->NewStringUTF(env, text);
    free(text);
    return result;
}
