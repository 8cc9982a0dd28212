/*
 * libReader: the native side of com.selvafen.reader.data.Book.
 *
 * The book file (.hpd and .hpq alike). Little-endian int32 throughout; a string is an int32 byte
 * count, then that many UTF-8 bytes.
 *
 * "HPD1"
 * type valuePage pageNum wordStartPage voiceAddr voiceLen       (6 ints; type as Book.BOOK_TYPE_*)
 * title                                                         (string)
 * coverAddr coverLen                                            (the cover image, PNG or JPEG)
 * classPageCount, then classPageCount ints                      (Book.classPages)
 * directoryCount, then directoryCount x (title string, page int) (DirectoryInfo)
 *   An entry's page, less valuePage, indexes classPages; that classPages value is the page
 *   record shown when the entry is chosen (the first page of the entry's lesson).
 * pageNum page records, each:
 *   currClass width height isLeft                               (isLeft 1: the left half of a spread)
 *   text                                                        (string)
 *   englishVoiceAddr englishVoiceLen chineseVoiceAddr chineseVoiceLen
 *   imageAddr imageLen                                          (the page image; its pixels are the node coordinates)
 *   nodeNum, then nodeNum node records, each:
 *     nodeID parentNodeID answer left top right bottom classFlag
 *     englishText chineseText                                   (strings)
 *     englishVoiceAddr englishVoiceLen chineseVoiceAddr chineseVoiceLen
 *
 * Every Addr/Len pair is a byte range of the same file, after the records; Len 0 means none.
 * A page number in the native calls is the index of its page record (0 to pageNum-1).
 *
 * init reads the whole file into memory and checks every record and range once; the other calls
 * then read the checked records again from the offsets it kept.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define FN(type, name) JNIEXPORT type JNICALL Java_com_selvafen_reader_data_Book_##name
#define STR "Ljava/lang/String;"

typedef struct {
	unsigned char *data;
	jlong size, title, cover, classes, dir;	/* offsets of the header parts */
	int npages;
	jlong *pages;				/* offset of each page record */
} Reader;

typedef struct {
	const Reader *r;
	jlong pos;
	int ok;
} Cur;

static const char *const VOICE[] = { "englishVoiceAddr", "englishVoiceLen", "chineseVoiceAddr", "chineseVoiceLen",
	NULL, NULL, "nodeNum" };
static const char *const NODE[] = { "nodeID", "parentNodeID", "answer", "left", "top", "right", "bottom", "classFlag" };

static int rd(Cur *c)
{
	const unsigned char *p = c->r->data + c->pos;
	if (!c->ok || c->r->size - c->pos < 4)
		return c->ok = 0;
	c->pos += 4;
	return (int)(p[0] | p[1] << 8 | p[2] << 16 | (unsigned)p[3] << 24);
}

static int count(Cur *c)
{
	int n = rd(c);
	if (n < 0)
		c->ok = 0;
	return c->ok ? n : 0;
}

static void skip(Cur *c, int ints)
{
	while (ints-- > 0 && c->ok)
		rd(c);
}

static void skipstr(Cur *c)
{
	int n = count(c);
	if (c->r->size - c->pos < n)
		c->ok = 0;
	else
		c->pos += n;
}

/* An Addr/Len pair that must lie inside the file. */
static void range(Cur *c)
{
	int a = rd(c), l = rd(c);
	if (a < 0 || l < 0 || (jlong)a + l > c->r->size)
		c->ok = 0;
}

static int walk(Reader *r)
{
	Cur c = { r, 4, 1 };
	int i, j, n;
	skip(&c, 2);
	r->npages = count(&c);
	skip(&c, 1);
	range(&c);
	r->title = c.pos;
	skipstr(&c);
	r->cover = c.pos;
	range(&c);
	r->classes = c.pos;
	skip(&c, count(&c));
	r->dir = c.pos;
	for (i = count(&c); i > 0 && c.ok; i--) {
		skipstr(&c);
		rd(&c);
	}
	if (!c.ok || r->npages > r->size / 4 || !(r->pages = malloc(sizeof(jlong) * (r->npages + 1))))
		return 0;
	for (i = 0; i < r->npages && c.ok; i++) {
		r->pages[i] = c.pos;
		skip(&c, 4);
		skipstr(&c);
		for (j = 0; j < 3; j++)
			range(&c);
		for (n = count(&c); n > 0 && c.ok; n--) {
			skip(&c, 8);
			skipstr(&c);
			skipstr(&c);
			range(&c);
			range(&c);
		}
	}
	return c.ok;
}

static jstring jstr(JNIEnv *e, Cur *c)
{
	int n = rd(c), k = 0;
	const unsigned char *s = c->r->data + c->pos, *end = s + n;
	jchar *u = malloc(sizeof(jchar) * (n + 1));
	jstring js;
	c->pos += n;
	while (s < end) {
		unsigned v = *s++, more = v >= 0xF0 ? 3 : v >= 0xE0 ? 2 : v >= 0xC0 ? 1 : 0;
		if (more)
			v &= 0x3F >> more;
		for (; more && s < end; more--)
			v = v << 6 | (*s++ & 0x3F);
		if (v >= 0x10000) {
			u[k++] = 0xD800 | ((v - 0x10000) >> 10);
			v = 0xDC00 | (v & 0x3FF);
		}
		u[k++] = v;
	}
	js = (*e)->NewString(e, u, k);
	free(u);
	return js;
}

/* Reads n ints into the named int fields of o; a NULL name skips the int. */
static void ints(JNIEnv *e, jobject o, jclass k, Cur *c, const char *const *names, int n)
{
	int i, v;
	for (i = 0; i < n; i++) {
		v = rd(c);
		if (names[i])
			(*e)->SetIntField(e, o, (*e)->GetFieldID(e, k, names[i], "I"), v);
	}
}

static void setobj(JNIEnv *e, jobject o, jclass k, const char *name, const char *sig, jobject v)
{
	(*e)->SetObjectField(e, o, (*e)->GetFieldID(e, k, name, sig), v);
	(*e)->DeleteLocalRef(e, v);
}

static jobject create(JNIEnv *e, jclass k)
{
	return (*e)->NewObject(e, k, (*e)->GetMethodID(e, k, "<init>", "()V"));
}

/* A cursor at the image range of a page record. */
static Cur image(const Reader *r, int page)
{
	Cur c = { r, r->pages[page], 1 };
	skip(&c, 4);
	skipstr(&c);
	skip(&c, 4);
	return c;
}

static jbyteArray bytes(JNIEnv *e, const Reader *r, Cur *c)
{
	int a = rd(c), l = rd(c);
	jbyteArray b;
	if (l <= 0)
		return NULL;
	b = (*e)->NewByteArray(e, l);
	(*e)->SetByteArrayRegion(e, b, 0, l, (const jbyte *)(r->data + a));
	return b;
}

FN(void, destory)(JNIEnv *e, jobject self, jlong h)
{
	Reader *r = (Reader *)(intptr_t)h;
	if (r) {
		free(r->data);
		free(r->pages);
		free(r);
	}
}

FN(jlong, init)(JNIEnv *e, jobject self, jstring name)
{
	const char *path = (*e)->GetStringUTFChars(e, name, NULL);
	FILE *f = fopen(path, "rb");
	Reader *r = calloc(1, sizeof(Reader));
	struct stat st;
	int ok = f && fstat(fileno(f), &st) == 0 && S_ISREG(st.st_mode) && st.st_size >= 4
		&& (r->data = malloc(st.st_size)) && fread(r->data, 1, st.st_size, f) == (size_t)st.st_size;
	(*e)->ReleaseStringUTFChars(e, name, path);
	if (f)
		fclose(f);
	if (ok) {
		r->size = st.st_size;
		if (!memcmp(r->data, "HPD1", 4) && walk(r))
			return (jlong)(intptr_t)r;
	}
	Java_com_selvafen_reader_data_Book_destory(e, self, (jlong)(intptr_t)r);
	return 0;
}

FN(jint, parseBookInfo)(JNIEnv *e, jobject self, jlong h, jobject book)
{
	static const char *const head[] = { "type", "valuePage", "pageNum", "wordStartPage", "voiceAddr", "voiceLen" };
	static const char *const page[] = { "currClass", "width", "heigh", "isLeft" };
	const Reader *r = (const Reader *)(intptr_t)h;
	jclass bk = (*e)->GetObjectClass(e, book), pk = (*e)->FindClass(e, "com/selvafen/reader/data/Page");
	Cur c = { r, 4, 1 };
	jintArray classes;
	jobjectArray pages;
	jobject p;
	int i, v, n;
	if (!r)
		return -1;
	ints(e, book, bk, &c, head, 6);
	setobj(e, book, bk, "title", STR, jstr(e, &c));
	c.pos = r->classes;
	classes = (*e)->NewIntArray(e, n = rd(&c));
	for (i = 0; i < n; i++) {
		v = rd(&c);
		(*e)->SetIntArrayRegion(e, classes, i, 1, &v);
	}
	setobj(e, book, bk, "classPages", "[I", classes);
	pages = (*e)->NewObjectArray(e, r->npages, pk, NULL);
	for (i = 0; i < r->npages; i++) {
		p = create(e, pk);
		c.pos = r->pages[i];
		(*e)->SetIntField(e, p, (*e)->GetFieldID(e, pk, "currPage", "I"), i);
		ints(e, p, pk, &c, page, 4);
		setobj(e, p, pk, "text", STR, jstr(e, &c));
		ints(e, p, pk, &c, VOICE, 7);
		(*e)->SetObjectArrayElement(e, pages, i, p);
		(*e)->DeleteLocalRef(e, p);
	}
	setobj(e, book, bk, "pages", "[Lcom/selvafen/reader/data/Page;", pages);
	return 0;
}

FN(jint, parseBookDirectoryInfo)(JNIEnv *e, jobject self, jlong h, jobject info)
{
	const Reader *r = (const Reader *)(intptr_t)h;
	jclass k = (*e)->GetObjectClass(e, info);
	Cur c = { r, r ? r->dir : 0, 1 };
	jobjectArray titles;
	jintArray pages;
	jstring s;
	int i, v, n;
	if (!r)
		return -1;
	n = rd(&c);
	titles = (*e)->NewObjectArray(e, n, (*e)->FindClass(e, "java/lang/String"), NULL);
	pages = (*e)->NewIntArray(e, n);
	for (i = 0; i < n; i++) {
		s = jstr(e, &c);
		(*e)->SetObjectArrayElement(e, titles, i, s);
		(*e)->DeleteLocalRef(e, s);
		v = rd(&c);
		(*e)->SetIntArrayRegion(e, pages, i, 1, &v);
	}
	(*e)->SetIntField(e, info, (*e)->GetFieldID(e, k, "num", "I"), n);
	setobj(e, info, k, "titles", "[" STR, titles);
	setobj(e, info, k, "pages", "[I", pages);
	return 0;
}

FN(jobjectArray, parsePageNode)(JNIEnv *e, jobject self, jlong h, jint page)
{
	const Reader *r = (const Reader *)(intptr_t)h;
	jclass k = (*e)->FindClass(e, "com/selvafen/reader/data/Node");
	jobjectArray nodes;
	jobject o;
	Cur c;
	int i, n;
	if (!r || page < 0 || page >= r->npages)
		return (*e)->NewObjectArray(e, 0, k, NULL);
	c = image(r, page);
	skip(&c, 2);
	nodes = (*e)->NewObjectArray(e, n = rd(&c), k, NULL);
	for (i = 0; i < n; i++) {
		o = create(e, k);
		ints(e, o, k, &c, NODE, 8);
		setobj(e, o, k, "englishText", STR, jstr(e, &c));
		setobj(e, o, k, "chineseText", STR, jstr(e, &c));
		ints(e, o, k, &c, VOICE, 4);
		(*e)->SetObjectArrayElement(e, nodes, i, o);
		(*e)->DeleteLocalRef(e, o);
	}
	return nodes;
}

FN(jbyteArray, readPageImage)(JNIEnv *e, jobject self, jlong h, jint page)
{
	const Reader *r = (const Reader *)(intptr_t)h;
	Cur c;
	if (!r || page < 0 || page >= r->npages)
		return NULL;
	c = image(r, page);
	return bytes(e, r, &c);
}

FN(jbyteArray, readBookImage)(JNIEnv *e, jobject self, jlong h)
{
	const Reader *r = (const Reader *)(intptr_t)h;
	Cur c = { r, r ? r->cover : 0, 1 };
	return r ? bytes(e, r, &c) : NULL;
}

FN(jint, readFile)(JNIEnv *e, jobject self, jlong h, jbyteArray buffer, jint offset, jint length)
{
	const Reader *r = (const Reader *)(intptr_t)h;
	jlong n = length;
	if (!r || offset < 0 || offset >= r->size)
		return -1;
	if (n > r->size - offset)
		n = r->size - offset;
	if (n > (*e)->GetArrayLength(e, buffer))
		n = (*e)->GetArrayLength(e, buffer);
	if (n < 0)
		n = 0;
	(*e)->SetByteArrayRegion(e, buffer, 0, (jsize)n, (const jbyte *)(r->data + offset));
	return (jint)n;
}
