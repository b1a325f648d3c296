/*
 * Stand-in for the native part of the box library, which is not in this repository.
 * BoxVideoEditor.execute: runs the ffmpeg-style arguments with the system's ffmpeg program and
 * returns its exit status (0 on success). The installed ffmpeg spells the callers' "-absf" as
 * "-bsf:a".
 */
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <unistd.h>
#include <sys/types.h>
#include <sys/wait.h>
#include "box_jni.h"

JNIEXPORT jint JNICALL BOX_FN(BoxVideoEditor, execute)(JNIEnv *env, jobject thiz, jobjectArray cmdArray) {
    (void) thiz;
    jsize n = cmdArray ? (*env)->GetArrayLength(env, cmdArray) : 0;
    char **argv = calloc((size_t) n + 4, sizeof(char *));
    if (!argv) return -1;
    int argc = 0;
    argv[argc++] = strdup("ffmpeg");
    argv[argc++] = strdup("-nostdin");
    argv[argc++] = strdup("-hide_banner");
    for (jsize i = 0; i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, cmdArray, i);
        const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
        argv[argc++] = strdup(!c ? "" : strcmp(c, "-absf") == 0 ? "-bsf:a" : c);
        if (c) (*env)->ReleaseStringUTFChars(env, s, c);
        if (s) (*env)->DeleteLocalRef(env, s);
    }
    argv[argc] = NULL;

    int ret = -1;
    pid_t pid = fork();
    if (pid == 0) {
        execvp("ffmpeg", argv);
        _exit(127);
    } else if (pid > 0) {
        int status = 0;
        pid_t r;
        while ((r = waitpid(pid, &status, 0)) < 0 && errno == EINTR) {
        }
        if (r == pid && WIFEXITED(status)) ret = WEXITSTATUS(status);
    }
    for (int i = 0; i < argc; i++) free(argv[i]);
    free(argv);
    return ret;
}
