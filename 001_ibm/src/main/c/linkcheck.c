/*
 * Native part of com.ibm.events.gaf.io.LinkCheck: answers whether a path is a
 * symbolic link. LinkCheck loads it from the path in the gaf.symlink.lib
 * property (the Native-Symlink-Library directive).
 */
#include <jni.h>
#include <errno.h>
#include <string.h>
#include <sys/stat.h>

/*
 * private native boolean nativeIsLink(String filepath) throws IOException;
 * The link itself is examined (lstat), not what it points to. A path that
 * cannot be examined, such as one that does not exist, throws IOException.
 */
JNIEXPORT jboolean JNICALL
Java_com_ibm_events_gaf_io_LinkCheck_nativeIsLink(JNIEnv *env, jobject self, jstring filepath)
{
    struct stat info;
    const char *path;
    int rc, error;

    path = (*env)->GetStringUTFChars(env, filepath, NULL);
    if (path == NULL)
        return JNI_FALSE; /* OutOfMemoryError is pending */
    rc = lstat(path, &info);
    error = errno;
    (*env)->ReleaseStringUTFChars(env, filepath, path);

    if (rc != 0) {
        jclass ioException = (*env)->FindClass(env, "java/io/IOException");
        if (ioException != NULL)
            (*env)->ThrowNew(env, ioException, strerror(error));
        return JNI_FALSE;
    }
    return S_ISLNK(info.st_mode) ? JNI_TRUE : JNI_FALSE;
}
