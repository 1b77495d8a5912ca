/*
 * Stand-in for libmondo-jni, not the real library: a plain document renderer and DRM engine
 * written for this project from its Java callers (com.peldevo.dlreader.jni).
 * - Documents: an EPUB must be a zip (PK header), a PDF must start with %PDF; the content is not
 *   read. A book has screens derived from its file size (one per 4 KiB, at least 5), growing with
 *   the font size unless it is a fixed-layout PDF. Locations are positions in the whole book,
 *   "loc:<n>" with n in 0..999999, so they survive a change of font size; the page position of a
 *   location is its 0-based screen plus the fraction of that screen.
 * - Pages are drawn as plain pages: theme colours from the CSS media type, a colour band and a
 *   progress bar that change with the screen, grey bars for lines. The pages hold no text: text
 *   queries, hit tests and content iterators find none.
 * - A table of contents with three chapters at screen starts; the first screen links to each
 *   chapter, the last screen has one external link to the book's identifier.
 * - DRM: no server is contacted. Activation is always refused and none is kept, deactivation
 *   succeeds, fulfilment fails.
 * Handles of documents are ids, so a closed or never created document (handle 0) is simply not
 * found; one mutex guards the list of documents.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define POSITIONS 1000000LL /* locations per book */
#define CHAPTERS 3
#define PDF_W 612 /* the fixed page of a PDF */
#define PDF_H 792
#define VIEW_W 600 /* the viewport until one is set */
#define VIEW_H 800

typedef struct Doc {
    jlong id;
    struct Doc *next;
    int loaded, pdf, mode;
    char *path, *title, *ident;
    long long size, pos;
    double vw, vh, font, margin[4]; /* top, right, bottom, left */
    float matrix[6];
    char media[32];
} Doc;

typedef struct { long long pos; double page; } Loc; /* also a content iterator */
typedef struct { char *title, *loc; int n; char kid[CHAPTERS][24]; } Toc;
typedef struct { long long begin, end; } Range;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Doc *docs;
static jlong lastId;

#define BOOK(ret, name) JNIEXPORT ret JNICALL Java_com_peldevo_dlreader_jni_RMBook_##name
#define NATIVE(ret, cls, name) JNIEXPORT ret JNICALL Java_com_peldevo_dlreader_jni_##cls##_##name
#define HANDLE(p) ((jlong)(intptr_t)(p))
#define PTR(type, h) ((type *)(intptr_t)(h))

static Doc *enter(jlong h)
{
    Doc *d;
    pthread_mutex_lock(&lock);
    for (d = docs; d && d->id != h; d = d->next)
        ;
    return d && d->loaded ? d : NULL;
}

static void leave(void)
{
    pthread_mutex_unlock(&lock);
}

static void unlinkDoc(Doc *d)
{
    Doc **p;
    for (p = &docs; *p != d; p = &(*p)->next)
        ;
    *p = d->next;
    free(d->path);
    free(d->title);
    free(d->ident);
    free(d);
}

static int fixedLayout(const Doc *d)
{
    return d->pdf && d->mode != 2; /* 2: FLOW_PAGES */
}

static int screens(const Doc *d)
{
    long long n = (d->size + 4095) / 4096;
    double grown;
    if (n < 5)
        n = 5;
    if (!fixedLayout(d)) {
        grown = n * d->font / 16;
        n = (long long)grown + (grown > (long long)grown);
    }
    return n < 1 ? 1 : n > 100000 ? 100000 : (int)n;
}

static long long screenStart(int n, int k)
{
    return k >= n ? POSITIONS : (k * POSITIONS + n - 1) / n;
}

static int screenOf(int n, long long pos)
{
    return (int)(pos * n / POSITIONS);
}

static int current(const Doc *d)
{
    return screenOf(screens(d), d->pos);
}

static jlong newLoc(const Doc *d, long long pos)
{
    Loc *l = malloc(sizeof(Loc));
    l->pos = pos;
    l->page = (double)pos * screens(d) / POSITIONS;
    return HANDLE(l);
}

static int parseLoc(JNIEnv *env, jstring s, long long *pos)
{
    const char *c;
    char *end;
    int ok = 0;
    if (!s)
        return 0;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    if (strncmp(c, "loc:", 4) == 0 && c[4] >= '0' && c[4] <= '9') {
        *pos = strtoll(c + 4, &end, 10);
        ok = *end == 0 && *pos < POSITIONS;
    }
    (*env)->ReleaseStringUTFChars(env, s, c);
    return ok;
}

static void naturalSize(const Doc *d, double *w, double *h)
{
    *w = !d ? VIEW_W : fixedLayout(d) ? PDF_W : d->vw;
    *h = !d ? VIEW_H : fixedLayout(d) ? PDF_H : d->vh;
}

/* the rectangle of link slot i, in page coordinates */
static void linkRect(double pw, double ph, int i, float r[4])
{
    r[0] = pw * 0.15;
    r[1] = ph * (0.25 + 0.1 * i);
    r[2] = pw * 0.85;
    r[3] = r[1] + ph * 0.05;
}

static void callVoid(JNIEnv *env, jobject obj, const char *name)
{
    jmethodID m;
    if (!obj)
        return;
    m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, "()V");
    if (m)
        (*env)->CallVoidMethod(env, obj, m);
    else
        (*env)->ExceptionClear(env);
}

static void callString(JNIEnv *env, jobject obj, const char *name, const char *arg)
{
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, "(Ljava/lang/String;)V");
    if (m)
        (*env)->CallVoidMethod(env, obj, m, (*env)->NewStringUTF(env, arg));
}

static jobject newObject(JNIEnv *env, const char *cls, jlong handle)
{
    jclass c = (*env)->FindClass(env, cls);
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(J)V"), handle);
}

/* ---- RMSDK_JNI ---- */

NATIVE(void, RMSDK_1JNI, initRMSDK)(JNIEnv *env, jobject thiz, jstring a, jstring b, jstring c, jstring e)
{
    /* nothing to set up */
}

/* ---- RMBook: documents ---- */

BOOK(void, createDocumentNative)(JNIEnv *env, jobject thiz, jstring url, jstring mime, jfloat dpi)
{
    Doc *d = calloc(1, sizeof(Doc));
    jlong id;
    const char *u = (*env)->GetStringUTFChars(env, url, NULL);
    const char *m = (*env)->GetStringUTFChars(env, mime, NULL);
    d->path = strdup(strncmp(u, "file://", 7) == 0 ? u + 7 : u);
    d->pdf = strcmp(m, "application/pdf") == 0;
    (*env)->ReleaseStringUTFChars(env, url, u);
    (*env)->ReleaseStringUTFChars(env, mime, m);
    d->vw = VIEW_W;
    d->vh = VIEW_H;
    d->font = 16;
    d->matrix[0] = d->matrix[3] = 1;
    pthread_mutex_lock(&lock);
    id = d->id = ++lastId;
    d->next = docs;
    docs = d;
    leave();
    (*env)->SetLongField(env, thiz, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mNativeHandle", "J"), id);
}

BOOK(void, loadNative)(JNIEnv *env, jobject thiz, jlong h, jobject activity)
{
    const char *err = NULL;
    char head[4] = { 0 }, *base, *dot;
    FILE *f;
    Doc *d;
    pthread_mutex_lock(&lock);
    for (d = docs; d && d->id != h; d = d->next)
        ;
    if (!d || d->loaded)
        err = "E_DOC_NO_DOCUMENT";
    else if (!(f = fopen(d->path, "rb")))
        err = "E_IO_CANNOT_OPEN";
    else {
        if (fread(head, 1, 4, f) != 4 || memcmp(head, d->pdf ? "%PDF" : "PK\3\4", 4) != 0)
            err = d->pdf ? "E_PDF_BAD_HEADER" : "E_EPUB_NOT_A_ZIP";
        fseek(f, 0, SEEK_END);
        d->size = ftell(f);
        fclose(f);
    }
    if (d && !d->loaded && err)
        unlinkDoc(d);
    else if (d && !err) {
        d->loaded = 1;
        base = strrchr(d->path, '/');
        d->title = strdup(base ? base + 1 : d->path);
        if ((dot = strrchr(d->title, '.')) && dot != d->title)
            *dot = 0;
        d->ident = malloc(strlen(d->title) + 40);
        sprintf(d->ident, "urn:stand-in:%lld:%s", d->size, d->title);
    }
    leave();
    if (err)
        callString(env, thiz, "receiveDocumentErrorFromJNI", err);
    else
        (*env)->SetBooleanField(env, thiz, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mLoaded", "Z"), JNI_TRUE);
    if (!(*env)->ExceptionCheck(env))
        callVoid(env, activity, "loadingFinished");
}

BOOK(void, closeNative)(JNIEnv *env, jobject thiz, jlong h)
{
    Doc *d = enter(h);
    if (d)
        unlinkDoc(d);
    leave();
}

BOOK(jobjectArray, getBookInfo)(JNIEnv *env, jobject thiz, jlong h)
{
    jobjectArray info = NULL;
    const char *values[7] = { "", "", "", "", "", "", "" };
    int i;
    Doc *d = enter(h);
    if (d) {
        values[0] = d->title;
        values[3] = d->pdf ? "application/pdf" : "application/epub+zip";
        values[6] = d->ident;
        info = (*env)->NewObjectArray(env, 7, (*env)->FindClass(env, "java/lang/String"), NULL);
        for (i = 0; i < 7; i++)
            (*env)->SetObjectArrayElement(env, info, i, (*env)->NewStringUTF(env, values[i]));
    }
    leave();
    return info;
}

BOOK(jboolean, createRendererNative)(JNIEnv *env, jobject thiz, jlong h)
{
    Doc *d = enter(h);
    leave();
    return d != NULL;
}

BOOK(jboolean, destroyRendererNative)(JNIEnv *env, jobject thiz, jlong h)
{
    Doc *d = enter(h);
    leave();
    return d != NULL;
}

/* ---- RMBook: layout settings ---- */

BOOK(void, setRendererViewportNative)(JNIEnv *env, jobject thiz, jlong h, jdouble w, jdouble hh)
{
    Doc *d = enter(h);
    if (d && w >= 1 && hh >= 1) {
        d->vw = w;
        d->vh = hh;
    }
    leave();
}

BOOK(void, setFontSizeNative)(JNIEnv *env, jobject thiz, jlong h, jdouble size)
{
    Doc *d = enter(h);
    if (d && size > 0)
        d->font = size;
    leave();
}

BOOK(jdouble, getFontSizeNative)(JNIEnv *env, jobject thiz, jlong h)
{
    Doc *d = enter(h);
    double font = d ? d->font : 0;
    leave();
    return font;
}

BOOK(void, setMarginsNative)(JNIEnv *env, jobject thiz, jlong h, jdouble top, jdouble right, jdouble bottom, jdouble left)
{
    Doc *d = enter(h);
    if (d) {
        d->margin[0] = top;
        d->margin[1] = right;
        d->margin[2] = bottom;
        d->margin[3] = left;
    }
    leave();
}

BOOK(void, setCSSMediaTypeNative)(JNIEnv *env, jobject thiz, jlong h, jstring media)
{
    Doc *d = enter(h);
    const char *m;
    if (d && media) {
        m = (*env)->GetStringUTFChars(env, media, NULL);
        snprintf(d->media, sizeof d->media, "%s", m);
        (*env)->ReleaseStringUTFChars(env, media, m);
    }
    leave();
}

BOOK(void, setPagingModeNative)(JNIEnv *env, jobject thiz, jlong h, jint mode)
{
    Doc *d = enter(h);
    if (d)
        d->mode = mode;
    leave();
}

BOOK(void, setPageNumberDisplayNative)(JNIEnv *env, jobject thiz, jlong h, jboolean show)
{
    /* the plain pages show no page number */
}

BOOK(jfloatArray, getNaturalSizeNative)(JNIEnv *env, jobject thiz, jlong h)
{
    double w, hh;
    jfloat v[4];
    jfloatArray a = (*env)->NewFloatArray(env, 4);
    naturalSize(enter(h), &w, &hh);
    leave();
    v[0] = 0;
    v[1] = w;
    v[2] = 0;
    v[3] = hh;
    (*env)->SetFloatArrayRegion(env, a, 0, 4, v);
    return a;
}

BOOK(jfloatArray, getNavigationMatrixNative)(JNIEnv *env, jobject thiz, jlong h)
{
    jfloatArray a = NULL;
    Doc *d = enter(h);
    if (d) {
        a = (*env)->NewFloatArray(env, 6);
        (*env)->SetFloatArrayRegion(env, a, 0, 6, d->matrix);
    }
    leave();
    return a;
}

BOOK(void, setNavigationMatrixNative)(JNIEnv *env, jobject thiz, jlong h, jfloat a, jfloat b, jfloat c, jfloat dd, jfloat e, jfloat f)
{
    Doc *d = enter(h);
    if (d) {
        d->matrix[0] = a;
        d->matrix[1] = b;
        d->matrix[2] = c;
        d->matrix[3] = dd;
        d->matrix[4] = e;
        d->matrix[5] = f;
    }
    leave();
}

BOOK(jint, getPageProgressionDirectionNative)(JNIEnv *env, jobject thiz, jlong h)
{
    return 0; /* not known: the caller falls back on the book's language */
}

/* ---- RMBook: navigation and locations ---- */

BOOK(jdouble, getPageCountNative)(JNIEnv *env, jobject thiz, jlong h)
{
    Doc *d = enter(h);
    int n = d ? screens(d) : 0;
    leave();
    return n;
}

BOOK(jdouble, getCurrentPageNumberNative)(JNIEnv *env, jobject thiz, jlong h)
{
    Doc *d = enter(h);
    int s = d ? current(d) : 0;
    leave();
    return s;
}

BOOK(jboolean, nextScreenNative)(JNIEnv *env, jobject thiz, jlong h)
{
    int moved = 0, n, s;
    Doc *d = enter(h);
    if (d) {
        n = screens(d);
        s = current(d);
        if ((moved = s + 1 < n))
            d->pos = screenStart(n, s + 1);
    }
    leave();
    return moved;
}

BOOK(jboolean, prevScreenNative)(JNIEnv *env, jobject thiz, jlong h)
{
    int moved = 0, n, s;
    Doc *d = enter(h);
    if (d) {
        n = screens(d);
        s = current(d);
        if ((moved = s > 0))
            d->pos = screenStart(n, s - 1);
    }
    leave();
    return moved;
}

BOOK(jboolean, isFirstScreenNative)(JNIEnv *env, jobject thiz, jlong h)
{
    Doc *d = enter(h);
    int first = d && current(d) == 0;
    leave();
    return first;
}

BOOK(jboolean, isLastScreenNative)(JNIEnv *env, jobject thiz, jlong h)
{
    Doc *d = enter(h);
    int last = d && current(d) == screens(d) - 1;
    leave();
    return last;
}

BOOK(void, jumpToPageNative)(JNIEnv *env, jobject thiz, jlong h, jdouble page)
{
    int n, k;
    long long from;
    Doc *d = enter(h);
    if (d) {
        n = screens(d);
        k = page <= 0 ? 0 : page >= n ? n - 1 : (int)page;
        from = screenStart(n, k);
        page -= k;
        d->pos = from + (page > 0 && page < 1 ? (long long)(page * (screenStart(n, k + 1) - from)) : 0);
    }
    leave();
}

BOOK(void, jumpToLocationNative)(JNIEnv *env, jobject thiz, jlong h, jstring location)
{
    long long pos;
    Doc *d = enter(h);
    if (d && parseLoc(env, location, &pos))
        d->pos = pos;
    leave();
}

BOOK(jlong, getBeginningLocationNative)(JNIEnv *env, jobject thiz, jlong h)
{
    Doc *d = enter(h);
    jlong l = d ? newLoc(d, 0) : 0;
    leave();
    return l;
}

BOOK(jlong, getEndLocationNative)(JNIEnv *env, jobject thiz, jlong h)
{
    Doc *d = enter(h);
    jlong l = d ? newLoc(d, POSITIONS - 1) : 0;
    leave();
    return l;
}

BOOK(jlong, getCurrentLocationNative)(JNIEnv *env, jobject thiz, jlong h)
{
    Doc *d = enter(h);
    jlong l = d ? newLoc(d, d->pos) : 0;
    leave();
    return l;
}

BOOK(jlong, getStartOfCurrentScreenNative)(JNIEnv *env, jobject thiz, jlong h)
{
    Doc *d = enter(h);
    jlong l = d ? newLoc(d, screenStart(screens(d), current(d))) : 0;
    leave();
    return l;
}

BOOK(jlong, getEndOfCurrentScreenNative)(JNIEnv *env, jobject thiz, jlong h)
{
    Doc *d = enter(h);
    jlong l = d ? newLoc(d, screenStart(screens(d), current(d) + 1) - 1) : 0;
    leave();
    return l;
}

BOOK(jlong, getLocationFromBookmarkNative)(JNIEnv *env, jobject thiz, jlong h, jstring bookmark)
{
    long long pos;
    Doc *d = enter(h);
    jlong l = d && parseLoc(env, bookmark, &pos) ? newLoc(d, pos) : 0;
    leave();
    return l;
}

BOOK(jint, compareLocationsNative)(JNIEnv *env, jobject thiz, jlong h, jstring a, jstring b)
{
    long long pa, pb;
    Doc *d = enter(h);
    int c = d && parseLoc(env, a, &pa) && parseLoc(env, b, &pb) ? (pa > pb) - (pa < pb) : 0;
    leave();
    return c;
}

/* ---- RMBook: text (the plain pages hold none) ---- */

BOOK(jstring, getTextAtLocationNative)(JNIEnv *env, jobject thiz, jlong h, jstring start, jstring end)
{
    Doc *d = enter(h);
    leave();
    return d ? (*env)->NewStringUTF(env, "") : NULL;
}

BOOK(jlong, hitTestNative)(JNIEnv *env, jobject thiz, jlong h, jdouble x, jdouble y, jint flags)
{
    return 0;
}

BOOK(jboolean, getWordBoundaryNative)(JNIEnv *env, jobject thiz, jlong h, jdouble x, jdouble y, jint flags,
        jlongArray locations, jdoubleArray device, jdoubleArray document, jint page, jboolean init)
{
    return JNI_FALSE;
}

BOOK(jobject, getContentIteratorNative)(JNIEnv *env, jobject thiz, jlong h, jlong location)
{
    Loc *it = calloc(1, sizeof(Loc));
    if (location)
        *it = *PTR(Loc, location);
    return newObject(env, "com/peldevo/dlreader/jni/RMContentIterator", HANDLE(it));
}

BOOK(jlong, getRangeInfoNative)(JNIEnv *env, jobject thiz, jlong h, jlong begin, jlong end)
{
    Range *r = NULL;
    Doc *d = enter(h);
    if (d && begin && end) {
        r = malloc(sizeof(Range));
        r->begin = PTR(Loc, begin)->pos;
        r->end = PTR(Loc, end)->pos;
    }
    leave();
    return HANDLE(r);
}

/* ---- RMBook: table of contents and links ---- */

BOOK(jobject, getRootTocItemNative)(JNIEnv *env, jobject thiz, jlong h)
{
    Toc *t = NULL;
    int i, n;
    Doc *d = enter(h);
    if (d) {
        t = calloc(1, sizeof(Toc));
        t->title = strdup(d->title);
        t->loc = strdup("loc:0");
        t->n = CHAPTERS;
        n = screens(d);
        for (i = 0; i < CHAPTERS; i++)
            sprintf(t->kid[i], "loc:%lld", screenStart(n, i * n / CHAPTERS));
    }
    leave();
    return t ? newObject(env, "com/peldevo/dlreader/jni/RMTocItem", HANDLE(t)) : NULL;
}

static jobject makeLink(JNIEnv *env, jlong h, int i, int external)
{
    char data[300] = "";
    double pw, ph;
    float r[4] = { 0 };
    int n, s;
    jclass rc, lc;
    jobjectArray rects;
    Doc *d = enter(h);
    if (d) {
        n = screens(d);
        s = current(d);
        naturalSize(d, &pw, &ph);
        linkRect(pw, ph, i, r);
        if (external && s == n - 1 && i == 0)
            snprintf(data, sizeof data, "%s", d->ident);
        else if (!external && s == 0 && i >= 0 && i < CHAPTERS)
            sprintf(data, "loc:%lld", screenStart(n, i * n / CHAPTERS));
    }
    leave();
    if (!data[0])
        return NULL;
    rc = (*env)->FindClass(env, "android/graphics/RectF");
    rects = (*env)->NewObjectArray(env, 1, rc, NULL);
    (*env)->SetObjectArrayElement(env, rects, 0, (*env)->NewObject(env, rc,
            (*env)->GetMethodID(env, rc, "<init>", "(FFFF)V"), r[0], r[1], r[2], r[3]));
    lc = (*env)->FindClass(env, "com/peldevo/dlreader/jni/RMLinkInfo");
    return (*env)->NewObject(env, lc, (*env)->GetMethodID(env, lc, "<init>", "(ILjava/lang/String;[Landroid/graphics/RectF;)V"),
            external ? 2 : 1, (*env)->NewStringUTF(env, data), rects);
}

BOOK(jobject, getInternalLinkNative)(JNIEnv *env, jobject thiz, jlong h, jint i)
{
    return makeLink(env, h, i, 0);
}

BOOK(jobject, getExternalLinkNative)(JNIEnv *env, jobject thiz, jlong h, jint i)
{
    return makeLink(env, h, i, 1);
}

/* ---- RMBook: drawing ---- */

BOOK(jboolean, drawNative)(JNIEnv *env, jobject thiz, jlong h, jobject surface)
{
    static const jint accents[6] = { 0xFFC0392B, 0xFF2980B9, 0xFF27AE60, 0xFF8E44AD, 0xFFD35400, 0xFF16A085 };
    Doc doc, *d = enter(h);
    int n = 0, s = 0, w, hh, x, y, i, li;
    double pw, ph, lw, lh, font, u, v, top, bottom, left, right, len, a, dm;
    float r[CHAPTERS][4];
    jint bg = 0xFFFFFFFF, fg = 0xFF404040, accent, c, *px;
    jobject bmp;
    jclass bc;
    jmethodID setPixels;
    jintArray row;
    if (d) {
        doc = *d;
        n = screens(d);
        s = current(d);
    }
    leave();
    if (!d || !surface)
        return JNI_FALSE;
    bmp = (*env)->CallObjectMethod(env, surface, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, surface),
            "getBitmap", "()Landroid/graphics/Bitmap;"));
    if (!bmp)
        return JNI_FALSE;
    bc = (*env)->GetObjectClass(env, bmp);
    w = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
    hh = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
    setPixels = (*env)->GetMethodID(env, bc, "setPixels", "([IIIIIII)V");
    if (strncmp(doc.media, "night", 5) == 0) {
        bg = 0xFF202020;
        fg = 0xFFA0A0A0;
    } else if (strncmp(doc.media, "sepia", 5) == 0) {
        bg = 0xFFF4ECD8;
        fg = 0xFF5B4636;
    }
    accent = accents[s % 6];
    naturalSize(&doc, &lw, &lh);
    pw = fixedLayout(&doc) ? PDF_W : w;
    ph = fixedLayout(&doc) ? PDF_H : hh;
    for (i = 0; i < CHAPTERS; i++)
        linkRect(lw, lh, i, r[i]);
    font = fixedLayout(&doc) ? 12 : doc.font;
    top = ph / 12 + doc.margin[0];
    bottom = ph - ph / 60 - doc.margin[2];
    left = doc.margin[3];
    right = pw - doc.margin[1];
    a = doc.matrix[0] ? doc.matrix[0] : 1; /* page to surface: x = a u + e, y = d v + f */
    dm = doc.matrix[3] ? doc.matrix[3] : 1;
    px = malloc(sizeof(jint) * (w > 0 ? w : 1));
    row = (*env)->NewIntArray(env, w);
    for (y = 0; y < hh && row && !(*env)->ExceptionCheck(env); y++) {
        v = (y - doc.matrix[5]) / dm;
        for (x = 0; x < w; x++) {
            u = (x - doc.matrix[4]) / a;
            c = bg;
            if (u < 0 || v < 0 || u >= pw || v >= ph)
                c = 0xFFFFFFFF;
            else if (v < ph / 12)
                c = accent;
            else if (v >= ph - ph / 60)
                c = u < pw * (s + 1) / n ? accent : bg;
            else {
                for (i = 0; i < (s == 0 ? CHAPTERS : s == n - 1 ? 1 : 0); i++)
                    if (u >= r[i][0] && u < r[i][2] && v >= r[i][1] && v < r[i][3])
                        c = 0xFF1565C0;
                if (c == bg && u >= left && u < right && v >= top && v < bottom) {
                    li = (int)((v - top) / (font * 1.5));
                    len = li % 7 == 6 ? 0.3 : 0.7 + 0.3 * ((((unsigned)s * 7919u + (unsigned)li * 104729u) * 2654435761u) >> 24) / 255.0;
                    if (v - top - li * font * 1.5 < font * 0.7 && u < left + (right - left) * len)
                        c = fg;
                }
            }
            px[x] = c;
        }
        (*env)->SetIntArrayRegion(env, row, 0, w, px);
        (*env)->CallVoidMethod(env, bmp, setPixels, row, 0, w, 0, y, w, 1);
    }
    free(px);
    return !(*env)->ExceptionCheck(env);
}

/* ---- RMLocation ---- */

NATIVE(jdouble, RMLocation, getPagePositionNative)(JNIEnv *env, jobject thiz, jlong l)
{
    return PTR(Loc, l)->page;
}

NATIVE(jstring, RMLocation, getBookmarkNative)(JNIEnv *env, jobject thiz, jlong l)
{
    char s[32];
    sprintf(s, "loc:%lld", PTR(Loc, l)->pos);
    return (*env)->NewStringUTF(env, s);
}

NATIVE(jint, RMLocation, compareNative)(JNIEnv *env, jobject thiz, jlong a, jlong b)
{
    return (PTR(Loc, a)->pos > PTR(Loc, b)->pos) - (PTR(Loc, a)->pos < PTR(Loc, b)->pos);
}

NATIVE(void, RMLocation, releaseNative)(JNIEnv *env, jobject thiz, jlong l)
{
    free(PTR(Loc, l));
}

/* ---- RMContentIterator: no text to walk ---- */

NATIVE(jstring, RMContentIterator, nextNative)(JNIEnv *env, jobject thiz, jlong it, jint flags)
{
    return (*env)->NewStringUTF(env, "");
}

NATIVE(jstring, RMContentIterator, previousNative)(JNIEnv *env, jobject thiz, jlong it, jint flags)
{
    return (*env)->NewStringUTF(env, "");
}

NATIVE(jstring, RMContentIterator, getNextNCharsNative)(JNIEnv *env, jobject thiz, jlong it, jint count)
{
    return (*env)->NewStringUTF(env, "");
}

NATIVE(jstring, RMContentIterator, getPreviousNCharsNative)(JNIEnv *env, jobject thiz, jlong it, jint count)
{
    return (*env)->NewStringUTF(env, "");
}

NATIVE(jlong, RMContentIterator, getCurrentLocationNative)(JNIEnv *env, jobject thiz, jlong it)
{
    Loc *l = malloc(sizeof(Loc));
    *l = *PTR(Loc, it);
    return HANDLE(l);
}

NATIVE(void, RMContentIterator, releaseNative)(JNIEnv *env, jobject thiz, jlong it)
{
    free(PTR(Loc, it));
}

/* ---- RMRangeInfo: no text, so no boxes ---- */

NATIVE(jint, RMRangeInfo, getBoxCountNative)(JNIEnv *env, jobject thiz, jlong r)
{
    return 0;
}

NATIVE(jobject, RMRangeInfo, getBoxNative)(JNIEnv *env, jobject thiz, jlong r, jint i, jboolean transform)
{
    return NULL;
}

NATIVE(void, RMRangeInfo, releaseNative)(JNIEnv *env, jobject thiz, jlong r)
{
    free(PTR(Range, r));
}

/* ---- RMTocItem ---- */

NATIVE(jstring, RMTocItem, getTitleNative)(JNIEnv *env, jobject thiz, jlong t)
{
    return (*env)->NewStringUTF(env, PTR(Toc, t)->title);
}

NATIVE(jstring, RMTocItem, getLocationNative)(JNIEnv *env, jobject thiz, jlong t)
{
    return (*env)->NewStringUTF(env, PTR(Toc, t)->loc);
}

static void setText(JNIEnv *env, char **field, jstring value)
{
    const char *c = value ? (*env)->GetStringUTFChars(env, value, NULL) : "";
    free(*field);
    *field = strdup(c);
    if (value)
        (*env)->ReleaseStringUTFChars(env, value, c);
}

NATIVE(void, RMTocItem, setTitleNative)(JNIEnv *env, jobject thiz, jlong t, jstring title)
{
    setText(env, &PTR(Toc, t)->title, title);
}

NATIVE(void, RMTocItem, setLocationNative)(JNIEnv *env, jobject thiz, jlong t, jstring location)
{
    setText(env, &PTR(Toc, t)->loc, location);
}

NATIVE(jint, RMTocItem, getChildCountNative)(JNIEnv *env, jobject thiz, jlong t)
{
    return PTR(Toc, t)->n;
}

NATIVE(jobject, RMTocItem, getChildNative)(JNIEnv *env, jobject thiz, jlong t, jint i)
{
    Toc *c;
    char title[24];
    if (i < 0 || i >= PTR(Toc, t)->n)
        return NULL;
    c = calloc(1, sizeof(Toc));
    sprintf(title, "Chapter %d", i + 1);
    c->title = strdup(title);
    c->loc = strdup(PTR(Toc, t)->kid[i]);
    return newObject(env, "com/peldevo/dlreader/jni/RMTocItem", HANDLE(c));
}

NATIVE(void, RMTocItem, releaseNative)(JNIEnv *env, jobject thiz, jlong t)
{
    free(PTR(Toc, t)->title);
    free(PTR(Toc, t)->loc);
    free(PTR(Toc, t));
}

/* ---- RMDRMProcessorClient: no licence server ---- */

NATIVE(void, RMDRMProcessorClient, activateDevice)(JNIEnv *env, jobject thiz, jstring url, jstring user, jstring password, jobject obj)
{
    callString(env, obj ? obj : thiz, "receiveErrorFromJNI", "E_ACT_NOT_AVAILABLE");
    callVoid(env, obj ? obj : thiz, "activationFinished");
}

NATIVE(void, RMDRMProcessorClient, deactivateDevice)(JNIEnv *env, jobject thiz, jobject obj)
{
    callVoid(env, obj ? obj : thiz, "deactivationFinished");
}

NATIVE(void, RMDRMProcessorClient, fulfillBook)(JNIEnv *env, jobject thiz, jstring path, jobject obj)
{
    callString(env, obj ? obj : thiz, "receiveErrorFromJNI", "E_ACT_NOT_READY");
    callVoid(env, obj ? obj : thiz, "fulfillmentFinished");
}

NATIVE(jobjectArray, RMDRMProcessorClient, getListOfActivations)(JNIEnv *env, jobject thiz)
{
    return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "com/peldevo/dlreader/jni/RMActivationRecord"), NULL);
}

NATIVE(void, RMDRMProcessorClient, activateJoinedAccounts)(JNIEnv *env, jobject thiz, jobject obj)
{
    /* no activation, so no joined accounts to activate */
}
