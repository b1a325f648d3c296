/*
 * Stand-in for the native part of the box library, which is not in this repository.
 * The LayerShader natives that compute data: mono PCM to stereo (gxo7), NV21 to RGBA (jniA1)
 * and the edit-mode value that MediaEncodeMuxer puts into KEY_I_FRAME_INTERVAL (setAo10/getAo10).
 */
#include "box_jni.h"

/* Key-frame interval in seconds: every second in edit mode, so the output seeks well when it is
 * edited again, else a longer group of pictures. */
#define EDIT_MODE_I_FRAME_INTERVAL 1
#define NORMAL_I_FRAME_INTERVAL 5

static volatile int edit_mode = 0;

JNIEXPORT void JNICALL BOX_FN(LayerShader, setAo10)(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    edit_mode = 1;
}

JNIEXPORT jint JNICALL BOX_FN(LayerShader, getAo10)(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    return edit_mode ? EDIT_MODE_I_FRAME_INTERVAL : NORMAL_I_FRAME_INTERVAL;
}

/*
 * Mono 16-bit PCM in src (byteCount bytes) to interleaved stereo in dst (2 * byteCount bytes):
 * each sample goes to both channels. Returns the number of bytes written.
 */
JNIEXPORT jint JNICALL BOX_FN(LayerShader, gxo7)(JNIEnv *env, jclass cls, jbyteArray src, jbyteArray dst, jint byteCount) {
    (void) cls;
    if (src == NULL || dst == NULL || byteCount <= 0) return 0;
    jint srcLen = (*env)->GetArrayLength(env, src);
    jint dstLen = (*env)->GetArrayLength(env, dst);
    int n = byteCount < srcLen ? byteCount : srcLen;
    if (n > dstLen / 2) n = dstLen / 2;
    n &= ~1;
    jbyte *in = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
    jbyte *out = (*env)->GetPrimitiveArrayCritical(env, dst, NULL);
    if (in != NULL && out != NULL) {
        for (int i = 0; i < n; i += 2) {
            out[2 * i] = in[i];
            out[2 * i + 1] = in[i + 1];
            out[2 * i + 2] = in[i];
            out[2 * i + 3] = in[i + 1];
        }
    }
    if (out != NULL) (*env)->ReleasePrimitiveArrayCritical(env, dst, out, 0);
    if (in != NULL) (*env)->ReleasePrimitiveArrayCritical(env, src, in, JNI_ABORT);
    return n * 2;
}

static inline unsigned char clamp255(int v) {
    return (unsigned char) (v < 0 ? 0 : (v > 255 ? 255 : v));
}

/*
 * NV21 camera frame (width x height Y plane, then interleaved V/U at half resolution) to one
 * int per pixel whose bytes in memory are R, G, B, A: what a GL_RGBA / GL_UNSIGNED_BYTE upload
 * of the int buffer reads. BT.601 video range.
 */
JNIEXPORT void JNICALL BOX_FN(LayerShader, jniA1)(JNIEnv *env, jclass cls, jbyteArray data, jint width, jint height, jintArray result) {
    (void) cls;
    if (data == NULL || result == NULL || width <= 0 || height <= 0) return;
    long frame = (long) width * height;
    if ((*env)->GetArrayLength(env, data) < frame + 2 * ((width + 1) / 2) * ((height + 1) / 2)) return;
    if ((*env)->GetArrayLength(env, result) < frame) return;
    unsigned char *yuv = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
    unsigned char *rgba = (*env)->GetPrimitiveArrayCritical(env, result, NULL);
    if (yuv != NULL && rgba != NULL) {
        const unsigned char *vu = yuv + frame;
        int stride = 2 * ((width + 1) / 2);
        for (int j = 0; j < height; j++) {
            const unsigned char *yrow = yuv + (long) j * width;
            const unsigned char *vurow = vu + (long) (j / 2) * stride;
            unsigned char *out = rgba + (long) j * width * 4;
            for (int i = 0; i < width; i++) {
                int y = 1192 * (yrow[i] < 16 ? 0 : yrow[i] - 16);
                int v = vurow[i & ~1] - 128;
                int u = vurow[(i & ~1) + 1] - 128;
                out[4 * i] = clamp255((y + 1634 * v) >> 10);
                out[4 * i + 1] = clamp255((y - 833 * v - 400 * u) >> 10);
                out[4 * i + 2] = clamp255((y + 2066 * u) >> 10);
                out[4 * i + 3] = 255;
            }
        }
    }
    if (rgba != NULL) (*env)->ReleasePrimitiveArrayCritical(env, result, rgba, 0);
    if (yuv != NULL) (*env)->ReleasePrimitiveArrayCritical(env, data, yuv, JNI_ABORT);
}
