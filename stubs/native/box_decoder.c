/*
 * Stand-in for the native part of the box library, which is not in this repository.
 * BoxDecoder: decodes the video frames of a video or GIF file with libavformat and libavcodec,
 * in order or from a time, into the caller's int[] as one int per pixel whose bytes in memory
 * are R, G, B, A (what a GL_RGBA upload and Bitmap.copyPixelsFromBuffer read), colour
 * premultiplied by alpha, turned as the file's rotation says (the display size, as BoxMediaInfo
 * gives it). decoderGetFrame takes the alpha from a second (mask) file's frame, scaled to the
 * colour frame. Times are in microseconds from the start of the stream.
 */
#include "box_jni.h"
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>
#include <libavutil/imgutils.h>

/* A later time within this distance is reached by decoding on rather than seeking. */
#define SEEK_BY_DECODING_US 2000000

typedef struct {
    char *path;
    AVFormatContext *fmt;
    AVCodecContext *dec;
    AVPacket *pkt;
    AVFrame *frame;
    struct SwsContext *sws;
    int vidx;
    int w, h;            /* output size: the stream's display size when opened */
    int rot;             /* clockwise turn of the frames: 0, 90, 180 or 270 */
    int drained;         /* end of file sent to the decoder */
    int eof;             /* no frame left */
    int have_frame;      /* rgba holds a frame */
    int64_t last_pts;    /* of the frame in rgba */
    int64_t count;       /* frames decoded since the start */
    uint8_t *rgba;       /* w * h * 4 */
    uint8_t *coded;      /* the frame as swscale writes it, before it is turned: rows of whole 16-pixel blocks */
} Decoder;

static void close_input(Decoder *d) {
    avcodec_free_context(&d->dec);
    avformat_close_input(&d->fmt);
}

static int open_input(Decoder *d) {
    const AVCodec *codec = NULL;
    if (avformat_open_input(&d->fmt, d->path, NULL, NULL) < 0) return -1;
    if (avformat_find_stream_info(d->fmt, NULL) < 0) goto fail;
    d->vidx = av_find_best_stream(d->fmt, AVMEDIA_TYPE_VIDEO, -1, -1, &codec, 0);
    if (d->vidx < 0 || codec == NULL) goto fail;
    d->dec = avcodec_alloc_context3(codec);
    if (d->dec == NULL) goto fail;
    if (avcodec_parameters_to_context(d->dec, d->fmt->streams[d->vidx]->codecpar) < 0) goto fail;
    if (avcodec_open2(d->dec, codec, NULL) < 0) goto fail;
    d->drained = 0;
    d->eof = 0;
    d->count = 0;
    return 0;
fail:
    close_input(d);
    return -1;
}

static void decoder_free(Decoder *d) {
    if (d == NULL) return;
    close_input(d);
    av_packet_free(&d->pkt);
    av_frame_free(&d->frame);
    sws_freeContext(d->sws);
    av_free(d->rgba);
    av_free(d->coded);
    free(d->path);
    free(d);
}

/* Next decoded frame into d->frame: 0, or a negative value at the end. */
static int decode_next(Decoder *d) {
    for (;;) {
        int ret = avcodec_receive_frame(d->dec, d->frame);
        if (ret == 0) { d->count++; return 0; }
        if (ret != AVERROR(EAGAIN) || d->drained) return -1;
        ret = av_read_frame(d->fmt, d->pkt);
        if (ret < 0) {
            avcodec_send_packet(d->dec, NULL);
            d->drained = 1;
            continue;
        }
        if (d->pkt->stream_index == d->vidx) avcodec_send_packet(d->dec, d->pkt);
        av_packet_unref(d->pkt);
    }
}

static int64_t frame_pts(Decoder *d) {
    AVStream *st = d->fmt->streams[d->vidx];
    int64_t ts = d->frame->best_effort_timestamp;
    if (ts == AV_NOPTS_VALUE) ts = d->frame->pts;
    if (ts == AV_NOPTS_VALUE) {
        AVRational fr = av_guess_frame_rate(d->fmt, st, d->frame);
        if (fr.num <= 0 || fr.den <= 0) fr = (AVRational) {25, 1};
        return av_rescale_q(d->count - 1, av_inv_q(fr), AV_TIME_BASE_Q);
    }
    if (st->start_time != AV_NOPTS_VALUE) ts -= st->start_time;
    ts = av_rescale_q(ts, st->time_base, AV_TIME_BASE_Q);
    return ts < 0 ? 0 : ts;
}

/* Converts d->frame into d->rgba (RGBA, straight alpha), turned by d->rot. swscale's SIMD code
 * writes whole blocks of pixels, so it writes into coded, whose rows are that long. */
static int convert(Decoder *d) {
    AVFrame *f = d->frame;
    int cw = d->rot % 180 ? d->h : d->w, ch = d->rot % 180 ? d->w : d->h;
    d->sws = sws_getCachedContext(d->sws, f->width, f->height, f->format, cw, ch,
            AV_PIX_FMT_RGBA, SWS_BILINEAR, NULL, NULL, NULL);
    if (d->sws == NULL) return -1;
    int cs = FFALIGN(cw, 16);
    uint8_t *dst[4] = {d->coded, NULL, NULL, NULL};
    int stride[4] = {cs * 4, 0, 0, 0};
    sws_scale(d->sws, (const uint8_t *const *) f->data, f->linesize, 0, f->height, dst, stride);
    const uint32_t *src = (const uint32_t *) d->coded;
    uint32_t *out = (uint32_t *) d->rgba;
    for (int y = 0; y < d->h; y++) {
        for (int x = 0; x < d->w; x++) {
            int sx = !d->rot ? x : d->rot == 90 ? y : d->rot == 180 ? cw - 1 - x : cw - 1 - y;
            int sy = !d->rot ? y : d->rot == 90 ? ch - 1 - x : d->rot == 180 ? ch - 1 - y : x;
            out[y * d->w + x] = src[sy * cs + sx];
        }
    }
    return 0;
}

/* Decodes the next frame into rgba. At the end of the file rgba keeps the last frame. */
static int step_next(Decoder *d) {
    if (d->eof) return -1;
    if (decode_next(d) < 0) { d->eof = 1; return -1; }
    d->last_pts = frame_pts(d);
    int ret = convert(d);
    av_frame_unref(d->frame);
    if (ret == 0) d->have_frame = 1;
    return ret;
}

static int rewind_input(Decoder *d) {
    close_input(d);
    return open_input(d);
}

/* Decodes the first frame at or after time t (µs). */
static int step_seek(Decoder *d, int64_t t) {
    if (t <= 0 || d->fmt == NULL) {
        if (rewind_input(d) < 0) { d->eof = 1; return -1; }
    } else if (!d->have_frame || d->eof || t <= d->last_pts || t - d->last_pts > SEEK_BY_DECODING_US) {
        AVStream *st = d->fmt->streams[d->vidx];
        int64_t target = av_rescale_q(t, AV_TIME_BASE_Q, st->time_base);
        if (st->start_time != AV_NOPTS_VALUE) target += st->start_time;
        if (strcmp(d->fmt->iformat->name, "gif") == 0
                || av_seek_frame(d->fmt, d->vidx, target, AVSEEK_FLAG_BACKWARD) < 0) {
            if (rewind_input(d) < 0) { d->eof = 1; return -1; }
        } else {
            avcodec_flush_buffers(d->dec);
            d->drained = 0;
            d->eof = 0;
        }
    }
    for (;;) {
        if (decode_next(d) < 0) { d->eof = 1; return -1; }
        int64_t pts = frame_pts(d);
        if (pts >= t) {
            d->last_pts = pts;
            int ret = convert(d);
            av_frame_unref(d->frame);
            if (ret == 0) d->have_frame = 1;
            return ret;
        }
        av_frame_unref(d->frame);
    }
}

/* time -1: the next frame, starting again from the first after the end; else the frame at time.
 * Sets *rewound when the file started again. */
static int step(Decoder *d, int64_t time, int *rewound) {
    *rewound = 0;
    if (time < 0 && !d->eof) return step_next(d);
    if (time < 0 || time == 0) *rewound = 1;
    return step_seek(d, time < 0 ? 0 : time);
}

/* Copies rgba into the caller's array, premultiplying by alpha (from mask when given, its
 * nearest pixel when its size differs). */
static void deliver(JNIEnv *env, Decoder *d, const Decoder *mask, jintArray out) {
    if (out == NULL) return;
    jint n = (*env)->GetArrayLength(env, out);
    long total = (long) d->w * d->h;
    if (n > total) n = (jint) total;
    uint8_t *p = d->rgba;
    const uint8_t *m = mask != NULL && mask->have_frame ? mask->rgba : NULL;
    for (long i = 0; i < n; i++, p += 4) {
        unsigned a = p[3];
        if (m != NULL) {
            const uint8_t *q = m + ((i / d->w * mask->h / d->h) * mask->w + i % d->w * mask->w / d->w) * 4;
            a = (77 * q[0] + 150 * q[1] + 29 * q[2] + 128) >> 8;
            p[3] = (uint8_t) a;
        }
        if (a != 255) {
            p[0] = (uint8_t) ((p[0] * a + 127) / 255);
            p[1] = (uint8_t) ((p[1] * a + 127) / 255);
            p[2] = (uint8_t) ((p[2] * a + 127) / 255);
        }
    }
    (*env)->SetIntArrayRegion(env, out, 0, n, (const jint *) d->rgba);
}

JNIEXPORT jlong JNICALL BOX_FN(BoxDecoder, decoderInit)(JNIEnv *env, jclass cls, jstring path) {
    (void) cls;
    if (path == NULL) return 0;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL) return 0;
    Decoder *d = calloc(1, sizeof(Decoder));
    if (d != NULL) d->path = strdup(p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (d == NULL || d->path == NULL || open_input(d) < 0) { decoder_free(d); return 0; }
    int deg = box_rotation(d->fmt->streams[d->vidx]);
    d->rot = deg == 90 || deg == 180 || deg == 270 ? deg : 0;
    d->w = d->rot % 180 ? d->dec->height : d->dec->width;
    d->h = d->rot % 180 ? d->dec->width : d->dec->height;
    d->pkt = av_packet_alloc();
    d->frame = av_frame_alloc();
    d->rgba = d->w > 0 && d->h > 0 ? av_mallocz((size_t) d->w * d->h * 4) : NULL;
    d->coded = d->rgba ? av_mallocz((size_t) FFALIGN(d->dec->width, 16) * d->dec->height * 4) : NULL;
    if (d->pkt == NULL || d->frame == NULL || d->rgba == NULL || d->coded == NULL) { decoder_free(d); return 0; }
    return (jlong) (intptr_t) d;
}

/*
 * One frame of the main file into outParams, with the alpha taken from the mask handle's frame
 * (0: opaque). time -1 is the next frame, else the frame at that time (µs). Returns the frame's
 * time in µs; at the end, the last frame's time, and decoderIsEnd(main) turns true.
 */
JNIEXPORT jlong JNICALL BOX_FN(BoxDecoder, decoderGetFrame)(JNIEnv *env, jclass cls, jlong main, jlong mask,
        jlong time, jintArray out, jboolean isGetRGB) {
    (void) cls; (void) isGetRGB;
    Decoder *d = (Decoder *) (intptr_t) main;
    Decoder *m = (Decoder *) (intptr_t) mask;
    if (d == NULL) return -1;
    int rewound;
    if (step(d, time, &rewound) < 0) return d->have_frame ? d->last_pts : -1;
    if (m != NULL) {
        int unused;
        /* the mask follows the main file; past its own end it keeps its last frame */
        if (rewound || time >= 0) step(m, rewound ? 0 : time, &unused);
        else step_next(m);
    }
    deliver(env, d, m, out);
    return d->last_pts;
}

/* decoderGetFrame without a mask. */
JNIEXPORT jlong JNICALL BOX_FN(BoxDecoder, decoderFrame)(JNIEnv *env, jclass cls, jlong handle, jlong time, jintArray out) {
    return BOX_FN(BoxDecoder, decoderGetFrame)(env, cls, handle, 0, time, out, JNI_FALSE);
}

JNIEXPORT jboolean JNICALL BOX_FN(BoxDecoder, decoderIsEnd)(JNIEnv *env, jclass cls, jlong handle) {
    (void) env; (void) cls;
    Decoder *d = (Decoder *) (intptr_t) handle;
    return d == NULL || d->eof ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL BOX_FN(BoxDecoder, decoderRelease)(JNIEnv *env, jclass cls, jlong handle) {
    (void) env; (void) cls;
    decoder_free((Decoder *) (intptr_t) handle);
    return 0;
}
