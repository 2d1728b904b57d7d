/*
 * Stand-in for the native WSQ library WSQ_library_jniexport32, which can't be had here.
 * Each native of alrivio.WSQ_library that the dialog calls hands its arguments to the static
 * method of the same name and signature in wsqstub.WsqLibrary and returns what that returns.
 * A Java exception thrown there stays pending and reaches the caller.
 */
#include <jni.h>

static jmethodID stub_method(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
    *cls = (*env)->FindClass(env, "wsqstub/WsqLibrary");
    if (*cls == NULL)
        return NULL;
    return (*env)->GetStaticMethodID(env, *cls, name, sig);
}

#define STUB(name, sig) jclass cls; jmethodID mid = stub_method(env, &cls, name, sig); if (mid == NULL) return 0

JNIEXPORT jint JNICALL Java_alrivio_WSQ_1library_RegisterWSQ(JNIEnv *env, jclass self)
{
    STUB("RegisterWSQ", "()I");
    return (*env)->CallStaticIntMethod(env, cls, mid);
}

JNIEXPORT jintArray JNICALL Java_alrivio_WSQ_1library_CreateBMPFromFile(JNIEnv *env, jclass self, jintArray pD, jstring fileName)
{
    STUB("CreateBMPFromFile", "([ILjava/lang/String;)[I");
    return (jintArray) (*env)->CallStaticObjectMethod(env, cls, mid, pD, fileName);
}

JNIEXPORT jint JNICALL Java_alrivio_WSQ_1library_SaveBMPToFile(JNIEnv *env, jclass self, jintArray pD, jint cx, jint cy, jstring fileName, jint compression)
{
    STUB("SaveBMPToFile", "([IIILjava/lang/String;I)I");
    return (*env)->CallStaticIntMethod(env, cls, mid, pD, cx, cy, fileName, compression);
}

JNIEXPORT jstring JNICALL Java_alrivio_WSQ_1library_ReadWSQ_1comment(JNIEnv *env, jclass self)
{
    STUB("ReadWSQ_comment", "()Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, cls, mid);
}

JNIEXPORT jbyteArray JNICALL Java_alrivio_WSQ_1library_WSQ_1decode_1stream(JNIEnv *env, jclass self, jbyteArray wsq, jintArray props)
{
    STUB("WSQ_decode_stream", "([B[I)[B");
    return (jbyteArray) (*env)->CallStaticObjectMethod(env, cls, mid, wsq, props);
}

JNIEXPORT jintArray JNICALL Java_alrivio_WSQ_1library_CreateBMPFromWSQByteArray(JNIEnv *env, jclass self, jintArray pD, jbyteArray wsq)
{
    STUB("CreateBMPFromWSQByteArray", "([I[B)[I");
    return (jintArray) (*env)->CallStaticObjectMethod(env, cls, mid, pD, wsq);
}

JNIEXPORT jbyteArray JNICALL Java_alrivio_WSQ_1library_WSQ_1encode_1stream(JNIEnv *env, jclass self, jbyteArray bitmap, jint width, jint height, jdouble bitrate, jint ppi, jstring comment)
{
    STUB("WSQ_encode_stream", "([BIIDILjava/lang/String;)[B");
    return (jbyteArray) (*env)->CallStaticObjectMethod(env, cls, mid, bitmap, width, height, bitrate, ppi, comment);
}
