// Packet builders for NetworkManager. Each returns one frame as PetroneSocket reads it: a length
// byte, then the payload. The payload has the layout of the drone's status frames: byte 0 '$',
// byte 1 the command's type letter, byte 2 the number of arguments, then each argument as a
// big-endian 16-bit value.
#include <jni.h>

#include <initializer_list>
#include <vector>

static jbyteArray frame(JNIEnv *env, char type, std::initializer_list<int> args) {
    std::vector<jbyte> out;
    out.push_back(0);
    out.push_back('$');
    out.push_back(type);
    out.push_back((jbyte) args.size());
    for (int value : args) {
        out.push_back((jbyte) ((value >> 8) & 0xFF));
        out.push_back((jbyte) (value & 0xFF));
    }
    out[0] = (jbyte) (out.size() - 1);

    jbyteArray packet = env->NewByteArray((jsize) out.size());
    env->SetByteArrayRegion(packet, 0, (jsize) out.size(), out.data());
    return packet;
}

extern "C" {

JNIEXPORT jbyteArray JNICALL
Java_kr_welletia_petronefpv2_NetworkManager_requestControl(JNIEnv *env, jobject, jint leftX, jint leftY, jint rightX, jint rightY) {
    return frame(env, 'C', {leftX, leftY, rightX, rightY});
}

JNIEXPORT jbyteArray JNICALL
Java_kr_welletia_petronefpv2_NetworkManager_requestAck(JNIEnv *env, jobject) {
    return frame(env, 'A', {});
}

JNIEXPORT jbyteArray JNICALL
Java_kr_welletia_petronefpv2_NetworkManager_requestTakeoff(JNIEnv *env, jobject) {
    return frame(env, 'T', {});
}

JNIEXPORT jbyteArray JNICALL
Java_kr_welletia_petronefpv2_NetworkManager_requestLanding(JNIEnv *env, jobject) {
    return frame(env, 'L', {});
}

JNIEXPORT jbyteArray JNICALL
Java_kr_welletia_petronefpv2_NetworkManager_requestEmStop(JNIEnv *env, jobject) {
    return frame(env, 'E', {});
}

JNIEXPORT jbyteArray JNICALL
Java_kr_welletia_petronefpv2_NetworkManager_setTrimMode(JNIEnv *env, jobject, jint throttle, jint pitch, jint roll, jint yaw, jint wheel) {
    return frame(env, 'R', {throttle, pitch, roll, yaw, wheel});
}

JNIEXPORT jbyteArray JNICALL
Java_kr_welletia_petronefpv2_NetworkManager_requestChangeColorArm(JNIEnv *env, jobject, jint red, jint green, jint blue) {
    return frame(env, 'K', {red, green, blue});
}

JNIEXPORT jbyteArray JNICALL
Java_kr_welletia_petronefpv2_NetworkManager_setAxisMode(JNIEnv *env, jobject, jboolean absolute) {
    return frame(env, 'X', {absolute ? 1 : 0});
}

JNIEXPORT jbyteArray JNICALL
Java_kr_welletia_petronefpv2_NetworkManager_requestDriveStop(JNIEnv *env, jobject) {
    return frame(env, 'D', {});
}

JNIEXPORT jbyteArray JNICALL
Java_kr_welletia_petronefpv2_NetworkManager_setPetroneMode(JNIEnv *env, jobject, jint mode) {
    return frame(env, 'M', {mode});
}

}
