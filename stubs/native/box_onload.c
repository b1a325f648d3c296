/*
 * Stand-in for the native part of the box library, which is not in this repository.
 * Library entry point.
 */
#include "box_jni.h"

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) vm;
    (void) reserved;
    return JNI_VERSION_1_6;
}
