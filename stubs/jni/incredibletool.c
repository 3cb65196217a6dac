/*
 * Stand-in for the native incredibletool library behind Incredibletool's two native methods: run() hands
 * its arguments on to Debian's ffmpeg and returns the exit status, mediaInfo() hands them on to Debian's
 * ffprobe and returns what it prints.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/wait.h>

/* Runs program with the Java arguments; the child's standard output goes to out (or is left as it is). */
static int spawn(JNIEnv *env, const char *program, jobjectArray args, int out, pid_t *pid) {
    jsize n = (*env)->GetArrayLength(env, args);
    char **argv = calloc(n + 2, sizeof(char *));
    argv[0] = strdup(program);
    for (jsize i = 0; i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, args, i);
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        argv[i + 1] = strdup(c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
    *pid = fork();
    if (*pid == 0) {
        freopen("/dev/null", "r", stdin);
        if (out >= 0) dup2(out, STDOUT_FILENO);
        execvp(program, argv);
        _exit(127);
    }
    for (jsize i = 0; i <= n; i++) free(argv[i]);
    free(argv);
    return *pid > 0;
}

static int wait_status(pid_t pid) {
    int status;
    if (waitpid(pid, &status, 0) < 0) return -1;
    return WIFEXITED(status) ? WEXITSTATUS(status) : -1;
}

JNIEXPORT jint JNICALL Java_incredible_inclib_processvideo_Incredibletool_run(JNIEnv *env, jobject self, jobjectArray args) {
    pid_t pid;
    if (!spawn(env, "ffmpeg", args, -1, &pid)) return -1;
    return wait_status(pid);
}

JNIEXPORT jstring JNICALL Java_incredible_inclib_processvideo_Incredibletool_mediaInfo(JNIEnv *env, jclass cls, jobjectArray args) {
    int fd[2];
    pid_t pid;
    if (pipe(fd) != 0) return (*env)->NewStringUTF(env, "");
    if (!spawn(env, "ffprobe", args, fd[1], &pid)) {
        close(fd[0]);
        close(fd[1]);
        return (*env)->NewStringUTF(env, "");
    }
    close(fd[1]);
    size_t len = 0, cap = 4096;
    char *buf = malloc(cap);
    ssize_t r;
    while ((r = read(fd[0], buf + len, cap - len - 1)) > 0) {
        len += r;
        if (cap - len < 2) buf = realloc(buf, cap *= 2);
    }
    close(fd[0]);
    buf[len] = 0;
    wait_status(pid);
    jstring result = (*env)->NewStringUTF(env, buf);
    free(buf);
    return result;
}
