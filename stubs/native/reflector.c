/*
 * Stand-in for the native mirroring engine that ReflectorWrapper loads as libreflector. The real
 * engine can't be had here: this one has no sender connected to it. It keeps what initialize is
 * given, reports its own state changes back to the wrapper and answers from this machine. Like the
 * real framework it also holds the native side of LayoutSupport and FocusNavPlanner.
 * Callbacks run on the calling thread, and each method id is taken from the object's own class.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <ifaddrs.h>
#include <netinet/in.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/resource.h>
#include <sys/time.h>
#include <unistd.h>

typedef struct {
    char *basePath;
    char *fixedIPAddress;
    jboolean useHEVC;
    jboolean miracastDisabled;
    jboolean airPlayDisabled;
    jboolean chromecastDisabled;
    struct timeval collectionTime;
    struct rusage collectionUsage;
} Reflector;

static Reflector *getReflector(JNIEnv *env, jobject wrapper) {
    jclass class = (*env)->GetObjectClass(env, wrapper);
    jmethodID method = (*env)->GetMethodID(env, class, "getNativePointer", "()J");
    return (Reflector *)(intptr_t)(*env)->CallLongMethod(env, wrapper, method);
}

static void setReflector(JNIEnv *env, jobject wrapper, Reflector *reflector) {
    jclass class = (*env)->GetObjectClass(env, wrapper);
    jmethodID method = (*env)->GetMethodID(env, class, "setNativePointer", "(J)V");
    (*env)->CallVoidMethod(env, wrapper, method, (jlong)(intptr_t)reflector);
}

static void notify(JNIEnv *env, jobject wrapper, const char *event) {
    jclass class = (*env)->GetObjectClass(env, wrapper);
    jmethodID method = (*env)->GetMethodID(env, class, event, "()V");
    (*env)->CallVoidMethod(env, wrapper, method);
}

static char *copyString(JNIEnv *env, jstring string) {
    if (string == NULL) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, string, chars);
    return copy;
}

JNIEXPORT void JNICALL Java_com_ixverix_examplerenderer_ReflectorWrapper_initialize(JNIEnv *env, jobject thiz,
        jstring basePath, jstring fixedIPAddress, jboolean useHEVC, jobject context) {
    Reflector *reflector = calloc(1, sizeof(Reflector));
    reflector->basePath = copyString(env, basePath);
    reflector->fixedIPAddress = copyString(env, fixedIPAddress);
    reflector->useHEVC = useHEVC;
    setReflector(env, thiz, reflector);
}

JNIEXPORT void JNICALL Java_com_ixverix_examplerenderer_ReflectorWrapper_destroy(JNIEnv *env, jobject thiz) {
    Reflector *reflector = getReflector(env, thiz);
    if (reflector != NULL) {
        free(reflector->basePath);
        free(reflector->fixedIPAddress);
        free(reflector);
    }
    setReflector(env, thiz, NULL);
}

JNIEXPORT void JNICALL Java_com_ixverix_examplerenderer_ReflectorWrapper_start(JNIEnv *env, jobject thiz) {
    notify(env, thiz, "willStart");
    notify(env, thiz, "didStart");
}

JNIEXPORT void JNICALL Java_com_ixverix_examplerenderer_ReflectorWrapper_stop(JNIEnv *env, jobject thiz) {
    notify(env, thiz, "willStop");
    notify(env, thiz, "didStop");
}

JNIEXPORT void JNICALL Java_com_ixverix_examplerenderer_ReflectorWrapper_restart(JNIEnv *env, jobject thiz) {
    Java_com_ixverix_examplerenderer_ReflectorWrapper_stop(env, thiz);
    Java_com_ixverix_examplerenderer_ReflectorWrapper_start(env, thiz);
}

// No sender is connected to the stand-in, so these have nothing to forward.
JNIEXPORT void JNICALL Java_com_ixverix_examplerenderer_ReflectorWrapper_disconnectAllClients(JNIEnv *env, jobject thiz) {
}

JNIEXPORT void JNICALL Java_com_ixverix_examplerenderer_ReflectorWrapper_mediaPlayerDidComplete(JNIEnv *env, jobject thiz, jint clientIndex) {
}

JNIEXPORT void JNICALL Java_com_ixverix_examplerenderer_ReflectorWrapper_castRefresh(JNIEnv *env, jobject thiz) {
}

JNIEXPORT void JNICALL Java_com_ixverix_examplerenderer_ReflectorWrapper_networkRefresh(JNIEnv *env, jobject thiz) {
}

JNIEXPORT void JNICALL Java_com_ixverix_examplerenderer_ReflectorWrapper_disconnectClient(JNIEnv *env, jobject thiz, jint clientIndex) {
    jclass class = (*env)->GetObjectClass(env, thiz);
    jmethodID method = (*env)->GetMethodID(env, class, "clientDidDisconnect", "(I)V");
    (*env)->CallVoidMethod(env, thiz, method, clientIndex);
}

JNIEXPORT void JNICALL Java_com_ixverix_examplerenderer_ReflectorWrapper_disableMiracast(JNIEnv *env, jobject thiz, jboolean disable) {
    getReflector(env, thiz)->miracastDisabled = disable;
}

JNIEXPORT void JNICALL Java_com_ixverix_examplerenderer_ReflectorWrapper_disableAirPlay(JNIEnv *env, jobject thiz, jboolean disable) {
    getReflector(env, thiz)->airPlayDisabled = disable;
}

JNIEXPORT void JNICALL Java_com_ixverix_examplerenderer_ReflectorWrapper_disableChromecast(JNIEnv *env, jobject thiz, jboolean disable) {
    getReflector(env, thiz)->chromecastDisabled = disable;
}

JNIEXPORT void JNICALL Java_com_ixverix_examplerenderer_ReflectorWrapper_startPerformanceCollection(JNIEnv *env, jobject thiz) {
    Reflector *reflector = getReflector(env, thiz);
    gettimeofday(&reflector->collectionTime, NULL);
    getrusage(RUSAGE_SELF, &reflector->collectionUsage);
}

static double seconds(struct timeval time) {
    return time.tv_sec + time.tv_usec / 1e6;
}

// Measured over the span since startPerformanceCollection, in the keys StatsCaptureReport reads
JNIEXPORT jstring JNICALL Java_com_ixverix_examplerenderer_ReflectorWrapper_stopPerformanceCollection(JNIEnv *env, jobject thiz) {
    Reflector *reflector = getReflector(env, thiz);
    struct timeval now;
    struct rusage usage;
    gettimeofday(&now, NULL);
    getrusage(RUSAGE_SELF, &usage);
    double wall = seconds(now) - seconds(reflector->collectionTime);
    double cpu = seconds(usage.ru_utime) + seconds(usage.ru_stime)
            - seconds(reflector->collectionUsage.ru_utime) - seconds(reflector->collectionUsage.ru_stime);
    char json[160];
    snprintf(json, sizeof(json), "{\"LocalTimeSeconds\":%ld,\"LocalTimeMicroseconds\":%ld,\"CPUUsage\":%.2f}",
            (long)now.tv_sec, (long)now.tv_usec, (wall > 0) ? (100.0 * cpu / wall) : 0.0);
    return (*env)->NewStringUTF(env, json);
}

JNIEXPORT jstring JNICALL Java_com_ixverix_examplerenderer_ReflectorWrapper_getName(JNIEnv *env, jobject thiz) {
    char name[256] = "";
    gethostname(name, sizeof(name) - 1);
    return (*env)->NewStringUTF(env, name);
}

// The fixed address when one was given, else the first non-loopback IPv4 address
JNIEXPORT jstring JNICALL Java_com_ixverix_examplerenderer_ReflectorWrapper_getIPAddress(JNIEnv *env, jobject thiz) {
    Reflector *reflector = getReflector(env, thiz);
    if (reflector != NULL && reflector->fixedIPAddress != NULL && reflector->fixedIPAddress[0] != '\0') {
        return (*env)->NewStringUTF(env, reflector->fixedIPAddress);
    }
    char address[INET_ADDRSTRLEN] = "127.0.0.1";
    struct ifaddrs *interfaces;
    if (getifaddrs(&interfaces) == 0) {
        for (struct ifaddrs *entry = interfaces; entry != NULL; entry = entry->ifa_next) {
            if (entry->ifa_addr == NULL || entry->ifa_addr->sa_family != AF_INET) continue;
            struct in_addr ip = ((struct sockaddr_in *)entry->ifa_addr)->sin_addr;
            if ((ntohl(ip.s_addr) >> 24) == 127) continue;
            inet_ntop(AF_INET, &ip, address, sizeof(address));
            break;
        }
        freeifaddrs(interfaces);
    }
    return (*env)->NewStringUTF(env, address);
}

/*
 * Devices share the screen's width in equal cells below their fixed top space. Actual fits the
 * device's frame into its cell keeping the aspect ratio (times the fixed scale), Stretch fills the
 * cell and Half is half of Actual; each frame is centred in its cell. Outputs are absolute.
 */
JNIEXPORT jint JNICALL Java_com_ixverix_javautilities_LayoutSupport_doLayout(JNIEnv *env, jobject thiz, jint count,
        jdoubleArray inX, jdoubleArray inY, jdoubleArray inWidth, jdoubleArray inHeight, jintArray inContext,
        jdoubleArray outX, jdoubleArray outY, jdoubleArray outWidth, jdoubleArray outHeight, jintArray outContext,
        jdoubleArray inEmphasizeFactor, jdoubleArray inFixedScale, jdoubleArray inFixedTopSpace, jobjectArray inScaleMode,
        jdouble scrX, jdouble scrY, jdouble scrWidth, jdouble scrHeight, jint scrContext, jboolean forceArrange) {
    double width[count], height[count], fixedScale[count], fixedTopSpace[count];
    double x[count], y[count], newWidth[count], newHeight[count];
    jint context[count];
    (*env)->GetDoubleArrayRegion(env, inWidth, 0, count, width);
    (*env)->GetDoubleArrayRegion(env, inHeight, 0, count, height);
    (*env)->GetDoubleArrayRegion(env, inFixedScale, 0, count, fixedScale);
    (*env)->GetDoubleArrayRegion(env, inFixedTopSpace, 0, count, fixedTopSpace);
    (*env)->GetIntArrayRegion(env, inContext, 0, count, context);

    double cellWidth = scrWidth / count;
    for (int i = 0; i < count; ++i) {
        double cellX = scrX + i * cellWidth;
        double cellY = scrY + fixedTopSpace[i];
        double cellHeight = scrHeight - fixedTopSpace[i];

        jobject mode = (*env)->GetObjectArrayElement(env, inScaleMode, i);
        jmethodID name = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, mode), "name", "()Ljava/lang/String;");
        char *modeName = copyString(env, (jstring)(*env)->CallObjectMethod(env, mode, name));

        if (strcmp(modeName, "Stretch") == 0) {
            newWidth[i] = cellWidth;
            newHeight[i] = cellHeight;
        } else {
            double scale = cellWidth / width[i];
            if (cellHeight / height[i] < scale) scale = cellHeight / height[i];
            scale *= fixedScale[i];
            if (strcmp(modeName, "Half") == 0) scale /= 2.0;
            newWidth[i] = width[i] * scale;
            newHeight[i] = height[i] * scale;
        }
        free(modeName);
        x[i] = cellX + (cellWidth - newWidth[i]) / 2.0;
        y[i] = cellY + (cellHeight - newHeight[i]) / 2.0;
    }

    (*env)->SetDoubleArrayRegion(env, outX, 0, count, x);
    (*env)->SetDoubleArrayRegion(env, outY, 0, count, y);
    (*env)->SetDoubleArrayRegion(env, outWidth, 0, count, newWidth);
    (*env)->SetDoubleArrayRegion(env, outHeight, 0, count, newHeight);
    (*env)->SetIntArrayRegion(env, outContext, 0, count, context);
    return count;
}

/*
 * Each node's neighbour in a direction is the nearest node (by centre distance) whose centre lies
 * that way; -1 where there is none.
 */
JNIEXPORT jint JNICALL Java_com_ixverix_javautilities_FocusNavPlanner_doPlan(JNIEnv *env, jobject thiz, jint count,
        jfloatArray left, jfloatArray top, jfloatArray right, jfloatArray bottom,
        jintArray north, jintArray south, jintArray east, jintArray west, jint lines) {
    float l[count], t[count], r[count], b[count];
    jint neighbours[4][count];
    (*env)->GetFloatArrayRegion(env, left, 0, count, l);
    (*env)->GetFloatArrayRegion(env, top, 0, count, t);
    (*env)->GetFloatArrayRegion(env, right, 0, count, r);
    (*env)->GetFloatArrayRegion(env, bottom, 0, count, b);

    for (int i = 0; i < count; ++i) {
        float best[4] = { -1, -1, -1, -1 };
        for (int d = 0; d < 4; ++d) neighbours[d][i] = -1;
        for (int j = 0; j < count; ++j) {
            if (j == i) continue;
            float dx = (l[j] + r[j] - l[i] - r[i]) / 2.0f;
            float dy = (t[j] + b[j] - t[i] - b[i]) / 2.0f;
            float distance = dx * dx + dy * dy;
            // North, south, east and west, in the order of FocusNode.Neighbor
            int inDirection[4] = { dy < 0, dy > 0, dx > 0, dx < 0 };
            for (int d = 0; d < 4; ++d) {
                if (inDirection[d] && (best[d] < 0 || distance < best[d])) {
                    best[d] = distance;
                    neighbours[d][i] = j;
                }
            }
        }
    }

    (*env)->SetIntArrayRegion(env, north, 0, count, neighbours[0]);
    (*env)->SetIntArrayRegion(env, south, 0, count, neighbours[1]);
    (*env)->SetIntArrayRegion(env, east, 0, count, neighbours[2]);
    (*env)->SetIntArrayRegion(env, west, 0, count, neighbours[3]);
    return count;
}
