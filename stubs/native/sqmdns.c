/*
 * Stand-in for the mDNS responder library that the Responder service loads as libsqmdns. It sends
 * nothing on the network: start makes a handle, reports it to the Wrapper and asks the Responder
 * for its notification channel; stop frees the handle.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

// Constants.SERVICE_CODE
#define SERVICE_CODE 101

typedef struct {
    char *notificationChannel;
} Responder;

JNIEXPORT void JNICALL Java_com_ixverix_mdns_Wrapper_start(JNIEnv *env, jobject thiz, jobject context) {
    jclass class = (*env)->GetObjectClass(env, thiz);
    Responder *handle = calloc(1, sizeof(Responder));
    jmethodID setNativePointer = (*env)->GetMethodID(env, class, "setNativePointer", "(J)V");
    (*env)->CallVoidMethod(env, thiz, setNativePointer, (jlong)(intptr_t)handle);

    jfieldID responderField = (*env)->GetFieldID(env, class, "responder", "Lcom/ixverix/mdns/Responder;");
    jobject responder = (*env)->GetObjectField(env, thiz, responderField);
    jmethodID getNotificationChannel = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, responder),
            "getNotificationChannel", "(Landroid/content/Context;I)Ljava/lang/String;");
    jstring channel = (jstring)(*env)->CallObjectMethod(env, responder, getNotificationChannel, context, SERVICE_CODE);
    if (channel != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, channel, NULL);
        handle->notificationChannel = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, channel, chars);
    }
}

JNIEXPORT void JNICALL Java_com_ixverix_mdns_Wrapper_stop(JNIEnv *env, jobject thiz) {
    jclass class = (*env)->GetObjectClass(env, thiz);
    jmethodID getNativePointer = (*env)->GetMethodID(env, class, "getNativePointer", "()J");
    Responder *handle = (Responder *)(intptr_t)(*env)->CallLongMethod(env, thiz, getNativePointer);
    if (handle != NULL) {
        free(handle->notificationChannel);
        free(handle);
    }
}
