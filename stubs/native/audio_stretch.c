/*
 * Stand-in for the native part of the box library, which is not in this repository.
 * The PCM time stretcher behind AudioStretcher (LayerShader.st1/st2/st3): changes the speed of
 * 16-bit interleaved PCM by a factor without changing its pitch (WSOLA: Hann-windowed frames,
 * each placed where it best continues the previous one). A factor of 2 gives half as many
 * samples. The stretcher keeps about one frame of input between calls.
 */
#include "box_jni.h"
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    int ch;          /* channels */
    int n;           /* frame length in sample frames (even) */
    int hs;          /* output hop, n / 2 */
    int tol;         /* search range around the ideal input position */
    float *win;      /* periodic Hann window of n */
    short *in;       /* buffered input, interleaved */
    int in_len, in_cap;
    double ana;      /* ideal input position of the next frame, relative to in[0] */
    int prev;        /* input position of the last frame used, -1 before the first */
    float *tail;     /* second half of the last windowed frame, hs frames */
    short *out;      /* output not yet handed back, interleaved */
    int out_len, out_cap;
} Stretcher;

static void stretcher_free_buffers(Stretcher *s) {
    free(s->win);
    free(s->in);
    free(s->tail);
    free(s->out);
    s->win = NULL; s->in = NULL; s->tail = NULL; s->out = NULL;
    s->in_len = s->in_cap = s->out_len = s->out_cap = 0;
}

static int stretcher_setup(Stretcher *s, int ch, int rate) {
    stretcher_free_buffers(s);
    s->ch = ch;
    s->n = (rate * 30 / 1000) & ~1;
    s->hs = s->n / 2;
    s->tol = rate * 8 / 1000;
    s->ana = 0;
    s->prev = -1;
    s->win = malloc(sizeof(float) * s->n);
    s->tail = calloc((size_t) s->hs * ch, sizeof(float));
    if (s->win == NULL || s->tail == NULL) return -1;
    for (int i = 0; i < s->n; i++) s->win[i] = 0.5f - 0.5f * cosf(2.0f * (float) M_PI * i / s->n);
    return 0;
}

static int grow(void **buf, int *cap, int need, size_t unit) {
    if (need <= *cap) return 0;
    int c = *cap ? *cap : 4096;
    while (c < need) c *= 2;
    void *p = realloc(*buf, (size_t) c * unit);
    if (p == NULL) return -1;
    *buf = p;
    *cap = c;
    return 0;
}

static inline short clip16(float v) {
    return (short) (v > 32767.0f ? 32767 : (v < -32768.0f ? -32768 : lrintf(v)));
}

/* Start in [lo, hi] whose first hs frames best match the natural continuation at ref. */
static int best_start(const Stretcher *s, int lo, int hi, int ref) {
    int best = lo;
    double best_score = -1e300;
    for (int p = lo; p <= hi; p += 2) {
        double xy = 0, yy = 1e-9;
        for (int k = 0; k < s->hs; k += 2) {
            const short *a = s->in + (long) (ref + k) * s->ch;
            const short *b = s->in + (long) (p + k) * s->ch;
            double x = 0, y = 0;
            for (int c = 0; c < s->ch; c++) { x += a[c]; y += b[c]; }
            xy += x * y;
            yy += y * y;
        }
        double score = xy / sqrt(yy);
        if (score > best_score) { best_score = score; best = p; }
    }
    return best;
}

/* Turns buffered input into output frames of hs samples while enough input is there. */
static int stretcher_run(Stretcher *s, double rate) {
    int ch = s->ch;
    for (;;) {
        int center = (int) s->ana;
        int lo = center - s->tol, hi = center + s->tol;
        if (lo < 0) lo = 0;
        int ref = s->prev < 0 ? 0 : s->prev + s->hs;
        int need = (hi > ref ? hi : ref) + s->n;
        if (s->in_len < need) break;
        int p = s->prev < 0 ? center : best_start(s, lo, hi, ref);
        if (grow((void **) &s->out, &s->out_cap, (s->out_len + s->hs) * ch, sizeof(short)) < 0) return -1;
        short *o = s->out + (long) s->out_len * ch;
        const short *src = s->in + (long) p * ch;
        for (int k = 0; k < s->hs; k++)
            for (int c = 0; c < ch; c++) {
                float v = src[k * ch + c];
                o[k * ch + c] = clip16(s->prev < 0 ? v : s->tail[k * ch + c] + v * s->win[k]);
            }
        for (int k = 0; k < s->hs; k++)
            for (int c = 0; c < ch; c++)
                s->tail[k * ch + c] = src[(s->hs + k) * ch + c] * s->win[s->hs + k];
        s->out_len += s->hs;
        s->prev = p;
        s->ana += s->hs * rate;
        /* drop input that no later frame can reach */
        int drop = (int) s->ana - s->tol;
        if (drop > s->prev) drop = s->prev;
        if (drop > 0) {
            memmove(s->in, s->in + (long) drop * ch, (size_t) (s->in_len - drop) * ch * sizeof(short));
            s->in_len -= drop;
            s->prev -= drop;
            s->ana -= drop;
        }
    }
    return 0;
}

JNIEXPORT jlong JNICALL BOX_FN(LayerShader, st1)(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    return (jlong) (intptr_t) calloc(1, sizeof(Stretcher));
}

/*
 * AudioStretcher.processSamples: stretches nbytes of buffer by rate (the speed; invRate is its
 * reciprocal), bytesPerSample and channels describe the PCM, sampleRate sizes the frames. The
 * result is written back into buffer, as much as fits; returns its length in bytes.
 */
JNIEXPORT jint JNICALL BOX_FN(LayerShader, st2)(JNIEnv *env, jclass cls, jlong handle, jbyteArray buffer,
        jfloat rate, jfloat invRate, jint nbytes, jint bytesPerSample, jint channels, jint sampleRate) {
    (void) cls; (void) invRate; (void) bytesPerSample;
    Stretcher *s = (Stretcher *) (intptr_t) handle;
    if (s == NULL || buffer == NULL) return 0;
    int ch = channels >= 1 && channels <= 8 ? channels : 2;
    int sr = sampleRate >= 8000 && sampleRate <= 192000 ? sampleRate : 44100;
    double r = isfinite(rate) && rate > 0 ? rate : 1.0;
    if (r < 0.1) r = 0.1;
    if (r > 10) r = 10;
    if (s->ch != ch && stretcher_setup(s, ch, sr) < 0) { stretcher_free_buffers(s); s->ch = 0; return 0; }

    jint cap = (*env)->GetArrayLength(env, buffer);
    if (nbytes > cap) nbytes = cap;
    int frames = nbytes > 0 ? nbytes / (2 * ch) : 0;
    if (grow((void **) &s->in, &s->in_cap, (s->in_len + frames) * ch, sizeof(short)) < 0) return 0;
    (*env)->GetByteArrayRegion(env, buffer, 0, frames * 2 * ch, (jbyte *) (s->in + (long) s->in_len * ch));
    s->in_len += frames;
    if (stretcher_run(s, r) < 0) return 0;

    int give = s->out_len;
    if (give > cap / (2 * ch)) give = cap / (2 * ch);
    (*env)->SetByteArrayRegion(env, buffer, 0, give * 2 * ch, (const jbyte *) s->out);
    if (s->out_len > give)
        memmove(s->out, s->out + (long) give * ch, (size_t) (s->out_len - give) * ch * sizeof(short));
    s->out_len -= give;
    return give * 2 * ch;
}

JNIEXPORT jint JNICALL BOX_FN(LayerShader, st3)(JNIEnv *env, jclass cls, jlong handle) {
    (void) env; (void) cls;
    Stretcher *s = (Stretcher *) (intptr_t) handle;
    if (s == NULL) return 0;
    stretcher_free_buffers(s);
    free(s);
    return 0;
}
