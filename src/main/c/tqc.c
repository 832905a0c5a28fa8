/*
 * libtqc: native half of com.cybelio.tqccloud.utils.JniUtils.
 * getRequestString: AES key for a message key (64-bit FNV-1a of its UTF-8 bytes, 16 lowercase hex digits).
 * getrlString / getrvString: the app's halves of the two RSA key pairs (Base64 X.509 public, Base64 PKCS#8 private).
 * z: signature check; "z" only when the APK's first signing certificate has the release SHA-256 digest.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

/* SHA-256 of the release signing certificate, lowercase hex. */
static const char RELEASE_CERT_SHA256[] =
    "ca32c665113ce44e4eb73e4d4714a6bb13a35b4db9379b02f72f4c0b18bcd1e0";

static const char RL_PUBLIC[] =
    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA4GblWnVjRcOUJIsohqOfIIVg9iICpv3p"
    "9mnCujTXv5Tq6pP+EjtA12y1YPcTyI8XBQPg4OswQLE7IMC9YvrENoe5mHmMEaUX8xy6M8bI5sFJ"
    "wr8BEDHSdMl5gUEl5vOJp2k2Ib0RQNJ+uQ6HKgwHRM9M2oZXXBmXFLE0KPuLgM9BjxdTCLInvgVZ"
    "zdGH1a+nVLfjtRUHdwW6c49zLjbujBPqmZBuCCVD4HZUI29z9W8BgSani2Fse0DtBoZ/KGigJ9NW"
    "re6O5a9zPrYUL6nyHg+ICUZPZyYXu6M7LKCf1YqfzXiAuGD7yERm8Fgg+vkYebqMOkM43fwTThJx"
    "i70poQIDAQAB";

static const char RV_PRIVATE[] =
    "MIIEvgIBADANBgkqhkiG9w0BAQEFAASCBKgwggSkAgEAAoIBAQCu1B7Q1vmueOINTnNp/ydNgTNn"
    "HALkY0SqqQCM/fJUSSbH9uRZvMljPEtSuryQwRWqbfSxZOaMLC13FFkz/7CRgmlyL+LEKkdTseYH"
    "A0xPK7+aZxjbbz6xk+iNyK4r8NgOwkltfrdSlRRnue3g0FH4xGzFBhUI8gUB2E5hWnyoKOKSRM52"
    "Ng+ueEOV1kd+ilpZYWdZRi1YZGztIve4QuraXc3aK9RcgizWbOGH5Tb8P6OBdDb6UmENS0LPbY4V"
    "rdvFuSiu12uQEOGznjKc7udF0TkfnoOVIXvz16To1Jm5dtB33WWUT4ppt4Esvx+/gDzcvtqkRzah"
    "/KmfmwCVzHUVAgMBAAECggEAUFM3gV50Q1xZCCIWVwobZbnKA0LUdVjCsOKLVTxMPbuKbO+bxTs/"
    "EDAgr3cKsjt0l+SDO4oPfzHBBeg8f+6nkoNnrUYhG14NfX/MH0a9pdaE5w0dV5zKIk7B13rvw1Ka"
    "AlXz5LIGypOiV3IOwG8WaoTdMLz1pzGDaXCXupUXly7GgJXEtMJhy7GN2tddGi4kh1FnaPL1H5Qr"
    "ViUzMNetn8WGKcaYOhJjIGDMKeVHPgImwW9DZX+uLatZEUo8fRBv7FRHZo7bKuoGkFcMqgTKHO0J"
    "fRBqxIkCjaFNMTNlGAZ+3rtZn288FfrzTL7noOLxion14rKLkIVfT9epIAD8VQKBgQDoXeXkxZj6"
    "d2wcA27XlxkN7KumVRQFhHavIWAL5S3QY+YxwkSROAnIQ1MiyBOtbUUaXDetK6GTAyIyX7YBT/zp"
    "4h0EHb584DmyPCnKBHnV63WqYFDhRy+YFNy37w6F+lR/TZXvmXk09tuE0I6I/sFqLNbpNRDEPhH9"
    "765mbHFbPwKBgQDAnBu8r1rFowbeyLH3DcRWvfRY213lqWQsWgb50XoInzuCshqdFAFj8o1BaKLy"
    "JWp/upjndSPFHBhK0Dgd/X+GCUndLYv3ECx2s2NCoCXLkD/woxPsuMgGsHNdYhqQ95k3eHXlJMll"
    "47RUpWxYaz7kQaQT2CxV/CbdiClDa3T+qwKBgQCFB7zmDHpYaqZqI00CAG9HmYdr4qljv0JzYRgr"
    "tzlTZN4U/rNisEJpdKHT99fMIhK91K3LZn9KOzEIxeLdPX3+KIWUJbM4quZdNDR4g7d80SC8OggT"
    "8T0+RDNY2nPmIDrf5vtAAQ1zVSC4GO6BX9g7gRBI0yiWMTL7voyJ9uuu4QKBgDqjTA51lDz3FPBe"
    "SU/dcRi3W9xxbHSuzUBzaAxGKdDWKVfwwQlxPbsf7MEtCe6OVY3tUP+mOe2YUAz2tx7qPhigW0xq"
    "wWHGGsNIeb+e4eLHV6/69eXrm3nt3jFf3Jalyo+IrNvGB0ptuEjM099XRx5WnY0tEtJaobpv6aAM"
    "5uFhAoGBAMxa3SO8wiXXMRQYp8gfdAJoK45Fb5TqWRTwgnKzsa0odru7cfl09edRO2CRlUmhPfrs"
    "f6x7EABUmQExGXJ8zzzETxJ6pa/4aa/KyrA1cJVooJAvHN1QW357gfAgbJB1EpD8VI3GXdonT9n7"
    "P7Zye9D/uW7+mz78r3T8+h+i1Pfi";

JNIEXPORT jstring JNICALL
Java_com_cybelio_tqccloud_utils_JniUtils_getRequestString(JNIEnv *env, jclass cls, jstring mk)
{
    jclass strCls;
    jmethodID getBytes;
    jbyteArray bytes;
    jsize n, i;
    jbyte *p;
    uint64_t h = 0xcbf29ce484222325ULL;
    char out[17];
    static const char hex[] = "0123456789abcdef";

    if (mk == NULL)
        return NULL;
    strCls = (*env)->FindClass(env, "java/lang/String");
    getBytes = (*env)->GetMethodID(env, strCls, "getBytes", "(Ljava/lang/String;)[B");
    bytes = (jbyteArray) (*env)->CallObjectMethod(env, mk, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
    if ((*env)->ExceptionCheck(env) || bytes == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    n = (*env)->GetArrayLength(env, bytes);
    p = (*env)->GetByteArrayElements(env, bytes, NULL);
    for (i = 0; i < n; i++) {
        h ^= (uint8_t) p[i];
        h *= 0x100000001b3ULL;
    }
    (*env)->ReleaseByteArrayElements(env, bytes, p, JNI_ABORT);
    for (i = 15; i >= 0; i--) {
        out[i] = hex[h & 0xf];
        h >>= 4;
    }
    out[16] = '\0';
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL
Java_com_cybelio_tqccloud_utils_JniUtils_getrlString(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, RL_PUBLIC);
}

JNIEXPORT jstring JNICALL
Java_com_cybelio_tqccloud_utils_JniUtils_getrvString(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, RV_PRIVATE);
}

/* Any pending exception or missing value makes the check fail. */
#define CHECK(x) if ((*env)->ExceptionCheck(env) || !(x)) goto refuse

JNIEXPORT jstring JNICALL
Java_com_cybelio_tqccloud_utils_JniUtils_z(JNIEnv *env, jclass cls, jobject context)
{
    jclass c;
    jobject pm, name, info, sig, md;
    jobjectArray sigs;
    jbyteArray der, digest;
    jfieldID fid;
    jmethodID mid;
    jbyte d[32];
    char hexd[65];
    int i;
    static const char hex[] = "0123456789abcdef";

    CHECK(context);
    c = (*env)->GetObjectClass(env, context);
    mid = (*env)->GetMethodID(env, c, "getPackageManager", "()Landroid/content/pm/PackageManager;");
    CHECK(mid);
    pm = (*env)->CallObjectMethod(env, context, mid);
    CHECK(pm);
    mid = (*env)->GetMethodID(env, c, "getPackageName", "()Ljava/lang/String;");
    CHECK(mid);
    name = (*env)->CallObjectMethod(env, context, mid);
    CHECK(name);
    c = (*env)->GetObjectClass(env, pm);
    mid = (*env)->GetMethodID(env, c, "getPackageInfo", "(Ljava/lang/String;I)Landroid/content/pm/PackageInfo;");
    CHECK(mid);
    info = (*env)->CallObjectMethod(env, pm, mid, name, 64 /* GET_SIGNATURES */);
    CHECK(info);
    c = (*env)->GetObjectClass(env, info);
    fid = (*env)->GetFieldID(env, c, "signatures", "[Landroid/content/pm/Signature;");
    CHECK(fid);
    sigs = (jobjectArray) (*env)->GetObjectField(env, info, fid);
    CHECK(sigs && (*env)->GetArrayLength(env, sigs) > 0);
    sig = (*env)->GetObjectArrayElement(env, sigs, 0);
    CHECK(sig);
    c = (*env)->GetObjectClass(env, sig);
    mid = (*env)->GetMethodID(env, c, "toByteArray", "()[B");
    CHECK(mid);
    der = (jbyteArray) (*env)->CallObjectMethod(env, sig, mid);
    CHECK(der);
    c = (*env)->FindClass(env, "java/security/MessageDigest");
    CHECK(c);
    mid = (*env)->GetStaticMethodID(env, c, "getInstance", "(Ljava/lang/String;)Ljava/security/MessageDigest;");
    CHECK(mid);
    md = (*env)->CallStaticObjectMethod(env, c, mid, (*env)->NewStringUTF(env, "SHA-256"));
    CHECK(md);
    mid = (*env)->GetMethodID(env, c, "digest", "([B)[B");
    CHECK(mid);
    digest = (jbyteArray) (*env)->CallObjectMethod(env, md, mid, der);
    CHECK(digest && (*env)->GetArrayLength(env, digest) == 32);
    (*env)->GetByteArrayRegion(env, digest, 0, 32, d);
    for (i = 0; i < 32; i++) {
        hexd[2 * i] = hex[((uint8_t) d[i]) >> 4];
        hexd[2 * i + 1] = hex[d[i] & 0xf];
    }
    hexd[64] = '\0';
    if (strcmp(hexd, RELEASE_CERT_SHA256) == 0)
        return (*env)->NewStringUTF(env, "z");
refuse:
    (*env)->ExceptionClear(env);
    return (*env)->NewStringUTF(env, "n");
}
