/*
 * JNI library "LiteZip": the natives of com.belralor.zip.LiteZip, over minizip. Reading and
 * writing keep separate state and errors. Passwords use zip's traditional encryption.
 */
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <zlib.h>
#include <unzip.h>
#include <zip.h>
#include <crypt.h>

#define LZ_OK 0
#define LZ_ERR_OPEN 1
#define LZ_ERR_NOT_OPEN 2
#define LZ_ERR_NO_ENTRY 3
#define LZ_ERR_PASSWORD 4
#define LZ_ERR_READ 5
#define LZ_ERR_WRITE 6

#define PATH_LEN 4096

static const char *messages[] = {
    "", "cannot open the archive", "no archive is open", "no such entry",
    "wrong password or damaged entry", "cannot read the entry or file", "cannot write the file"
};

static unzFile gUnzip = NULL;
static char gUnzipPassword[256];
static char gBaseFolder[PATH_LEN] = ".";
static int gUnzipError = LZ_OK;

static zipFile gZip = NULL;
static char gZipPassword[256];
static int gZipCreated = 0;
static int gZipError = LZ_OK;

static int unzipResult(int error) {
    gUnzipError = error;
    return error == LZ_OK;
}

static int zipResult(int error) {
    gZipError = error;
    return error == LZ_OK;
}

/* Copies a Java string into buffer; null gives "". */
static void copyString(JNIEnv *env, jstring value, char *buffer, size_t size) {
    buffer[0] = '\0';
    if (value != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        snprintf(buffer, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
}

static void makeFolders(char *path) {
    for (char *p = path + 1; *p; p++) {
        if (*p == '/') {
            *p = '\0';
            mkdir(path, 0755);
            *p = '/';
        }
    }
}

static int currentInfo(unz_file_info64 *info, char *name, size_t size) {
    return gUnzip != NULL && unzGetCurrentFileInfo64(gUnzip, info, name, size, NULL, 0, NULL, 0) == UNZ_OK;
}

/*
 * The CRC table as crypt.h's key schedule reads it: its entries are unsigned long, zlib's are
 * z_crc_t, which is narrower on 64-bit machines, so the table is copied rather than cast.
 */
static const unsigned long *cryptTable(void) {
    static unsigned long table[256];
    const z_crc_t *crcTable = get_crc_table();
    for (int i = 0; i < 256; i++) {
        table[i] = crcTable[i];
    }
    return table;
}

/*
 * Decrypts an entry of zip's traditional encryption: the raw data is a 12-byte header whose last
 * byte must match the CRC's high byte (a wrong password shows there), then the compressed bytes.
 */
static int decryptCurrent(const unz_file_info64 *info, unsigned char *out) {
    int method, level;
    if (unzOpenCurrentFile2(gUnzip, &method, &level, 1) != UNZ_OK) {
        return LZ_ERR_READ;
    }
    size_t rawLength = (size_t) info->compressed_size;
    unsigned char *raw = malloc(rawLength + 1);
    int read = rawLength == 0 ? 0 : unzReadCurrentFile(gUnzip, raw, (unsigned) rawLength);
    unzCloseCurrentFile(gUnzip);
    int error = (read < 0 || (size_t) read != rawLength || rawLength < 12) ? LZ_ERR_READ : LZ_OK;

    unsigned long keys[3];
    const unsigned long *table = cryptTable();
    init_keys(gUnzipPassword, keys, table);
    for (size_t i = 0; error == LZ_OK && i < rawLength; i++) {
        zdecode(keys, table, raw[i]);
    }
    unsigned char check = (info->flag & 8) ? (unsigned char) (info->dosDate >> 8) : (unsigned char) (info->crc >> 24);
    if (error == LZ_OK && raw[11] != check) {
        error = LZ_ERR_PASSWORD;
    }
    size_t length = (size_t) info->uncompressed_size;
    if (error == LZ_OK && method == Z_DEFLATED) {
        z_stream stream;
        memset(&stream, 0, sizeof(stream));
        inflateInit2(&stream, -MAX_WBITS);
        stream.next_in = raw + 12;
        stream.avail_in = (uInt) (rawLength - 12);
        stream.next_out = out;
        stream.avail_out = (uInt) length;
        int status = inflate(&stream, Z_FINISH);
        inflateEnd(&stream);
        if (status != Z_STREAM_END || stream.total_out != length) {
            error = LZ_ERR_PASSWORD;
        }
    } else if (error == LZ_OK) {
        if (rawLength - 12 != length) {
            error = LZ_ERR_PASSWORD;
        } else {
            memcpy(out, raw + 12, length);
        }
    }
    free(raw);
    if (error == LZ_OK && crc32(0L, out, (uInt) length) != info->crc) {
        error = LZ_ERR_PASSWORD;
    }
    return error;
}

/* Reads the whole current entry into a new buffer; the CRC check at the end finds damaged data. */
static int readCurrent(unsigned char **data, size_t *length) {
    unz_file_info64 info;
    char name[PATH_LEN];
    if (!currentInfo(&info, name, sizeof(name))) {
        return LZ_ERR_NOT_OPEN;
    }
    *length = (size_t) info.uncompressed_size;
    *data = malloc(*length + 1);
    int error = LZ_OK;
    if (info.flag & 1) {
        error = gUnzipPassword[0] == '\0' ? LZ_ERR_PASSWORD : decryptCurrent(&info, *data);
    } else if (unzOpenCurrentFile(gUnzip) != UNZ_OK) {
        error = LZ_ERR_READ;
    } else {
        size_t done = 0;
        int read = 1;
        while (done < *length && (read = unzReadCurrentFile(gUnzip, *data + done, (unsigned) (*length - done))) > 0) {
            done += read;
        }
        if (unzCloseCurrentFile(gUnzip) != UNZ_OK || read < 0 || done != *length) {
            error = LZ_ERR_READ;
        }
    }
    if (error != LZ_OK) {
        free(*data);
        *data = NULL;
    }
    return error;
}

static int extractCurrent(void) {
    unz_file_info64 info;
    char name[PATH_LEN];
    char path[2 * PATH_LEN];
    if (!currentInfo(&info, name, sizeof(name))) {
        return LZ_ERR_NOT_OPEN;
    }
    snprintf(path, sizeof(path), "%s/%s", gBaseFolder, name);
    makeFolders(path);
    size_t length = strlen(name);
    if (length > 0 && name[length - 1] == '/') {
        mkdir(path, 0755);
        return LZ_OK;
    }
    unsigned char *data;
    int error = readCurrent(&data, &length);
    if (error != LZ_OK) {
        return error;
    }
    FILE *file = fopen(path, "wb");
    int written = file != NULL && fwrite(data, 1, length, file) == length;
    if (file != NULL) {
        written = (fclose(file) == 0) && written;
    }
    free(data);
    return written ? LZ_OK : LZ_ERR_WRITE;
}

JNIEXPORT jboolean JNICALL Java_com_belralor_zip_LiteZip_closeUnZipFile(JNIEnv *env, jobject self) {
    if (gUnzip == NULL) {
        return unzipResult(LZ_ERR_NOT_OPEN);
    }
    unzClose(gUnzip);
    gUnzip = NULL;
    return unzipResult(LZ_OK);
}

JNIEXPORT jboolean JNICALL Java_com_belralor_zip_LiteZip_openUnZipFile(JNIEnv *env, jobject self, jstring zip, jstring password) {
    char path[PATH_LEN];
    if (gUnzip != NULL) {
        Java_com_belralor_zip_LiteZip_closeUnZipFile(env, self);
    }
    copyString(env, zip, path, sizeof(path));
    copyString(env, password, gUnzipPassword, sizeof(gUnzipPassword));
    gUnzip = unzOpen64(path);
    if (gUnzip == NULL) {
        return unzipResult(LZ_ERR_OPEN);
    }
    unzGoToFirstFile(gUnzip);
    return unzipResult(LZ_OK);
}

JNIEXPORT jboolean JNICALL Java_com_belralor_zip_LiteZip_isOpenUnZipFile(JNIEnv *env, jobject self) {
    return gUnzip != NULL;
}

JNIEXPORT jboolean JNICALL Java_com_belralor_zip_LiteZip_setUnzipBaseFolder(JNIEnv *env, jobject self, jstring unzipBase) {
    copyString(env, unzipBase, gBaseFolder, sizeof(gBaseFolder));
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_belralor_zip_LiteZip_getUnZipItemCount(JNIEnv *env, jobject self) {
    unz_global_info64 info;
    if (gUnzip == NULL || unzGetGlobalInfo64(gUnzip, &info) != UNZ_OK) {
        return 0;
    }
    return (jint) info.number_entry;
}

JNIEXPORT jboolean JNICALL Java_com_belralor_zip_LiteZip_setIndexUnZipItem(JNIEnv *env, jobject self, jint index) {
    if (gUnzip == NULL) {
        return unzipResult(LZ_ERR_NOT_OPEN);
    }
    int status = index < 0 ? UNZ_END_OF_LIST_OF_FILE : unzGoToFirstFile(gUnzip);
    for (int i = 0; i < index && status == UNZ_OK; i++) {
        status = unzGoToNextFile(gUnzip);
    }
    if (status != UNZ_OK) {
        unzGoToFirstFile(gUnzip);
        return unzipResult(LZ_ERR_NO_ENTRY);
    }
    return unzipResult(LZ_OK);
}

JNIEXPORT jboolean JNICALL Java_com_belralor_zip_LiteZip_findUnZipItem(JNIEnv *env, jobject self, jstring name) {
    char entry[PATH_LEN];
    if (gUnzip == NULL) {
        return unzipResult(LZ_ERR_NOT_OPEN);
    }
    copyString(env, name, entry, sizeof(entry));
    return unzipResult(unzLocateFile(gUnzip, entry, 1) == UNZ_OK ? LZ_OK : LZ_ERR_NO_ENTRY);
}

JNIEXPORT jstring JNICALL Java_com_belralor_zip_LiteZip_getPathNameUnZipItem(JNIEnv *env, jobject self) {
    unz_file_info64 info;
    char name[PATH_LEN];
    if (!currentInfo(&info, name, sizeof(name))) {
        return NULL;
    }
    return (*env)->NewStringUTF(env, name);
}

JNIEXPORT jstring JNICALL Java_com_belralor_zip_LiteZip_getNameUnZipItem(JNIEnv *env, jobject self) {
    unz_file_info64 info;
    char name[PATH_LEN];
    if (!currentInfo(&info, name, sizeof(name))) {
        return NULL;
    }
    size_t length = strlen(name);
    if (length > 0 && name[length - 1] == '/') {
        name[length - 1] = '\0';
    }
    char *last = strrchr(name, '/');
    return (*env)->NewStringUTF(env, last == NULL ? name : last + 1);
}

JNIEXPORT jboolean JNICALL Java_com_belralor_zip_LiteZip_isUnZipItemFolder(JNIEnv *env, jobject self) {
    unz_file_info64 info;
    char name[PATH_LEN];
    if (!currentInfo(&info, name, sizeof(name))) {
        return JNI_FALSE;
    }
    size_t length = strlen(name);
    return length > 0 && name[length - 1] == '/';
}

JNIEXPORT jboolean JNICALL Java_com_belralor_zip_LiteZip_createFileSystemUnZipItem(JNIEnv *env, jobject self) {
    return unzipResult(extractCurrent());
}

JNIEXPORT jbyteArray JNICALL Java_com_belralor_zip_LiteZip_createMemoryUnZipItem(JNIEnv *env, jobject self) {
    unsigned char *data;
    size_t length;
    if (!unzipResult(readCurrent(&data, &length))) {
        return NULL;
    }
    jbyteArray result = (*env)->NewByteArray(env, (jsize) length);
    (*env)->SetByteArrayRegion(env, result, 0, (jsize) length, (const jbyte *) data);
    free(data);
    return result;
}

JNIEXPORT jboolean JNICALL Java_com_belralor_zip_LiteZip_createFullUnZipItem(JNIEnv *env, jobject self) {
    if (gUnzip == NULL) {
        return unzipResult(LZ_ERR_NOT_OPEN);
    }
    int error = LZ_OK;
    int status = unzGoToFirstFile(gUnzip);
    while (status == UNZ_OK && error == LZ_OK) {
        error = extractCurrent();
        status = unzGoToNextFile(gUnzip);
    }
    unzGoToFirstFile(gUnzip);
    return unzipResult(error);
}

JNIEXPORT jboolean JNICALL Java_com_belralor_zip_LiteZip_openOnceAllUnZipFile(JNIEnv *env, jobject self, jstring zip, jstring unzipBase, jstring password) {
    if (!Java_com_belralor_zip_LiteZip_openUnZipFile(env, self, zip, password)) {
        return JNI_FALSE;
    }
    Java_com_belralor_zip_LiteZip_setUnzipBaseFolder(env, self, unzipBase);
    int error = Java_com_belralor_zip_LiteZip_createFullUnZipItem(env, self) ? LZ_OK : gUnzipError;
    Java_com_belralor_zip_LiteZip_closeUnZipFile(env, self);
    return unzipResult(error);
}

JNIEXPORT jint JNICALL Java_com_belralor_zip_LiteZip_getUnZipResultError(JNIEnv *env, jobject self) {
    return gUnzipError;
}

JNIEXPORT jstring JNICALL Java_com_belralor_zip_LiteZip_getUnZipResultErrorMsg(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, messages[gUnzipError]);
}

/* ---- writing ---- */

/*
 * Adds an entry dated with the given time. With a password it is deflated and encrypted here and
 * written raw, because minizip's own encryption reads zlib's CRC table at the wrong width on
 * 64-bit machines.
 */
static int addEntry(const char *name, const unsigned char *data, size_t length, time_t modified) {
    if (gZip == NULL) {
        return LZ_ERR_NOT_OPEN;
    }
    zip_fileinfo info;
    memset(&info, 0, sizeof(info));
    struct tm date;
    localtime_r(&modified, &date);
    info.tmz_date.tm_sec = date.tm_sec;
    info.tmz_date.tm_min = date.tm_min;
    info.tmz_date.tm_hour = date.tm_hour;
    info.tmz_date.tm_mday = date.tm_mday;
    info.tmz_date.tm_mon = date.tm_mon;
    info.tmz_date.tm_year = date.tm_year + 1900;
    unsigned long crc = crc32(0L, data, (uInt) length);
    if (gZipPassword[0] == '\0') {
        if (zipOpenNewFileInZip64(gZip, name, &info, NULL, 0, NULL, 0, NULL, Z_DEFLATED, Z_DEFAULT_COMPRESSION,
                length >= 0xffffffffu) != ZIP_OK) {
            return LZ_ERR_WRITE;
        }
        int written = length == 0 || zipWriteInFileInZip(gZip, data, (unsigned) length) == ZIP_OK;
        written = (zipCloseFileInZip(gZip) == ZIP_OK) && written;
        return written ? LZ_OK : LZ_ERR_WRITE;
    }

    uLong bound = compressBound((uLong) length) + 12;
    unsigned char *out = malloc(bound + 12);
    z_stream stream;
    memset(&stream, 0, sizeof(stream));
    deflateInit2(&stream, Z_DEFAULT_COMPRESSION, Z_DEFLATED, -MAX_WBITS, DEF_MEM_LEVEL, Z_DEFAULT_STRATEGY);
    stream.next_in = (Bytef *) data;
    stream.avail_in = (uInt) length;
    stream.next_out = out + 12;
    stream.avail_out = (uInt) bound;
    int status = deflate(&stream, Z_FINISH);
    size_t compressed = stream.total_out;
    deflateEnd(&stream);
    if (status != Z_STREAM_END) {
        free(out);
        return LZ_ERR_WRITE;
    }
    /* The header is random but for its last byte, the CRC's high byte that a reader checks. */
    for (int i = 0; i < 11; i++) {
        out[i] = (unsigned char) rand();
    }
    out[11] = (unsigned char) (crc >> 24);
    unsigned long keys[3];
    const unsigned long *table = cryptTable();
    int t;
    init_keys(gZipPassword, keys, table);
    for (size_t i = 0; i < compressed + 12; i++) {
        out[i] = (unsigned char) zencode(keys, table, out[i], t);
    }
    int written = zipOpenNewFileInZip4_64(gZip, name, &info, NULL, 0, NULL, 0, NULL, Z_DEFLATED, Z_DEFAULT_COMPRESSION, 1,
            -MAX_WBITS, DEF_MEM_LEVEL, Z_DEFAULT_STRATEGY, NULL, 0, 0, 1, length >= 0xffffffffu) == ZIP_OK;
    written = written && zipWriteInFileInZip(gZip, out, (unsigned) (compressed + 12)) == ZIP_OK;
    written = (zipCloseFileInZipRaw64(gZip, length, crc) == ZIP_OK) && written;
    free(out);
    return written ? LZ_OK : LZ_ERR_WRITE;
}

static int addDiskFile(const char *file, const char *name) {
    FILE *in = fopen(file, "rb");
    if (in == NULL) {
        return LZ_ERR_READ;
    }
    fseek(in, 0, SEEK_END);
    long length = ftell(in);
    fseek(in, 0, SEEK_SET);
    unsigned char *data = malloc(length > 0 ? length : 1);
    size_t read = fread(data, 1, length, in);
    struct stat st;
    int error = read == (size_t) length && fstat(fileno(in), &st) == 0 ? addEntry(name, data, length, st.st_mtime) : LZ_ERR_READ;
    fclose(in);
    free(data);
    return error;
}

static int addDiskFolder(const char *folder, const char *name) {
    char entry[PATH_LEN];
    struct stat st;
    DIR *dir = opendir(folder);
    if (dir == NULL) {
        return LZ_ERR_READ;
    }
    fstat(dirfd(dir), &st);
    snprintf(entry, sizeof(entry), "%s/", name);
    int error = addEntry(entry, (const unsigned char *) "", 0, st.st_mtime);
    struct dirent *item;
    while (error == LZ_OK && (item = readdir(dir)) != NULL) {
        if (strcmp(item->d_name, ".") == 0 || strcmp(item->d_name, "..") == 0) {
            continue;
        }
        char path[PATH_LEN];
        snprintf(path, sizeof(path), "%s/%s", folder, item->d_name);
        snprintf(entry, sizeof(entry), "%s/%s", name, item->d_name);
        if (stat(path, &st) != 0) {
            error = LZ_ERR_READ;
        } else if (S_ISDIR(st.st_mode)) {
            error = addDiskFolder(path, entry);
        } else {
            error = addDiskFile(path, entry);
        }
    }
    closedir(dir);
    return error;
}

static const char *baseName(const char *path) {
    const char *last = strrchr(path, '/');
    return last == NULL ? path : last + 1;
}

JNIEXPORT jboolean JNICALL Java_com_belralor_zip_LiteZip_closeZipFile(JNIEnv *env, jobject self) {
    if (gZip == NULL) {
        return zipResult(LZ_ERR_NOT_OPEN);
    }
    int closed = zipClose(gZip, NULL) == ZIP_OK;
    gZip = NULL;
    return zipResult(closed ? LZ_OK : LZ_ERR_WRITE);
}

JNIEXPORT jboolean JNICALL Java_com_belralor_zip_LiteZip_createZipFile(JNIEnv *env, jobject self, jstring zip, jstring password) {
    char path[PATH_LEN];
    if (gZip != NULL) {
        Java_com_belralor_zip_LiteZip_closeZipFile(env, self);
    }
    copyString(env, zip, path, sizeof(path));
    copyString(env, password, gZipPassword, sizeof(gZipPassword));
    gZip = zipOpen64(path, APPEND_STATUS_CREATE);
    gZipCreated = gZip != NULL;
    return zipResult(gZipCreated ? LZ_OK : LZ_ERR_OPEN);
}

JNIEXPORT jboolean JNICALL Java_com_belralor_zip_LiteZip_isCreateZipFile(JNIEnv *env, jobject self) {
    return gZipCreated;
}

JNIEXPORT jboolean JNICALL Java_com_belralor_zip_LiteZip_isOpenZipFile(JNIEnv *env, jobject self) {
    return gZip != NULL;
}

JNIEXPORT jboolean JNICALL Java_com_belralor_zip_LiteZip_addZipFile__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2(
        JNIEnv *env, jobject self, jstring file, jstring dir, jstring saveName) {
    char path[PATH_LEN], folder[PATH_LEN], name[PATH_LEN], entry[2 * PATH_LEN + 1];
    copyString(env, file, path, sizeof(path));
    copyString(env, dir, folder, sizeof(folder));
    copyString(env, saveName, name, sizeof(name));
    if (folder[0] != '\0') {
        snprintf(entry, sizeof(entry), "%s/%s", folder, name);
    } else {
        snprintf(entry, sizeof(entry), "%s", name);
    }
    return zipResult(addDiskFile(path, entry));
}

JNIEXPORT jboolean JNICALL Java_com_belralor_zip_LiteZip_addZipFile__Ljava_lang_String_2Ljava_lang_String_2(
        JNIEnv *env, jobject self, jstring file, jstring dir) {
    char path[PATH_LEN];
    copyString(env, file, path, sizeof(path));
    jstring name = (*env)->NewStringUTF(env, baseName(path));
    return Java_com_belralor_zip_LiteZip_addZipFile__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2(env, self, file, dir, name);
}

JNIEXPORT jboolean JNICALL Java_com_belralor_zip_LiteZip_addZipFile__Ljava_lang_String_2(JNIEnv *env, jobject self, jstring file) {
    return Java_com_belralor_zip_LiteZip_addZipFile__Ljava_lang_String_2Ljava_lang_String_2(env, self, file, NULL);
}

JNIEXPORT jboolean JNICALL Java_com_belralor_zip_LiteZip_addZipFolder(JNIEnv *env, jobject self, jstring folder) {
    char path[PATH_LEN];
    copyString(env, folder, path, sizeof(path));
    size_t length = strlen(path);
    while (length > 1 && path[length - 1] == '/') {
        path[--length] = '\0';
    }
    return zipResult(addDiskFolder(path, baseName(path)));
}

JNIEXPORT jboolean JNICALL Java_com_belralor_zip_LiteZip_addZipBuffer(JNIEnv *env, jobject self, jstring buffer, jstring name, jbyteArray array) {
    char entry[PATH_LEN];
    copyString(env, name, entry, sizeof(entry));
    int error;
    if (array != NULL) {
        jsize length = (*env)->GetArrayLength(env, array);
        jbyte *bytes = (*env)->GetByteArrayElements(env, array, NULL);
        error = addEntry(entry, (const unsigned char *) bytes, length, time(NULL));
        (*env)->ReleaseByteArrayElements(env, array, bytes, JNI_ABORT);
    } else {
        const char *text = buffer == NULL ? "" : (*env)->GetStringUTFChars(env, buffer, NULL);
        error = addEntry(entry, (const unsigned char *) text, strlen(text), time(NULL));
        if (buffer != NULL) {
            (*env)->ReleaseStringUTFChars(env, buffer, text);
        }
    }
    return zipResult(error);
}

JNIEXPORT jint JNICALL Java_com_belralor_zip_LiteZip_getZipResultError(JNIEnv *env, jobject self) {
    return gZipError;
}

JNIEXPORT jstring JNICALL Java_com_belralor_zip_LiteZip_getZipResultErrorMsg(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, messages[gZipError]);
}
