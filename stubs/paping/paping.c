/*
 * Stand-in for libpaping: the native side of com.lanvenor.paping.Paping.paping(host, port,
 * connectTimeoutMs, interval). Makes PROBES TCP connects to host:port, each within the connect
 * timeout and `interval` ms apart, and returns "<fail %>%, <average ms>" with two decimals, the
 * average taken over the connects that succeeded (0.00 when none did). The host is resolved
 * through java.net.InetAddress, so the JVM's hosts setting applies.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define PROBES 4

static double now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6;
}

/* InetAddress.getByName(host).getHostAddress() into buf; 0 on success. */
static int resolve(JNIEnv *env, jstring host, char *buf, size_t len) {
    jclass cls = (*env)->FindClass(env, "java/net/InetAddress");
    if (cls == NULL) goto fail;
    jmethodID byName = (*env)->GetStaticMethodID(env, cls, "getByName",
                                                 "(Ljava/lang/String;)Ljava/net/InetAddress;");
    jmethodID hostAddress = (*env)->GetMethodID(env, cls, "getHostAddress", "()Ljava/lang/String;");
    if (byName == NULL || hostAddress == NULL) goto fail;
    jobject address = (*env)->CallStaticObjectMethod(env, cls, byName, host);
    if ((*env)->ExceptionCheck(env) || address == NULL) goto fail;
    jstring text = (jstring) (*env)->CallObjectMethod(env, address, hostAddress);
    if ((*env)->ExceptionCheck(env) || text == NULL) goto fail;
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    snprintf(buf, len, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    return 0;
fail:
    (*env)->ExceptionClear(env);
    return -1;
}

/* One connect within timeout_ms; its time in ms, or -1 when it failed. */
static double probe(const struct addrinfo *ai, int timeout_ms) {
    int fd = socket(ai->ai_family, SOCK_STREAM, 0);
    if (fd < 0) return -1;
    fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
    double start = now_ms();
    int ok = connect(fd, ai->ai_addr, ai->ai_addrlen) == 0;
    if (!ok && errno == EINPROGRESS) {
        struct pollfd p = {fd, POLLOUT, 0};
        int err = 0;
        socklen_t errlen = sizeof err;
        ok = poll(&p, 1, timeout_ms) == 1
             && getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &errlen) == 0 && err == 0;
    }
    double elapsed = now_ms() - start;
    close(fd);
    return ok ? elapsed : -1;
}

/* Two decimals without printf's %f, which follows the process locale. */
static void two_decimals(char *buf, size_t len, double value) {
    long hundredths = (long) (value * 100 + 0.5);
    snprintf(buf, len, "%ld.%02ld", hundredths / 100, hundredths % 100);
}

JNIEXPORT jstring JNICALL Java_com_lanvenor_paping_Paping_paping(
        JNIEnv *env, jobject self, jstring host, jint port, jint connect_timeout, jint interval) {
    char address[64], service[16], fail[32], average[32], result[80];
    struct addrinfo hints, *ai = NULL;
    int ok = 0;
    double total = 0;

    memset(&hints, 0, sizeof hints);
    hints.ai_flags = AI_NUMERICHOST | AI_NUMERICSERV;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof service, "%d", (int) port);
    if (resolve(env, host, address, sizeof address) == 0
        && getaddrinfo(address, service, &hints, &ai) == 0) {
        for (int i = 0; i < PROBES; i++) {
            if (i > 0 && interval > 0) usleep((useconds_t) interval * 1000);
            double t = probe(ai, connect_timeout);
            if (t >= 0) {
                ok++;
                total += t;
            }
        }
        freeaddrinfo(ai);
    }
    two_decimals(fail, sizeof fail, 100.0 * (PROBES - ok) / PROBES);
    two_decimals(average, sizeof average, ok > 0 ? total / ok : 0);
    snprintf(result, sizeof result, "%s%%, %s", fail, average);
    return (*env)->NewStringUTF(env, result);
}
