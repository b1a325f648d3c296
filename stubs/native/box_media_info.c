/*
 * Stand-in for the native part of the box library, which is not in this repository.
 * BoxMediaInfo.nativePrepare: probes a file with libavformat and writes its fields; box_rotation
 * gives the other files a stream's turn.
 */
#include "box_jni.h"
#include <math.h>
#include <libavformat/avformat.h>
#include <libavutil/display.h>

static void set_int(JNIEnv *env, jobject obj, jclass cls, const char *name, int v) {
    jfieldID id = (*env)->GetFieldID(env, cls, name, "I");
    if (id) (*env)->SetIntField(env, obj, id, v);
}

static void set_float(JNIEnv *env, jobject obj, jclass cls, const char *name, float v) {
    jfieldID id = (*env)->GetFieldID(env, cls, name, "F");
    if (id) (*env)->SetFloatField(env, obj, id, v);
}

int box_rotation(const AVStream *st) {
    const uint8_t *matrix = av_stream_get_side_data(st, AV_PKT_DATA_DISPLAYMATRIX, NULL);
    if (!matrix) return 0;
    /* the matrix holds the counter-clockwise angle; the fields use clockwise degrees */
    int deg = (int) lround(-av_display_rotation_get((const int32_t *) matrix));
    return ((deg % 360) + 360) % 360;
}

/* first stream of the type, cover pictures left out */
static AVStream *find_stream(AVFormatContext *fmt, enum AVMediaType type) {
    for (unsigned i = 0; i < fmt->nb_streams; i++) {
        AVStream *st = fmt->streams[i];
        if (st->codecpar->codec_type == type && !(st->disposition & AV_DISPOSITION_ATTACHED_PIC))
            return st;
    }
    return NULL;
}

/* stream duration in seconds, the file's when the stream has none */
static float duration_s(AVFormatContext *fmt, AVStream *st) {
    if (st->duration != AV_NOPTS_VALUE && st->duration > 0)
        return (float) (st->duration * av_q2d(st->time_base));
    if (fmt->duration != AV_NOPTS_VALUE && fmt->duration > 0)
        return (float) fmt->duration / AV_TIME_BASE;
    return 0;
}

JNIEXPORT jint JNICALL BOX_FN(BoxMediaInfo, nativePrepare)(JNIEnv *env, jobject thiz, jstring jpath) {
    if (jpath == NULL) return -1;
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    AVFormatContext *fmt = NULL;
    int ret = avformat_open_input(&fmt, path, NULL, NULL);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (ret < 0) return ret;
    ret = avformat_find_stream_info(fmt, NULL);
    if (ret < 0) {
        avformat_close_input(&fmt);
        return ret;
    }
    jclass cls = (*env)->GetObjectClass(env, thiz);

    AVStream *v = find_stream(fmt, AVMEDIA_TYPE_VIDEO);
    if (v) {
        int w = v->codecpar->width, h = v->codecpar->height;
        float angle = (float) box_rotation(v);
        AVRational fr = v->avg_frame_rate.num > 0 && v->avg_frame_rate.den > 0 ? v->avg_frame_rate : v->r_frame_rate;
        int64_t br = v->codecpar->bit_rate > 0 ? v->codecpar->bit_rate : fmt->bit_rate;
        set_int(env, thiz, cls, "vCodecWidth", w);
        set_int(env, thiz, cls, "vCodecHeight", h);
        set_int(env, thiz, cls, "vWidth", angle == 90 || angle == 270 ? h : w);
        set_int(env, thiz, cls, "vHeight", angle == 90 || angle == 270 ? w : h);
        set_float(env, thiz, cls, "vRotateAngle", angle);
        set_float(env, thiz, cls, "vDuration", duration_s(fmt, v));
        set_float(env, thiz, cls, "vFrameRate", fr.den > 0 ? (float) av_q2d(fr) : 0);
        set_int(env, thiz, cls, "vBitRate", br > 0 ? (int) br : 0);
    }

    AVStream *a = find_stream(fmt, AVMEDIA_TYPE_AUDIO);
    if (a) {
        set_int(env, thiz, cls, "aSampleRate", a->codecpar->sample_rate);
        set_int(env, thiz, cls, "aChannels", a->codecpar->ch_layout.nb_channels);
        set_int(env, thiz, cls, "aBitRate", (int) a->codecpar->bit_rate);
        set_float(env, thiz, cls, "aDuration", duration_s(fmt, a));
        jfieldID id = (*env)->GetFieldID(env, cls, "aCodecName", "Ljava/lang/String;");
        if (id) (*env)->SetObjectField(env, thiz, id, (*env)->NewStringUTF(env, avcodec_get_name(a->codecpar->codec_id)));
    }
    avformat_close_input(&fmt);
    return 0;
}
