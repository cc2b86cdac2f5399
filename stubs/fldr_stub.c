/*
 * Stand-in for the native fast loader (libdmfldr_dll_java and the database server behind it),
 * which can't be had here. It implements the 14 native methods of com.norrolix.floader.Instance,
 * written from the calls of Instance and DataConvertor alone.
 *
 * The server is a directory; a table is a file in it that must already exist. A loaded row is one
 * line of the table file: its bound columns in ascending column number, separated by '|', NULL as
 * \N, strings as their bytes, raw bytes as hex, numbers in decimal.
 */
#include <jni.h>
#include <ctype.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>

#define FLDR_ATTR_SERVER 1
#define FLDR_ATTR_UID 2
#define FLDR_ATTR_PWD 3
#define FLDR_ATTR_TABLE 5
#define FLDR_ATTR_INSERT_ROWS 12
#define FLDR_ATTR_COMMIT_ROWS 13
#define FLDR_ATTR_PROCESS_ROWS 14
#define FLDR_ATTR_LOAD_MODE 31
#define NATTR 64

#define FN(name) JNICALL Java_com_norrolix_floader_Instance_fldr_1##name

typedef struct { char *p; size_t len, cap; } buf_t;

typedef struct { char *p; size_t len; } val_t;     /* p NULL: NULL value */

typedef struct bind {
    struct bind *next;
    int thread_id, col;
    jsize n;
    val_t *vals;
} bind_t;

typedef struct {
    pthread_mutex_t lock;
    char *attr[NATTR];
    char *ctrl_table;
    char *path;             /* the table file; set while initialized */
    char *err;
    bind_t *binds;
    buf_t held;             /* rows sent and not yet written */
    long held_rows, sent_rows, written_rows;
} inst_t;

static inst_t *get(jlong h) {
    return h == 0 || h == -1 ? NULL : (inst_t *)(intptr_t)h;
}

static void fail(inst_t *in, const char *fmt, ...) {
    va_list ap;
    free(in->err);
    in->err = malloc(512);
    va_start(ap, fmt);
    vsnprintf(in->err, 512, fmt, ap);
    va_end(ap);
}

static void put(buf_t *b, const char *s, size_t n) {
    if (b->len + n > b->cap) {
        b->cap = (b->len + n) * 2;
        b->p = realloc(b->p, b->cap);
    }
    memcpy(b->p + b->len, s, n);
    b->len += n;
}

static char *jdup(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *d = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return d;
}

static void free_binds(bind_t *b) {
    while (b) {
        bind_t *next = b->next;
        for (jsize i = 0; i < b->n; i++) free(b->vals[i].p);
        free(b->vals);
        free(b);
        b = next;
    }
}

/* bytes as they are (type 2) or as hex (type 1) */
static void set_bytes(val_t *v, const jbyte *p, size_t len, int hex) {
    v->len = hex ? len * 2 : len;
    v->p = malloc(v->len + 1);
    for (size_t i = 0; i < len; i++) {
        if (hex) sprintf(v->p + i * 2, "%02x", (unsigned char)p[i]);
        else v->p[i] = p[i];
    }
}

/* the shortest decimal that reads back as the same value */
static void set_real(val_t *v, double d, int is_float) {
    char s[32];
    for (int prec = 1; prec <= 17; prec++) {
        snprintf(s, sizeof s, "%.*g", prec, d);
        if (is_float ? strtof(s, NULL) == (float)d : strtod(s, NULL) == d) break;
    }
    v->p = strdup(s);
    v->len = strlen(s);
}

static void set_long(val_t *v, long n) {
    char s[24];
    snprintf(s, sizeof s, "%ld", n);
    v->p = strdup(s);
    v->len = strlen(s);
}

JNIEXPORT jlong FN(Alloc_1Instance)(JNIEnv *env, jclass cls) {
    inst_t *in = calloc(1, sizeof *in);
    if (!in) return 0;
    pthread_mutex_init(&in->lock, NULL);
    return (jlong)(intptr_t)in;
}

JNIEXPORT jboolean FN(Set_1Attribute)(JNIEnv *env, jclass cls, jlong h, jint type, jstring val) {
    inst_t *in = get(h);
    if (!in || type < 0 || type >= NATTR || !val) return JNI_FALSE;
    pthread_mutex_lock(&in->lock);
    free(in->attr[type]);
    in->attr[type] = jdup(env, val);
    pthread_mutex_unlock(&in->lock);
    return JNI_TRUE;
}

JNIEXPORT jstring FN(Get_1Attribute)(JNIEnv *env, jclass cls, jlong h, jint type) {
    inst_t *in = get(h);
    if (!in || type < 0 || type >= NATTR) return NULL;
    char s[24];
    pthread_mutex_lock(&in->lock);
    const char *v = in->attr[type];
    if (type == FLDR_ATTR_PROCESS_ROWS || type == FLDR_ATTR_INSERT_ROWS || type == FLDR_ATTR_COMMIT_ROWS) {
        snprintf(s, sizeof s, "%ld", type == FLDR_ATTR_PROCESS_ROWS ? in->sent_rows : in->written_rows);
        v = s;
    }
    jstring r = v ? (*env)->NewStringUTF(env, v) : NULL;
    pthread_mutex_unlock(&in->lock);
    return r;
}

JNIEXPORT jlong FN(Set_1Control)(JNIEnv *env, jclass cls, jlong h, jstring ctrl) {
    inst_t *in = get(h);
    if (!in) return -1;
    pthread_mutex_lock(&in->lock);
    char *s = jdup(env, ctrl), *name = NULL;
    for (char *p = s; p && *p && !name; p++) {
        if (strncasecmp(p, "into", 4) || (p > s && isalnum((unsigned char)p[-1])) || !isspace((unsigned char)p[4])) continue;
        char *q = p + 4;
        while (isspace((unsigned char)*q)) q++;
        if (strncasecmp(q, "table", 5) || !isspace((unsigned char)q[5])) continue;
        q += 5;
        while (isspace((unsigned char)*q)) q++;
        size_t n = strcspn(q, " \t\r\n(;,");
        if (n) name = strndup(q, n);
    }
    free(s);
    if (name) {
        free(in->ctrl_table);
        in->ctrl_table = name;
    } else {
        fail(in, "the control text names no table (INTO TABLE name)");
    }
    pthread_mutex_unlock(&in->lock);
    return name ? 0 : -1;
}

JNIEXPORT jboolean FN(Initialize_1Instance)(JNIEnv *env, jclass cls, jlong h, jstring url, jstring user_name,
                                            jstring user_pwd, jstring load_mode) {
    inst_t *in = get(h);
    if (!in) return JNI_FALSE;
    pthread_mutex_lock(&in->lock);
    char *jurl = jdup(env, url), *juser = jdup(env, user_name), *jpwd = jdup(env, user_pwd);
    const char *server = jurl ? jurl : in->attr[FLDR_ATTR_SERVER];
    const char *user = juser ? juser : in->attr[FLDR_ATTR_UID];
    const char *pwd = jpwd ? jpwd : in->attr[FLDR_ATTR_PWD];
    const char *table = in->attr[FLDR_ATTR_TABLE] ? in->attr[FLDR_ATTR_TABLE] : in->ctrl_table;
    char *path = NULL;
    struct stat st;
    if (!server || stat(server, &st) || !S_ISDIR(st.st_mode)) {
        fail(in, "no such server directory: %s", server ? server : "(none)");
    } else if (!user || !*user || !pwd || !*pwd) {
        fail(in, "login failed");
    } else if (!table) {
        fail(in, "no table");
    } else {
        path = malloc(strlen(server) + strlen(table) + 2);
        sprintf(path, "%s/%s", server, table);
        if (stat(path, &st) || !S_ISREG(st.st_mode)) {
            fail(in, "table not found: %s", table);
            free(path);
            path = NULL;
        }
    }
    if (path) {
        free(in->path);
        in->path = path;
        if (load_mode) {
            free(in->attr[FLDR_ATTR_LOAD_MODE]);
            in->attr[FLDR_ATTR_LOAD_MODE] = jdup(env, load_mode);
        }
    }
    free(jurl);
    free(juser);
    free(jpwd);
    pthread_mutex_unlock(&in->lock);
    return path ? JNI_TRUE : JNI_FALSE;
}

/* Turns the bound data into one text value per element, kept until the thread's next send. */
static jboolean bind(JNIEnv *env, jlong h, jint col, jint type, jobject data, jint maxlen, jintArray ind_len,
                     jint thread_id, int direct) {
    inst_t *in = get(h);
    if (!in) return JNI_FALSE;
    jsize n = 0, nind = ind_len ? (*env)->GetArrayLength(env, ind_len) : 0;
    jint *ind = ind_len ? (*env)->GetIntArrayElements(env, ind_len, NULL) : NULL;
    jboolean ok = JNI_FALSE;
    pthread_mutex_lock(&in->lock);
    if (type < 1 || type > (direct ? 2 : 8)) {
        fail(in, "column %d: unknown data type %d", col, type);
        goto out;
    }
    if (!data) {
        fail(in, "column %d: no data", col);
        goto out;
    }
    jbyte *base = NULL;
    if (direct) {
        base = (*env)->GetDirectBufferAddress(env, data);
        jlong cap = (*env)->GetDirectBufferCapacity(env, data);
        if (cap < 0) {
            fail(in, "column %d: not a direct buffer", col);
            goto out;
        }
        n = maxlen > 0 ? (jsize)(cap / maxlen) : 0;
    } else {
        n = (*env)->GetArrayLength(env, data);
    }
    bind_t *b = calloc(1, sizeof *b);
    b->thread_id = thread_id;
    b->col = col;
    b->n = n;
    b->vals = calloc(n ? n : 1, sizeof *b->vals);
    if (direct) {
        for (jsize i = 0; i < n; i++) {
            jint len = ind && i < nind ? ind[i] : maxlen;
            if (len >= 0) set_bytes(&b->vals[i], base + (size_t)i * maxlen, len < maxlen ? len : maxlen, type == 1);
        }
    } else if (type <= 2) {
        jmethodID getBytes = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/String"), "getBytes", "()[B");
        jclass bytes_cls = (*env)->FindClass(env, "[B");
        for (jsize i = 0; i < n; i++) {
            jobject e = (*env)->GetObjectArrayElement(env, data, i);
            jbyteArray bytes = e && !(*env)->IsInstanceOf(env, e, bytes_cls)
                ? (*env)->CallObjectMethod(env, e, getBytes) : e;
            if (bytes) {
                jsize blen = (*env)->GetArrayLength(env, bytes);
                jint len = ind && i < nind ? ind[i] : blen;
                if (len >= 0) {
                    jbyte *p = (*env)->GetByteArrayElements(env, bytes, NULL);
                    set_bytes(&b->vals[i], p, len < blen ? len : blen, type == 1);
                    (*env)->ReleaseByteArrayElements(env, bytes, p, JNI_ABORT);
                }
                (*env)->DeleteLocalRef(env, bytes);
            }
            if (e && e != bytes) (*env)->DeleteLocalRef(env, e);
        }
    } else {
        void *p = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
        for (jsize i = 0; i < n; i++) {
            if (ind && i < nind && ind[i] == -1) continue;
            switch (type) {
            case 3: set_long(&b->vals[i], ((jbyte *)p)[i]); break;
            case 4: set_long(&b->vals[i], ((jshort *)p)[i]); break;
            case 5: set_long(&b->vals[i], ((jint *)p)[i]); break;
            case 6: set_long(&b->vals[i], ((jlong *)p)[i]); break;
            case 7: set_real(&b->vals[i], ((jfloat *)p)[i], 1); break;
            case 8: set_real(&b->vals[i], ((jdouble *)p)[i], 0); break;
            }
        }
        (*env)->ReleasePrimitiveArrayCritical(env, data, p, JNI_ABORT);
    }
    /* binding a column again for the same thread replaces its earlier binding */
    for (bind_t **pp = &in->binds; *pp; pp = &(*pp)->next)
        if ((*pp)->thread_id == thread_id && (*pp)->col == col) {
            bind_t *old = *pp;
            *pp = old->next;
            old->next = NULL;
            free_binds(old);
            break;
        }
    b->next = in->binds;
    in->binds = b;
    ok = JNI_TRUE;
out:
    pthread_mutex_unlock(&in->lock);
    if (ind) (*env)->ReleaseIntArrayElements(env, ind_len, ind, JNI_ABORT);
    return ok;
}

JNIEXPORT jboolean FN(Bind_1Columns)(JNIEnv *env, jclass cls, jlong h, jint column_nr, jint bind_data_type,
                                     jstring datefmt, jobject datas_arry, jint maxlen, jintArray ind_len, jint thread_id) {
    return bind(env, h, column_nr, bind_data_type, datas_arry, maxlen, ind_len, thread_id, 0);
}

JNIEXPORT jboolean FN(Bind_1Columns_1Direct)(JNIEnv *env, jclass cls, jlong h, jint column_nr, jint bind_data_type,
                                             jstring format, jobject datas_arry, jint maxlen, jintArray ind_len, jint thread_id) {
    return bind(env, h, column_nr, bind_data_type, datas_arry, maxlen, ind_len, thread_id, 1);
}

JNIEXPORT jboolean FN(Send_1Rows)(JNIEnv *env, jclass cls, jlong h, jlong row_arry_cnt, jint thread_id, jint barrel_id) {
    inst_t *in = get(h);
    if (!in) return JNI_FALSE;
    pthread_mutex_lock(&in->lock);
    /* take this thread's bindings out, in ascending column number */
    bind_t *mine = NULL, **pp = &in->binds, *b;
    while ((b = *pp)) {
        if (b->thread_id != thread_id) {
            pp = &b->next;
            continue;
        }
        *pp = b->next;
        bind_t **q = &mine;
        while (*q && (*q)->col <= b->col) q = &(*q)->next;
        b->next = *q;
        *q = b;
    }
    for (b = mine; b && b->n >= row_arry_cnt; b = b->next);
    jboolean ok = JNI_FALSE;
    if (!in->path) {
        fail(in, "the instance is not initialized");
    } else if (!mine && row_arry_cnt > 0) {
        fail(in, "no columns bound for thread %d", thread_id);
    } else if (b) {
        fail(in, "column %d has %d values, fewer than %ld rows", b->col, b->n, (long)row_arry_cnt);
    } else {
        for (jlong r = 0; r < row_arry_cnt; r++) {
            for (b = mine; b; b = b->next) {
                if (b != mine) put(&in->held, "|", 1);
                if (b->vals[r].p) put(&in->held, b->vals[r].p, b->vals[r].len);
                else put(&in->held, "\\N", 2);
            }
            put(&in->held, "\n", 1);
            in->held_rows++;
            in->sent_rows++;
        }
        ok = JNI_TRUE;
    }
    free_binds(mine);
    pthread_mutex_unlock(&in->lock);
    return ok;
}

/* appends the held rows to the table file; how many, or -1 */
static long write_held(inst_t *in) {
    if (!in->path) {
        fail(in, "the instance is not initialized");
        return -1;
    }
    FILE *f = fopen(in->path, "ab");
    int bad = !f;
    if (f && in->held.len && fwrite(in->held.p, in->held.len, 1, f) != 1) bad = 1;
    if (f && fclose(f)) bad = 1;
    if (bad) {
        fail(in, "cannot write the table file %s", in->path);
        return -1;
    }
    long n = in->held_rows;
    in->written_rows += n;
    in->held_rows = 0;
    in->held.len = 0;
    return n;
}

JNIEXPORT jlong FN(Batch)(JNIEnv *env, jclass cls, jlong h) {
    inst_t *in = get(h);
    if (!in) return -1;
    pthread_mutex_lock(&in->lock);
    long n = write_held(in);
    pthread_mutex_unlock(&in->lock);
    return n;
}

JNIEXPORT jboolean FN(Finish_1Inner)(JNIEnv *env, jclass cls, jlong h) {
    return Java_com_norrolix_floader_Instance_fldr_1Batch(env, cls, h) >= 0;
}

JNIEXPORT jboolean FN(Unitialize_1Inner)(JNIEnv *env, jclass cls, jlong h) {
    inst_t *in = get(h);
    if (!in) return JNI_FALSE;
    pthread_mutex_lock(&in->lock);
    free(in->path);
    in->path = NULL;
    in->held_rows = 0;
    in->held.len = 0;
    pthread_mutex_unlock(&in->lock);
    return JNI_TRUE;
}

JNIEXPORT void FN(Free_1Instance)(JNIEnv *env, jclass cls, jlong h) {
    inst_t *in = get(h);
    if (!in) return;
    for (int i = 0; i < NATTR; i++) free(in->attr[i]);
    free(in->ctrl_table);
    free(in->path);
    free(in->err);
    free(in->held.p);
    free_binds(in->binds);
    pthread_mutex_destroy(&in->lock);
    free(in);
}

JNIEXPORT jstring FN(Get_1ErrorMsg)(JNIEnv *env, jclass cls, jlong h) {
    inst_t *in = get(h);
    if (!in) return NULL;
    pthread_mutex_lock(&in->lock);
    jstring r = in->err ? (*env)->NewStringUTF(env, in->err) : NULL;
    pthread_mutex_unlock(&in->lock);
    return r;
}

JNIEXPORT jlong FN(Get_1Sendrows)(JNIEnv *env, jclass cls, jlong h) {
    inst_t *in = get(h);
    if (!in) return 0;
    pthread_mutex_lock(&in->lock);
    long n = in->sent_rows;
    pthread_mutex_unlock(&in->lock);
    return n;
}
