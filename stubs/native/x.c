/*
 * Stand-in for native library "x" behind com.seldetor.trace.JNI.silkToMP3(String src, String dst).
 * The SILK to MP3 work is done by stubs/silk/silk2mp3.mjs, run here as `node SCRIPT SRC DST`; the
 * script's path comes from the environment variable SILK_MP3_SCRIPT, else stubs/silk/silk2mp3.mjs
 * relative to the working directory. Returns the script's exit status: 0 on success, nonzero on failure.
 */
#include <jni.h>
#include <errno.h>
#include <spawn.h>
#include <stdlib.h>
#include <sys/types.h>
#include <sys/wait.h>

extern char **environ;

JNIEXPORT jint JNICALL Java_com_seldetor_trace_JNI_silkToMP3(JNIEnv *env, jclass clazz, jstring src, jstring dst)
{
    (void) clazz;
    if (src == NULL || dst == NULL)
        return -1;
    const char *script = getenv("SILK_MP3_SCRIPT");
    if (script == NULL || *script == '\0')
        script = "stubs/silk/silk2mp3.mjs";
    const char *srcPath = (*env)->GetStringUTFChars(env, src, NULL);
    const char *dstPath = (*env)->GetStringUTFChars(env, dst, NULL);
    int result = -1;
    if (srcPath != NULL && dstPath != NULL) {
        char *argv[] = { "node", (char *) script, (char *) srcPath, (char *) dstPath, NULL };
        pid_t pid;
        int status;
        if (posix_spawnp(&pid, "node", NULL, NULL, argv, environ) == 0) {
            pid_t waited;
            while ((waited = waitpid(pid, &status, 0)) < 0 && errno == EINTR)
                ;
            if (waited == pid && WIFEXITED(status))
                result = WEXITSTATUS(status);
        }
    }
    if (srcPath != NULL)
        (*env)->ReleaseStringUTFChars(env, src, srcPath);
    if (dstPath != NULL)
        (*env)->ReleaseStringUTFChars(env, dst, dstPath);
    return result;
}
