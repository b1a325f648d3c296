/*
 * Stand-in for the native part of the box library, which is not in this repository.
 * The GL natives of LSGLES and LayerShader: there is no GL here, so nothing is drawn. Each one
 * returns the value that lets the Java code go on: the framebuffer is complete, glGetError is 0,
 * programs and shaders are non-zero ids, and uniform and attribute locations are valid ones.
 */
#include "box_jni.h"

#define GL_FRAMEBUFFER_COMPLETE 36053

/* Program and shader ids handed out by this stand-in, never 0. */
static int next_id = 1000;

static jint new_id(void) {
    return __atomic_add_fetch(&next_id, 1, __ATOMIC_SEQ_CST);
}

/* Locations of the layer program: two attributes, then the uniforms in a fixed order. */
enum {
    ATTR_POSITION = 0, ATTR_TEXCOORD = 1,
    UNI_PMATRIX = 0, UNI_TMATRIX, UNI_ALPHA, UNI_RED, UNI_GREEN, UNI_BLUE, UNI_CEN1
};

/* ---- LSGLES (GlUtil maps its own names onto these) ---- */

#define GL_VOID1(n) JNIEXPORT void JNICALL BOX_FN(LSGLES, n)(JNIEnv *e, jclass c, jint a) \
    { (void) e; (void) c; (void) a; }
#define GL_VOID2(n) JNIEXPORT void JNICALL BOX_FN(LSGLES, n)(JNIEnv *e, jclass c, jint a, jint b) \
    { (void) e; (void) c; (void) a; (void) b; }

GL_VOID1(lansoGL1)
GL_VOID1(lansoGL2)
GL_VOID2(lansoGL3)
GL_VOID1(lansoGL4)
GL_VOID1(lansoGL5)
GL_VOID2(lansoGL6)
GL_VOID2(lansoGL7)
GL_VOID2(lansoGL8)
GL_VOID1(lansoGL10)
GL_VOID1(lansoGL12)
GL_VOID1(lansoGL15)
GL_VOID1(lansoGL17)

/* GlUtil.getFramebufferStatus: glCheckFramebufferStatus. */
JNIEXPORT jint JNICALL BOX_FN(LSGLES, lansoGL9)(JNIEnv *e, jclass c, jint target) {
    (void) e; (void) c; (void) target;
    return GL_FRAMEBUFFER_COMPLETE;
}

JNIEXPORT void JNICALL BOX_FN(LSGLES, lansoGL11)(JNIEnv *e, jclass c, jfloat r, jfloat g, jfloat b, jfloat a) {
    (void) e; (void) c; (void) r; (void) g; (void) b; (void) a;
}

/* GlUtil.createProgram: glCreateProgram. */
JNIEXPORT jint JNICALL BOX_FN(LSGLES, lansoGL13)(JNIEnv *e, jclass c) {
    (void) e; (void) c;
    return new_id();
}

/* GlUtil.createShader: glCreateShader(type). */
JNIEXPORT jint JNICALL BOX_FN(LSGLES, lansoGL14)(JNIEnv *e, jclass c, jint type) {
    (void) e; (void) c; (void) type;
    return new_id();
}

JNIEXPORT void JNICALL BOX_FN(LSGLES, lansoGL16)(JNIEnv *e, jclass c, jint mode, jint first, jint count) {
    (void) e; (void) c; (void) mode; (void) first; (void) count;
}

JNIEXPORT void JNICALL BOX_FN(LSGLES, lansoGL19)(JNIEnv *e, jclass c, jint a, jint b, jint d, jint f) {
    (void) e; (void) c; (void) a; (void) b; (void) d; (void) f;
}

JNIEXPORT void JNICALL BOX_FN(LSGLES, lansoGL20)(JNIEnv *e, jclass c, jint a, jint b, jint d, jint f, jint g) {
    (void) e; (void) c; (void) a; (void) b; (void) d; (void) f; (void) g;
}

/* GlUtil.getError: glGetError, no error. */
JNIEXPORT jint JNICALL BOX_FN(LSGLES, lansoGL21)(JNIEnv *e, jclass c) {
    (void) e; (void) c;
    return 0;
}

JNIEXPORT void JNICALL BOX_FN(LSGLES, lansoGL22)(JNIEnv *e, jclass c, jint target, jint pname, jfloat v) {
    (void) e; (void) c; (void) target; (void) pname; (void) v;
}

JNIEXPORT void JNICALL BOX_FN(LSGLES, lansoGL23)(JNIEnv *e, jclass c, jint target, jint pname, jint v) {
    (void) e; (void) c; (void) target; (void) pname; (void) v;
}

/* ---- LayerShader: layer programs and their locations ---- */

JNIEXPORT jint JNICALL BOX_FN(LayerShader, createProgramHandler)(JNIEnv *e, jclass c, jint type) {
    (void) e; (void) c; (void) type;
    return new_id();
}

JNIEXPORT void JNICALL BOX_FN(LayerShader, releaseProgramHandler)(JNIEnv *e, jclass c, jint h) {
    (void) e; (void) c; (void) h;
}

#define LOCATION(n, v) JNIEXPORT jint JNICALL BOX_FN(LayerShader, n)(JNIEnv *e, jclass c, jint h) \
    { (void) e; (void) c; (void) h; return (v); }

LOCATION(getPostion, ATTR_POSITION)
LOCATION(getTexCoord, ATTR_TEXCOORD)
LOCATION(getPMatrix, UNI_PMATRIX)
LOCATION(getTMatrix, UNI_TMATRIX)
LOCATION(getAlphaHandler, UNI_ALPHA)
LOCATION(getRedHandler, UNI_RED)
LOCATION(getGreenHandler, UNI_GREEN)
LOCATION(getBlueHandler, UNI_BLUE)
LOCATION(cen1, UNI_CEN1)
LOCATION(cen2, UNI_CEN1 + 1)
LOCATION(cen3, UNI_CEN1 + 2)
LOCATION(cen4, UNI_CEN1 + 3)
LOCATION(cen5, UNI_CEN1 + 4)
LOCATION(cen6, UNI_CEN1 + 5)
LOCATION(cen7, UNI_CEN1 + 6)
LOCATION(cen8, UNI_CEN1 + 7)
LOCATION(cen9, UNI_CEN1 + 8)
LOCATION(cen10, UNI_CEN1 + 9)
LOCATION(cen11, UNI_CEN1 + 10)
LOCATION(cen12, UNI_CEN1 + 11)
LOCATION(cen13, UNI_CEN1 + 12)
LOCATION(cen14, UNI_CEN1 + 13)
LOCATION(cen15, UNI_CEN1 + 14)
LOCATION(cen16, UNI_CEN1 + 15)

/* PixelSketchFilter's uniforms: its program is compiled from its Java shaders, which declare
 * none of them. */
LOCATION(uxo1, -1)
LOCATION(uxo2, -1)
LOCATION(uxo3, -1)
LOCATION(uxo4, -1)
LOCATION(uxo5, -1)
LOCATION(uxo6, -1)
LOCATION(uxo7, -1)
LOCATION(uxo8, -1)

/* Built-in filter programs (beauty, beauty white, alpha pixel, alpha white, scale, NV). */
JNIEXPORT jint JNICALL BOX_FN(LayerShader, gxo3)(JNIEnv *e, jclass c, jint type) {
    (void) e; (void) c; (void) type;
    return new_id();
}

JNIEXPORT jint JNICALL BOX_FN(LayerShader, gxo4)(JNIEnv *e, jclass c, jint type) {
    (void) e; (void) c; (void) type;
    return new_id();
}

JNIEXPORT jint JNICALL BOX_FN(LayerShader, gxo6)(JNIEnv *e, jclass c, jint type) {
    (void) e; (void) c; (void) type;
    return new_id();
}

JNIEXPORT jint JNICALL BOX_FN(LayerShader, gxo8)(JNIEnv *e, jclass c) {
    (void) e; (void) c;
    return new_id();
}

JNIEXPORT jint JNICALL BOX_FN(LayerShader, vxo1)(JNIEnv *e, jclass c) {
    (void) e; (void) c;
    return new_id();
}

JNIEXPORT jint JNICALL BOX_FN(LayerShader, vxo2)(JNIEnv *e, jclass c) {
    (void) e; (void) c;
    return new_id();
}

/* ---- LayerShader: per-frame layer passes and framebuffer state ---- */

/* buildLayer: 0 is success. */
JNIEXPORT jint JNICALL BOX_FN(LayerShader, layers1)(JNIEnv *e, jclass c, jfloat w, jfloat h, jfloat x, jfloat y, jint tex) {
    (void) e; (void) c; (void) w; (void) h; (void) x; (void) y; (void) tex;
    return 0;
}

JNIEXPORT void JNICALL BOX_FN(LayerShader, layers2)(JNIEnv *e, jclass c) {
    (void) e; (void) c;
}

/* runLayer: glDrawArrays(GL_TRIANGLE_STRIP, first, count). */
JNIEXPORT void JNICALL BOX_FN(LayerShader, layers3)(JNIEnv *e, jclass c, jint first, jint count) {
    (void) e; (void) c; (void) first; (void) count;
}

JNIEXPORT void JNICALL BOX_FN(LayerShader, gio1)(JNIEnv *e, jclass c, jint w, jint h, jint tex, jint rb) {
    (void) e; (void) c; (void) w; (void) h; (void) tex; (void) rb;
}

JNIEXPORT void JNICALL BOX_FN(LayerShader, gio2)(JNIEnv *e, jclass c, jint fb) {
    (void) e; (void) c; (void) fb;
}

JNIEXPORT void JNICALL BOX_FN(LayerShader, gio3)(JNIEnv *e, jclass c) {
    (void) e; (void) c;
}

JNIEXPORT void JNICALL BOX_FN(LayerShader, gxo1)(JNIEnv *e, jclass c) {
    (void) e; (void) c;
}

JNIEXPORT void JNICALL BOX_FN(LayerShader, gxo2)(JNIEnv *e, jclass c, jint w, jint h) {
    (void) e; (void) c; (void) w; (void) h;
}

JNIEXPORT void JNICALL BOX_FN(LayerShader, gxo5)(JNIEnv *e, jclass c, jint x, jint y, jint w, jint h, jint format, jint type) {
    (void) e; (void) c; (void) x; (void) y; (void) w; (void) h; (void) format; (void) type;
}
