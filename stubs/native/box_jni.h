/*
 * Stand-in for the native part of the box library, which is not in this repository.
 * Shared declarations of the stand-in's C files.
 */
#ifndef BOX_JNI_H
#define BOX_JNI_H
#include <jni.h>
#define BOX_FN(cls, name) Java_com_lansosdk_box_##cls##_##name

struct AVStream;
/* Clockwise turn of a stream's frames in degrees, 0 to 359, from its display matrix (box_media_info.c). */
int box_rotation(const struct AVStream *st);
#endif
