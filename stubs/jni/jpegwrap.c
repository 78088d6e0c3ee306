/*
 * Stand-in for the native library "jpegwrap" behind org.tormevex.turbo.JPEGLibEncoder (not
 * available): a JNI library over Debian's libjpeg. init opens the file and starts a baseline JPEG
 * of w x h; write reads the Bitmap's pixels row by row through Bitmap.getPixels (so it needs no
 * Android native graphics) and compresses them; close finishes the file. The handle is a direct
 * ByteBuffer over the encoder's state. write and close answer null when they succeed, else the
 * error text.
 */
#include <jni.h>
#include <setjmp.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <jpeglib.h>

#define QUALITY 95

typedef struct {
    struct jpeg_compress_struct cinfo;
    struct jpeg_error_mgr jerr;
    jmp_buf jump;
    char message[JMSG_LENGTH_MAX];
    FILE *file;
    int width;
    int height;
} Encoder;

static void on_error(j_common_ptr cinfo) {
    Encoder *encoder = (Encoder *) cinfo;
    (*cinfo->err->format_message)(cinfo, encoder->message);
    longjmp(encoder->jump, 1);
}

static Encoder *get_encoder(JNIEnv *env, jobject handle) {
    return handle == NULL ? NULL : (Encoder *) (*env)->GetDirectBufferAddress(env, handle);
}

static void release(Encoder *encoder) {
    jpeg_destroy_compress(&encoder->cinfo);
    if (encoder->file != NULL) {
        fclose(encoder->file);
    }
    free(encoder);
}

JNIEXPORT jobject JNICALL
Java_org_tormevex_turbo_JPEGLibEncoder_init(JNIEnv *env, jobject self, jstring filename, jint w, jint h) {
    if (filename == NULL || w <= 0 || h <= 0) {
        return NULL;
    }
    Encoder *encoder = calloc(1, sizeof(Encoder));
    if (encoder == NULL) {
        return NULL;
    }
    const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
    encoder->file = fopen(path, "wb");
    (*env)->ReleaseStringUTFChars(env, filename, path);
    if (encoder->file == NULL) {
        free(encoder);
        return NULL;
    }
    encoder->cinfo.err = jpeg_std_error(&encoder->jerr);
    encoder->jerr.error_exit = on_error;
    jpeg_create_compress(&encoder->cinfo);
    if (setjmp(encoder->jump)) {
        release(encoder);
        return NULL;
    }
    encoder->width = w;
    encoder->height = h;
    jpeg_stdio_dest(&encoder->cinfo, encoder->file);
    encoder->cinfo.image_width = (JDIMENSION) w;
    encoder->cinfo.image_height = (JDIMENSION) h;
    encoder->cinfo.input_components = 3;
    encoder->cinfo.in_color_space = JCS_RGB;
    jpeg_set_defaults(&encoder->cinfo);
    jpeg_set_quality(&encoder->cinfo, QUALITY, TRUE);
    jpeg_start_compress(&encoder->cinfo, TRUE);
    return (*env)->NewDirectByteBuffer(env, encoder, sizeof(Encoder));
}

JNIEXPORT jstring JNICALL
Java_org_tormevex_turbo_JPEGLibEncoder_write(JNIEnv *env, jobject self, jobject handle, jobject bitmap) {
    Encoder *encoder = get_encoder(env, handle);
    if (encoder == NULL) {
        return (*env)->NewStringUTF(env, "Null _handler");
    }
    if (bitmap == NULL) {
        return (*env)->NewStringUTF(env, "Null bitmap");
    }
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID getWidth = (*env)->GetMethodID(env, cls, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, cls, "getHeight", "()I");
    jmethodID getPixels = (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V");
    if (getWidth == NULL || getHeight == NULL || getPixels == NULL) {
        return NULL; /* a Java exception is pending */
    }
    jint w = (*env)->CallIntMethod(env, bitmap, getWidth);
    jint h = (*env)->CallIntMethod(env, bitmap, getHeight);
    if (w != encoder->width || h != encoder->height) {
        char text[96];
        snprintf(text, sizeof(text), "Bitmap is %dx%d, the file %dx%d", w, h, encoder->width, encoder->height);
        return (*env)->NewStringUTF(env, text);
    }
    if (encoder->cinfo.next_scanline != 0) {
        return (*env)->NewStringUTF(env, "Already written");
    }
    jintArray row = (*env)->NewIntArray(env, w);
    JSAMPLE *rgb = malloc((size_t) w * 3);
    if (row == NULL || rgb == NULL) {
        free(rgb);
        return (*env)->NewStringUTF(env, "Out of memory");
    }
    if (setjmp(encoder->jump)) {
        free(rgb);
        return (*env)->NewStringUTF(env, encoder->message);
    }
    for (jint y = 0; y < h; y++) {
        (*env)->CallVoidMethod(env, bitmap, getPixels, row, 0, w, 0, y, w, 1);
        if ((*env)->ExceptionCheck(env)) {
            free(rgb);
            return NULL;
        }
        jint *argb = (*env)->GetIntArrayElements(env, row, NULL);
        for (jint x = 0; x < w; x++) {
            rgb[x * 3] = (JSAMPLE) ((argb[x] >> 16) & 0xff);
            rgb[x * 3 + 1] = (JSAMPLE) ((argb[x] >> 8) & 0xff);
            rgb[x * 3 + 2] = (JSAMPLE) (argb[x] & 0xff);
        }
        (*env)->ReleaseIntArrayElements(env, row, argb, JNI_ABORT);
        JSAMPROW rows[1] = {rgb};
        jpeg_write_scanlines(&encoder->cinfo, rows, 1);
    }
    free(rgb);
    return NULL;
}

JNIEXPORT jstring JNICALL
Java_org_tormevex_turbo_JPEGLibEncoder_close(JNIEnv *env, jobject self, jobject handle) {
    Encoder *encoder = get_encoder(env, handle);
    if (encoder == NULL) {
        return (*env)->NewStringUTF(env, "Null _handler");
    }
    jstring result = NULL;
    if (setjmp(encoder->jump)) {
        result = (*env)->NewStringUTF(env, encoder->message);
    } else if (encoder->cinfo.next_scanline < encoder->cinfo.image_height) {
        jpeg_abort_compress(&encoder->cinfo);
        result = (*env)->NewStringUTF(env, "Image not complete");
    } else {
        jpeg_finish_compress(&encoder->cinfo);
    }
    if (fclose(encoder->file) != 0 && result == NULL) {
        result = (*env)->NewStringUTF(env, "Can't write the file");
    }
    encoder->file = NULL;
    jpeg_destroy_compress(&encoder->cinfo);
    free(encoder);
    return result;
}
