/*
 * crashlog: the JNI library of err/NativeCrashLogger. setErrorDir(dir) keeps the folder and
 * installs handlers for the fatal signals. When a signal would end the process, its handler
 * writes "<epoch ms>.stacktrace" (the signal and the native frames) into that folder, where
 * CachedReportSender finds it on the next start. A signal that the runtime had a handler for
 * is handed on to that handler first, so the runtime's own use of signals still works; when
 * that handler returns, the runtime has dealt with it and nothing is written.
 */
#include <jni.h>
#include <execinfo.h>
#include <fcntl.h>
#include <signal.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

static char errorDir[1024];
static const int fatalSignals[] = { SIGSEGV, SIGABRT, SIGBUS, SIGFPE, SIGILL };
static struct sigaction previous[NSIG];

static int formatNumber(char *out, unsigned long long value) {
    char digits[24];
    int n = 0, i;
    do {
        digits[n++] = (char) ('0' + value % 10);
        value /= 10;
    } while (value > 0);
    for (i = 0; i < n; i++)
        out[i] = digits[n - 1 - i];
    return n;
}

static void writeReport(int sig) {
    char path[1100], line[64];
    void *frames[64];
    struct timespec now;
    size_t len = strlen(errorDir);
    int fd, n;

    clock_gettime(CLOCK_REALTIME, &now);
    memcpy(path, errorDir, len);
    path[len++] = '/';
    len += formatNumber(path + len,
            (unsigned long long) now.tv_sec * 1000ULL + (unsigned long long) now.tv_nsec / 1000000ULL);
    memcpy(path + len, ".stacktrace", sizeof(".stacktrace"));
    fd = open(path, O_WRONLY | O_CREAT | O_TRUNC, 0644);
    if (fd < 0)
        return;
    memcpy(line, "==== Native Crash ====\nsignal ", 30);
    n = 30 + formatNumber(line + 30, (unsigned long long) sig);
    line[n++] = '\n';
    write(fd, line, n);
    backtrace_symbols_fd(frames, backtrace(frames, 64), fd);
    close(fd);
}

static void onFatalSignal(int sig, siginfo_t *info, void *context) {
    struct sigaction *old = &previous[sig];
    if (old->sa_flags & SA_SIGINFO) {
        old->sa_sigaction(sig, info, context);
        return;
    }
    if (old->sa_handler == SIG_IGN)
        return;
    if (old->sa_handler != SIG_DFL) {
        old->sa_handler(sig);
        return;
    }
    writeReport(sig);
    /* Default action: put it back and deliver the signal again once this handler returns. */
    sigaction(sig, old, NULL);
    raise(sig);
}

JNIEXPORT void JNICALL Java_cn_fendedex_gameclient_err_NativeCrashLogger_setErrorDir(
        JNIEnv *env, jclass clazz, jstring dir) {
    const char *chars = (*env)->GetStringUTFChars(env, dir, NULL);
    struct sigaction action;
    unsigned int i;

    if (chars == NULL)
        return;
    strncpy(errorDir, chars, sizeof(errorDir) - 1);
    (*env)->ReleaseStringUTFChars(env, dir, chars);

    memset(&action, 0, sizeof(action));
    sigemptyset(&action.sa_mask);
    action.sa_sigaction = onFatalSignal;
    action.sa_flags = SA_SIGINFO | SA_ONSTACK;
    for (i = 0; i < sizeof(fatalSignals) / sizeof(fatalSignals[0]); i++) {
        struct sigaction current;
        sigaction(fatalSignals[i], NULL, &current);
        if (current.sa_sigaction == onFatalSignal)
            continue; /* already installed: keep the handler that was there before */
        previous[fatalSignals[i]] = current;
        sigaction(fatalSignals[i], &action, NULL);
    }
}
