/*
 * Stand-in for the monitoring SDK's native library "anrmonitor" (not shipped with the app): a
 * SIGQUIT handler that tells the ANR capture, through the static Java method
 * CaptureANRService.onSigQuitReceived(), that the process got SIGQUIT (what Android sends a process
 * it declares not responding). Plain C for any architecture; built by build.sh into target/native.
 *
 * A signal handler may not call into Java, so the handler only writes a byte to a pipe; a thread
 * attached to the JVM reads it and makes the call.
 */
#include <errno.h>
#include <jni.h>
#include <pthread.h>
#include <signal.h>
#include <string.h>
#include <unistd.h>

static JavaVM *vm;
static jclass service;
static jmethodID on_sig_quit;
static int fds[2] = {-1, -1};

static void handle_sigquit(int sig) {
    int saved = errno;
    char byte = (char) sig;
    (void) write(fds[1], &byte, 1);
    errno = saved;
}

static void *deliver(void *unused) {
    JNIEnv *env;
    char byte;
    (void) unused;
    if ((*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL) != JNI_OK) return NULL;
    for (;;) {
        ssize_t n = read(fds[0], &byte, 1);
        if (n < 0 && errno == EINTR) continue;
        if (n <= 0) break;
        (*env)->CallStaticVoidMethod(env, service, on_sig_quit);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    }
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT jboolean JNICALL
Java_com_tordenix_rum_capture_anr_CaptureANRService_registerSigQuitHandler(JNIEnv *env, jclass clazz) {
    pthread_t thread;
    struct sigaction action;
    if (fds[0] >= 0) return JNI_TRUE;
    if ((*env)->GetJavaVM(env, &vm) != JNI_OK) return JNI_FALSE;
    on_sig_quit = (*env)->GetStaticMethodID(env, clazz, "onSigQuitReceived", "()V");
    if (on_sig_quit == NULL) return JNI_FALSE;
    service = (jclass) (*env)->NewGlobalRef(env, clazz);
    if (pipe(fds) != 0 || pthread_create(&thread, NULL, deliver, NULL) != 0) return JNI_FALSE;
    pthread_detach(thread);
    memset(&action, 0, sizeof action);
    action.sa_handler = handle_sigquit;
    action.sa_flags = SA_RESTART;
    sigemptyset(&action.sa_mask);
    return sigaction(SIGQUIT, &action, NULL) == 0 ? JNI_TRUE : JNI_FALSE;
}
