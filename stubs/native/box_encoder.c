/*
 * Stand-in for the native part of the box library, which is not in this repository.
 * BoxEncoder: encodes the 16-bit interleaved PCM pushed into it to AAC with libavcodec and writes
 * it with libavformat into the file given at init (.m4a, or the container its name asks for).
 * The sample rate and channel count are those given at init; times follow the samples pushed.
 */
#include "box_jni.h"
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>

typedef struct {
    AVFormatContext *fmt;
    AVCodecContext *enc;
    AVStream *st;
    AVFrame *frame;
    AVPacket *pkt;
    int ch;
    int frame_size;
    int16_t *pending;    /* samples not yet encoded, interleaved, frame_size * ch */
    int pending_len;     /* in sample frames */
    int64_t next_pts;
    int header_written;
} Encoder;

static void encoder_free(Encoder *e) {
    if (e == NULL) return;
    if (e->fmt != NULL) {
        if (e->fmt->pb != NULL) avio_closep(&e->fmt->pb);
        avformat_free_context(e->fmt);
    }
    avcodec_free_context(&e->enc);
    av_frame_free(&e->frame);
    av_packet_free(&e->pkt);
    free(e->pending);
    free(e);
}

/* Sends one frame (NULL to drain) and writes the packets that come out. */
static int encode(Encoder *e, AVFrame *f) {
    int ret = avcodec_send_frame(e->enc, f);
    if (ret < 0) return ret;
    for (;;) {
        ret = avcodec_receive_packet(e->enc, e->pkt);
        if (ret == AVERROR(EAGAIN) || ret == AVERROR_EOF) return 0;
        if (ret < 0) return ret;
        av_packet_rescale_ts(e->pkt, e->enc->time_base, e->st->time_base);
        e->pkt->stream_index = e->st->index;
        ret = av_interleaved_write_frame(e->fmt, e->pkt);
        if (ret < 0) return ret;
    }
}

/* Encodes the pending samples as one frame of nb samples (the rest of the frame is silence). */
static int encode_pending(Encoder *e, int nb) {
    if (av_frame_make_writable(e->frame) < 0) return -1;
    e->frame->nb_samples = nb;
    for (int c = 0; c < e->ch; c++) {
        float *dst = (float *) e->frame->extended_data[c];
        for (int i = 0; i < nb; i++)
            dst[i] = i < e->pending_len ? e->pending[i * e->ch + c] / 32768.0f : 0.0f;
    }
    e->frame->pts = e->next_pts;
    e->next_pts += nb;
    e->pending_len = 0;
    return encode(e, e->frame);
}

JNIEXPORT jlong JNICALL BOX_FN(BoxEncoder, encoderInit)(JNIEnv *env, jobject thiz, jstring dstPath,
        jint picWidth, jint picHeight, jint duration, jint contentType, jint numChannels, jint sampleRate, jint audioBitrate) {
    (void) thiz; (void) picWidth; (void) picHeight; (void) duration; (void) contentType;
    if (dstPath == NULL || numChannels < 1 || sampleRate <= 0) return 0;
    const char *path = (*env)->GetStringUTFChars(env, dstPath, NULL);
    if (path == NULL) return 0;
    Encoder *e = calloc(1, sizeof(Encoder));
    const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_AAC);
    if (e == NULL || codec == NULL) goto fail;
    if (avformat_alloc_output_context2(&e->fmt, NULL, NULL, path) < 0
            && avformat_alloc_output_context2(&e->fmt, NULL, "mp4", path) < 0) goto fail;
    e->st = avformat_new_stream(e->fmt, NULL);
    e->enc = avcodec_alloc_context3(codec);
    if (e->st == NULL || e->enc == NULL) goto fail;
    e->ch = numChannels;
    e->enc->sample_fmt = AV_SAMPLE_FMT_FLTP;
    e->enc->sample_rate = sampleRate;
    av_channel_layout_default(&e->enc->ch_layout, numChannels);
    e->enc->bit_rate = audioBitrate > 0 ? audioBitrate : 64000;
    e->enc->time_base = (AVRational) {1, sampleRate};
    if (e->fmt->oformat->flags & AVFMT_GLOBALHEADER) e->enc->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    if (avcodec_open2(e->enc, codec, NULL) < 0) goto fail;
    if (avcodec_parameters_from_context(e->st->codecpar, e->enc) < 0) goto fail;
    e->st->time_base = e->enc->time_base;
    e->frame_size = e->enc->frame_size > 0 ? e->enc->frame_size : 1024;
    e->frame = av_frame_alloc();
    e->pkt = av_packet_alloc();
    e->pending = malloc(sizeof(int16_t) * e->frame_size * e->ch);
    if (e->frame == NULL || e->pkt == NULL || e->pending == NULL) goto fail;
    e->frame->format = e->enc->sample_fmt;
    e->frame->sample_rate = sampleRate;
    e->frame->nb_samples = e->frame_size;
    if (av_channel_layout_copy(&e->frame->ch_layout, &e->enc->ch_layout) < 0) goto fail;
    if (av_frame_get_buffer(e->frame, 0) < 0) goto fail;
    if (!(e->fmt->oformat->flags & AVFMT_NOFILE) && avio_open(&e->fmt->pb, path, AVIO_FLAG_WRITE) < 0) goto fail;
    if (avformat_write_header(e->fmt, NULL) < 0) goto fail;
    e->header_written = 1;
    (*env)->ReleaseStringUTFChars(env, dstPath, path);
    return (jlong) (intptr_t) e;
fail:
    (*env)->ReleaseStringUTFChars(env, dstPath, path);
    encoder_free(e);
    return 0;
}

/* Pushes a block of 16-bit interleaved PCM; pts is not used, times follow the samples. */
JNIEXPORT jint JNICALL BOX_FN(BoxEncoder, encoderWriteAudioFrame)(JNIEnv *env, jobject thiz, jlong handle, jbyteArray buffer, jlong pts) {
    (void) thiz; (void) pts;
    Encoder *e = (Encoder *) (intptr_t) handle;
    if (e == NULL || buffer == NULL) return -1;
    jint len = (*env)->GetArrayLength(env, buffer);
    jbyte *data = (*env)->GetByteArrayElements(env, buffer, NULL);
    if (data == NULL) return -1;
    int frames = len / (2 * e->ch);
    int ret = 0;
    for (int i = 0; i < frames && ret >= 0; ) {
        int take = e->frame_size - e->pending_len;
        if (take > frames - i) take = frames - i;
        memcpy(e->pending + (long) e->pending_len * e->ch, data + (long) i * 2 * e->ch, (size_t) take * 2 * e->ch);
        e->pending_len += take;
        i += take;
        if (e->pending_len == e->frame_size) ret = encode_pending(e, e->frame_size);
    }
    (*env)->ReleaseByteArrayElements(env, buffer, data, JNI_ABORT);
    return ret < 0 ? -1 : 0;
}

/* Encodes what is left, finishes the file and frees the encoder. */
JNIEXPORT jlong JNICALL BOX_FN(BoxEncoder, encoderRelease)(JNIEnv *env, jobject thiz, jlong handle) {
    (void) env; (void) thiz;
    Encoder *e = (Encoder *) (intptr_t) handle;
    if (e == NULL) return 0;
    if (e->pending_len > 0) {
        int small_last = (e->enc->codec->capabilities & AV_CODEC_CAP_SMALL_LAST_FRAME) != 0;
        encode_pending(e, small_last ? e->pending_len : e->frame_size);
    }
    encode(e, NULL);
    if (e->header_written) av_write_trailer(e->fmt);
    encoder_free(e);
    return 0;
}
