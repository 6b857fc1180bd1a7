/*
 * Stand-in for the app's native library "ffwaper" (libffwaper.so), which can't be had here.
 * Ffwa1.r1u1(argv) runs the ffmpeg program on PATH (the build puts FFmpeg 4.4 first there) with
 * that argv (argv[0] is "ffmpeg") and answers true when it exits with 0. Its input and output go
 * to /dev/null.
 */
#include <jni.h>
#include <spawn.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <fcntl.h>

extern char **environ;

JNIEXPORT jboolean JNICALL Java_com_elberio_cutter_Ffwa1_r1u1(JNIEnv *env, jobject self, jobjectArray command) {
    jsize n = (*env)->GetArrayLength(env, command);
    char **argv = calloc(n + 1, sizeof(char *));
    for (jsize i = 0; i < n; i++) {
        jstring arg = (jstring) (*env)->GetObjectArrayElement(env, command, i);
        const char *chars = (*env)->GetStringUTFChars(env, arg, NULL);
        argv[i] = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, arg, chars);
        (*env)->DeleteLocalRef(env, arg);
    }
    posix_spawn_file_actions_t actions;
    posix_spawn_file_actions_init(&actions);
    for (int fd = 0; fd < 3; fd++) {
        posix_spawn_file_actions_addopen(&actions, fd, "/dev/null", fd == 0 ? O_RDONLY : O_WRONLY, 0);
    }
    pid_t pid;
    int status = -1;
    int ok = posix_spawnp(&pid, argv[0], &actions, NULL, argv, environ) == 0
            && waitpid(pid, &status, 0) == pid && WIFEXITED(status) && WEXITSTATUS(status) == 0;
    posix_spawn_file_actions_destroy(&actions);
    for (jsize i = 0; i < n; i++) {
        free(argv[i]);
    }
    free(argv);
    return ok ? JNI_TRUE : JNI_FALSE;
}
