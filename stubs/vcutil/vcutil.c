/*
 * vcutil.c: a stand-in for the app's native speech engine VCUtil (libVCUtil.so): speech and
 * digit recognition, voice-tag training, digit model adaptation, prompt and speech playback,
 * the GSM codec and the licence check, behind the JNI methods of com.prilaren.engine.Vsr,
 * Digit, Lexicon, VCUtil, GSMCodec and PlayStreamMgr.
 *
 * No speech recognizer can be had, so this engine reads what the user says as text: the Java
 * system property vcutil.utterance holds one turn per recognition, turns separated by ';'.
 * Each recognition, and each recording made to train a voice tag or the digit model, takes the
 * first turn and leaves the rest in the property; an absent or empty turn means nothing was
 * said. The turn is matched against the commands the app gave the engine, and the matching
 * commands come back as slots, ids and n-best paths for the app to interpret. The audio the
 * app feeds sets the timing (80 ms blocks); only digit training reads it.
 *
 * The player renders no speech: it prints each item it is handed on Java's System.out and
 * plays only voice-tag clips and WAV files; the digit recognizer prints the adapted model it
 * is given. The licence check never reports a licensed device: it reports an evaluation for
 * 30 days from the first start, recorded in a file in the engine's data directory, and an
 * expired evaluation after that.
 *
 * Handles are small numbers into a table, never pointers, so the library is the same on 32-
 * and 64-bit machines. One mutex guards the engine state; the player uses none.
 */
#include <errno.h>
#include <jni.h>
#include <pthread.h>
#include <stdatomic.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define JFN(ret, cls, name) JNIEXPORT ret JNICALL Java_com_prilaren_engine_##cls##_##name

#define NONE 0x7fffffff          /* the id of an empty result slot */
#define SPEECH_MS 240            /* what was said has been heard after this much audio */
#define DIGIT_TIMEOUT_MS 20000   /* the digit recognizer gives up when nothing is said */
#define EVAL_SECONDS (30 * 86400LL)

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;

/* ---- text ------------------------------------------------------------------------------ */

typedef struct { jchar *c; int n; } text;

static text text_new(const jchar *c, int n)
{
	text t = { malloc((n + 1) * sizeof(jchar)), n };
	if (n)
		memcpy(t.c, c, n * sizeof(jchar));
	return t;
}

static void text_free(text *t)
{
	free(t->c);
	t->c = NULL;
	t->n = 0;
}

static int text_eq(text a, text b)
{
	return a.n == b.n && (!a.n || !memcmp(a.c, b.c, a.n * sizeof(jchar)));
}

/* The form texts are compared in: letters folded to lower case (ASCII and Latin-1), white
 * space trimmed and each run of it folded to one space. */
static text text_norm(const jchar *c, int n)
{
	text t = { malloc((n + 1) * sizeof(jchar)), 0 };
	for (int i = 0; i < n; i++) {
		jchar ch = c[i];
		if (ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r') {
			if (t.n && t.c[t.n - 1] != ' ')
				t.c[t.n++] = ' ';
			continue;
		}
		if ((ch >= 'A' && ch <= 'Z') || (ch >= 0xC0 && ch <= 0xDE && ch != 0xD7))
			ch += 0x20;
		t.c[t.n++] = ch;
	}
	if (t.n && t.c[t.n - 1] == ' ')
		t.n--;
	return t;
}

/* A copy of a Java string, as given or in the compared form. */
static text jtext(JNIEnv *env, jstring s, int norm)
{
	text t = { NULL, 0 };
	if (s) {
		const jchar *c = (*env)->GetStringChars(env, s, NULL);
		int n = (*env)->GetStringLength(env, s);
		t = norm ? text_norm(c, n) : text_new(c, n);
		(*env)->ReleaseStringChars(env, s, c);
	}
	return t;
}

/* Copies t into buf as a terminated string, at most cap chars with the terminator, and
 * returns the length written, terminator counted. */
static jint put_text(JNIEnv *env, jcharArray buf, jint cap, text t)
{
	jchar nul = 0;
	int n = t.n;
	if (!buf)
		return n + 1;
	if (cap > (*env)->GetArrayLength(env, buf))
		cap = (*env)->GetArrayLength(env, buf);
	if (cap <= 0)
		return 0;
	if (n > cap - 1)
		n = cap - 1;
	if (n)
		(*env)->SetCharArrayRegion(env, buf, 0, n, t.c);
	(*env)->SetCharArrayRegion(env, buf, n, 1, &nul);
	return n + 1;
}

static void set_int(JNIEnv *env, jintArray a, jint v)
{
	if (a && (*env)->GetArrayLength(env, a) > 0)
		(*env)->SetIntArrayRegion(env, a, 0, 1, &v);
}

/* ---- what the user says ------------------------------------------------------------------ */

/* Takes the first turn of the property vcutil.utterance and leaves the rest in it. */
static text pop_turn(JNIEnv *env)
{
	text t = { NULL, 0 };
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty",
	                                          "(Ljava/lang/String;)Ljava/lang/String;");
	jmethodID set = (*env)->GetStaticMethodID(env, sys, "setProperty",
	                                          "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	jstring key = (*env)->NewStringUTF(env, "vcutil.utterance");
	jstring all = (*env)->CallStaticObjectMethod(env, sys, get, key);
	if (all) {
		const jchar *c = (*env)->GetStringChars(env, all, NULL);
		int n = (*env)->GetStringLength(env, all), i = 0;
		while (i < n && c[i] != ';')
			i++;
		t = text_norm(c, i);
		jstring rest = (*env)->NewString(env, c + i + (i < n), n - i - (i < n));
		(*env)->ReleaseStringChars(env, all, c);
		(*env)->DeleteLocalRef(env, (*env)->CallStaticObjectMethod(env, sys, set, key, rest));
		(*env)->DeleteLocalRef(env, rest);
		(*env)->DeleteLocalRef(env, all);
	}
	(*env)->DeleteLocalRef(env, key);
	(*env)->DeleteLocalRef(env, sys);
	return t;
}

/* The app trains the 8 kHz and the 16 kHz model from one recording, through two handles. The
 * first of the pair to start takes the turn; the other, of the other rate, hears the same. */
enum { RECOGNITION, TRAINING, ADAPTATION };
static struct { int kind, is16k; text t; } twin;

static text take_turn(JNIEnv *env, int kind, int is16k)
{
	text t;
	if (kind != RECOGNITION && twin.kind == kind && twin.is16k != is16k) {
		t = twin.t;
		twin.kind = RECOGNITION;
		twin.t = (text){ NULL, 0 };
		return t;
	}
	t = pop_turn(env);
	text_free(&twin.t);
	twin.kind = kind;
	twin.is16k = is16k;
	if (kind != RECOGNITION)
		twin.t = text_new(t.c, t.n);
	return t;
}

/* ---- handles ----------------------------------------------------------------------------- */

enum { LEXICON = 1, VSR, DIGIT, CODEC };
#define MAXH 1024
static struct { int kind; void *p; } slot[MAXH];
static int next_slot;
static char stateless;   /* what lexicon and codec handles point to: they keep no state */

/* A handle is the kind in the high bits and the slot plus one in the low ones. Slots are
 * handed out in turn, so a handle just freed is not soon valid again. */
static jint handle_new(int kind, void *p)
{
	for (int k = 0; k < MAXH; k++) {
		int i = (next_slot + k) % MAXH;
		if (!slot[i].kind) {
			slot[i].kind = kind;
			slot[i].p = p;
			next_slot = i + 1;
			return kind << 16 | (i + 1);
		}
	}
	return 0;
}

static void *handle_get(jint h, int kind)
{
	int i = (h & 0xffff) - 1;
	if (h >> 16 != kind || i < 0 || i >= MAXH || slot[i].kind != kind)
		return NULL;
	return slot[i].p;
}

static void handle_free(jint h)
{
	slot[(h & 0xffff) - 1].kind = 0;
	slot[(h & 0xffff) - 1].p = NULL;
}

/* Locks the engine and returns the state of handle h, NULL when h is no handle of that kind. */
static void *lock_get(jint h, int kind)
{
	pthread_mutex_lock(&mu);
	return handle_get(h, kind);
}

/* Unlocks the engine and returns ret. */
static jint unlock(jint ret)
{
	pthread_mutex_unlock(&mu);
	return ret;
}

static int valid(jint h, int kind)
{
	return unlock(lock_get(h, kind) != NULL);
}

/* ---- languages and the licence ------------------------------------------------------------ */

/* Recognizer (VSR) language ids as Utility.ConvertLangUI2VSR gives them, with the Windows
 * language id and the digit recognizer's language of each. Arabic, Hebrew and Hungarian have
 * no digit language and use English digits; 32 is worldwide English. */
static const struct { short vsr, lcid, digit; } langs[] = {
	{ 4, 0x0409, 1 }, { 5, 0x0809, 1 }, { 1, 0x0404, 0 }, { 2, 0x0804, 2 }, { 3, 0x0C04, 7 },
	{ 6, 0x0407, 3 }, { 7, 0x0C0A, 5 }, { 8, 0x040C, 6 }, { 9, 0x0410, 4 }, { 10, 0x0412, 13 },
	{ 11, 0x0419, 9 }, { 12, 0x0416, 10 }, { 14, 0x041E, 8 }, { 15, 0x0401, 1 },
	{ 16, 0x0413, 11 }, { 17, 0x0411, 12 }, { 19, 0x0415, 15 }, { 20, 0x0405, 14 },
	{ 21, 0x041F, 16 }, { 22, 0x0406, 17 }, { 23, 0x041D, 18 }, { 24, 0x0414, 21 },
	{ 25, 0x040B, 20 }, { 26, 0x040D, 1 }, { 27, 0x0816, 19 }, { 29, 0x040E, 1 },
	{ 32, 0x0409, 1 },
};
#define NLANGS (int)(sizeof langs / sizeof langs[0])

static short language;   /* Windows language id set by specifyLanguage, 0 until then */
static char *data_dir;   /* the engine's data directory, from setLibResDir */

/* The entry of the specified language; US English until one is specified. */
static int lang_index(void)
{
	for (int i = 0; i < NLANGS; i++)
		if (langs[i].lcid == language)
			return i;
	return 0;
}

/* When the evaluation started, in seconds since 1970: read from the data directory, or
 * recorded there now at the first start. -1 when it can be neither read nor recorded, or the
 * record lies in the future; the evaluation then counts as over. */
static long long eval_start(void)
{
	char path[4096];
	long long t = -1, now = time(NULL);
	FILE *f;
	if (!data_dir)
		return -1;
	snprintf(path, sizeof path, "%s/vcutil-evaluation", data_dir);
	if ((f = fopen(path, "r"))) {
		if (fscanf(f, "%lld", &t) != 1 || t <= 0 || t > now)
			t = -1;
		fclose(f);
	} else if (errno == ENOENT && (f = fopen(path, "wx"))) {
		t = now;
		if (fprintf(f, "%lld\n", t) < 0)
			t = -1;
		if (fclose(f))
			t = -1;
	}
	return t;
}

JFN(void, VCUtil, setLibResDir)(JNIEnv *env, jclass cls, jstring libDir, jstring dataDir)
{
	if (!dataDir)
		return;
	const char *s = (*env)->GetStringUTFChars(env, dataDir, NULL);
	pthread_mutex_lock(&mu);
	free(data_dir);
	data_dir = strdup(s);
	pthread_mutex_unlock(&mu);
	(*env)->ReleaseStringUTFChars(env, dataDir, s);
}

JFN(jshort, VCUtil, getSpecifiedLanguage)(JNIEnv *env, jclass cls)
{
	return language;
}

JFN(void, VCUtil, specifyLanguage)(JNIEnv *env, jclass cls, jshort lcid)
{
	language = lcid;
}

JFN(jint, VCUtil, convertLangVSR2OS)(JNIEnv *env, jclass cls, jint vsr)
{
	for (int i = 0; i < NLANGS; i++)
		if (langs[i].vsr == vsr)
			return langs[i].lcid;
	return 0;
}

JFN(jboolean, VCUtil, get16kEngineSupported)(JNIEnv *env, jclass cls)
{
	return JNI_TRUE;
}

/* The stand-in works at either rate, whatever the recorder supports. */
JFN(void, VCUtil, setRec16kSupported)(JNIEnv *env, jclass cls, jboolean supported)
{
}

JFN(void, VCUtil, getExpDate)(JNIEnv *env, jclass cls, jobject date)
{
	if (!date)
		return;
	pthread_mutex_lock(&mu);
	long long start = eval_start();
	pthread_mutex_unlock(&mu);
	long long end = start >= 0 ? start + EVAL_SECONDS : (long long)time(NULL);
	jclass k = (*env)->GetObjectClass(env, date);
	(*env)->CallVoidMethod(env, date, (*env)->GetMethodID(env, k, "setTime", "(J)V"),
	                       (jlong)(end * 1000));
	(*env)->DeleteLocalRef(env, k);
}

/* No device is licensed: -9001 (evaluation) with a working handle while the evaluation lasts,
 * -9002 (expired) with no handle after it. */
JFN(jint, Lexicon, Create)(JNIEnv *env, jclass cls, jobject context, jintArray error)
{
	pthread_mutex_lock(&mu);
	long long start = eval_start();
	int evaluating = start >= 0 && time(NULL) < start + EVAL_SECONDS;
	set_int(env, error, evaluating ? -9001 : -9002);
	return unlock(evaluating ? handle_new(LEXICON, &stateless) : 0);
}

JFN(jint, Lexicon, Destroy)(JNIEnv *env, jclass cls, jint lex)
{
	void *l = lock_get(lex, LEXICON);
	if (l)
		handle_free(lex);
	return unlock(l ? 0 : -1);
}

/* The one language the engine has: the specified one. */
static jint available_language(JNIEnv *env, jintArray ids, jint max)
{
	if (ids && max > 0)
		set_int(env, ids, langs[lang_index()].vsr);
	return 1;
}

JFN(jint, Lexicon, GetAvailableLanguage)(JNIEnv *env, jclass cls, jint lex, jintArray ids, jint max)
{
	return valid(lex, LEXICON) ? available_language(env, ids, max) : -1;
}

/* A text can be read out when it has a letter or a digit. */
JFN(jint, Lexicon, GetPron)(JNIEnv *env, jclass cls, jint lex, jshort lang, jstring s, jcharArray pron,
                            jintArray pronLength, jintArray reserved, jboolean isName, jboolean reserved2)
{
	if (!valid(lex, LEXICON) || !s)
		return -1;
	text t = jtext(env, s, 0);
	int readable = 0;
	for (int i = 0; i < t.n && !readable; i++) {
		jchar ch = t.c[i];
		readable = (ch >= '0' && ch <= '9') || ((ch | 0x20) >= 'a' && (ch | 0x20) <= 'z') ||
		           (ch >= 0xC0 && ch != 0xD7 && ch != 0xF7);
	}
	text_free(&t);
	return readable;
}

/* ---- Vsr: commands and recognition ---------------------------------------------------------- */

#define MAXPATH 32

/* type: 1 single, 2 pre, 4 post, 8 central. text is as the app gave it; key is what must be
 * said: the compared form of the text, or for a voice tag (sd) the text heard in training. */
struct cmd { int type, id, sd; text text, key; };

struct vsr {
	int is16k, timeout_ms;
	struct cmd *cmd;
	int ncmd;
	/* the recognition: what was said and the paths that match it, as command indices */
	int running;
	long samples;
	text said;
	int path[MAXPATH][3], npath;
	/* the voice-tag trainer: the command being trained, and per template the audio fed
	 * and what was said */
	int training, train_id, train_type;
	text train_text;
	long tsamples[2];
	int ttaken[2];
	text tsaid[2];
};

static int vsr16k;   /* the rate the next Vsr calls are for, from SetVsrUse16kModel */

static long ms_of(long samples, int is16k)
{
	return samples * 1000 / (is16k ? 16000 : 8000);
}

static void add_cmd(struct vsr *r, int type, int id, int sd, text t, text key)
{
	r->cmd = realloc(r->cmd, (r->ncmd + 1) * sizeof *r->cmd);
	r->cmd[r->ncmd++] = (struct cmd){ type, id, sd, t, key };
}

/* Removes the commands of a type, with an id or (any_id) all of them; returns how many. */
static int del_cmds(struct vsr *r, int type, int id, int any_id)
{
	int k = 0, gone = 0;
	for (int i = 0; i < r->ncmd; i++) {
		struct cmd *c = &r->cmd[i];
		if (c->type == type && (any_id || c->id == id)) {
			text_free(&c->text);
			text_free(&c->key);
			gone++;
		} else {
			r->cmd[k++] = *c;
		}
	}
	r->ncmd = k;
	r->npath = 0;
	return gone;
}

static int count_cmds(struct vsr *r, int type)
{
	int n = 0;
	for (int i = 0; i < r->ncmd; i++)
		n += r->cmd[i].type == type;
	return n;
}

static void end_training(struct vsr *r)
{
	r->training = 0;
	text_free(&r->train_text);
	for (int o = 0; o < 2; o++) {
		text_free(&r->tsaid[o]);
		r->tsamples[o] = 0;
		r->ttaken[o] = 0;
	}
}

static void free_vsr(struct vsr *r)
{
	for (int i = 0; i < r->ncmd; i++) {
		text_free(&r->cmd[i].text);
		text_free(&r->cmd[i].key);
	}
	free(r->cmd);
	text_free(&r->said);
	end_training(r);
	free(r);
}

static void add_group(JNIEnv *env, struct vsr *r, jobjectArray a, jint n, int type)
{
	if (!a)
		return;
	if (n > (*env)->GetArrayLength(env, a))
		n = (*env)->GetArrayLength(env, a);
	for (int i = 0; i < n; i++) {
		jobject o = (*env)->GetObjectArrayElement(env, a, i);
		if (!o)
			continue;
		jclass k = (*env)->GetObjectClass(env, o);
		jstring s = (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, k, "szCmdName",
		                                                              "Ljava/lang/String;"));
		jint id = (*env)->GetIntField(env, o, (*env)->GetFieldID(env, k, "lCmdID", "I"));
		if (s)
			add_cmd(r, type, id, 0, jtext(env, s, 0), jtext(env, s, 1));
		(*env)->DeleteLocalRef(env, s);
		(*env)->DeleteLocalRef(env, k);
		(*env)->DeleteLocalRef(env, o);
	}
}

/* Does key k stand in u at off (fills it to the end when whole)? */
static int at(text u, int off, text k, int whole)
{
	return k.n > 0 && off + k.n <= u.n && (!whole || off + k.n == u.n) &&
	       !memcmp(u.c + off, k.c, k.n * sizeof(jchar));
}

static void add_path(struct vsr *r, int pre, int central, int post)
{
	if (r->npath < MAXPATH) {
		r->path[r->npath][0] = pre;
		r->path[r->npath][1] = central;
		r->path[r->npath][2] = post;
		r->npath++;
	}
}

/* Finds the paths that match what was said: a single command alone; then the central
 * commands, voice tags first, each after a pre command and before an optional post command,
 * or alone in a recognizer that has no pre commands. Commands with the same key (two contacts
 * of one name) give one path each. */
static void match(struct vsr *r)
{
	text u = r->said;
	int haspre = count_cmds(r, 2) > 0;
	r->npath = 0;
	for (int i = 0; i < r->ncmd; i++)
		if (r->cmd[i].type == 1 && at(u, 0, r->cmd[i].key, 1))
			add_path(r, -1, i, -1);
	for (int sd = 1; sd >= 0; sd--)
		for (int i = 0; i < r->ncmd; i++) {
			text c = r->cmd[i].key;
			if (r->cmd[i].type != 8 || r->cmd[i].sd != sd)
				continue;
			if (!haspre) {
				if (at(u, 0, c, 1))
					add_path(r, -1, i, -1);
				continue;
			}
			for (int j = 0; j < r->ncmd; j++) {
				text p = r->cmd[j].key;
				int end = p.n + 1 + c.n;
				if (r->cmd[j].type != 2 || !at(u, 0, p, 0) || p.n >= u.n || u.c[p.n] != ' ' ||
				    !at(u, p.n + 1, c, 0))
					continue;
				if (end == u.n)
					add_path(r, j, i, -1);
				else if (u.c[end] == ' ')
					for (int k = 0; k < r->ncmd; k++)
						if (r->cmd[k].type == 4 && at(u, end + 1, r->cmd[k].key, 1))
							add_path(r, j, i, k);
			}
		}
}

/* Fills the three slots (pre, central, post) with path idx: the command text as it was added,
 * the length with a terminator, the id; an empty slot has length 0 and id NONE. */
static jint give_path(JNIEnv *env, jint h, jint idx, jcharArray pre, jcharArray central,
                      jcharArray post, jintArray lens, jintArray ids)
{
	jcharArray buf[3] = { pre, central, post };
	jint len[3], id[3];
	if (!lens || !ids || (*env)->GetArrayLength(env, lens) < 3 || (*env)->GetArrayLength(env, ids) < 3)
		return -1;
	struct vsr *r = lock_get(h, VSR);
	if (!r || idx < 0 || idx >= r->npath)
		return unlock(r ? -14 : -1);
	(*env)->GetIntArrayRegion(env, lens, 0, 3, len);
	for (int k = 0; k < 3; k++) {
		int c = r->path[idx][k];
		id[k] = c < 0 ? NONE : r->cmd[c].id;
		len[k] = c < 0 ? 0 : put_text(env, buf[k], len[k], r->cmd[c].text);
	}
	(*env)->SetIntArrayRegion(env, lens, 0, 3, len);
	(*env)->SetIntArrayRegion(env, ids, 0, 3, id);
	return unlock(0);
}

JFN(jboolean, Vsr, SetVsrUse16kModel)(JNIEnv *env, jclass cls, jboolean is16k)
{
	vsr16k = is16k;
	return JNI_TRUE;
}

JFN(jint, Vsr, CreateRecognizer)(JNIEnv *env, jclass cls, jint lex, jobjectArray single, jint nsingle,
                                 jobjectArray pre, jint npre, jobjectArray post, jint npost, jint reserved)
{
	jint h = 0;
	if (lock_get(lex, LEXICON)) {
		struct vsr *r = calloc(1, sizeof *r);
		r->is16k = vsr16k;
		r->timeout_ms = 10000;
		add_group(env, r, single, nsingle, 1);
		add_group(env, r, pre, npre, 2);
		add_group(env, r, post, npost, 4);
		if (!(h = handle_new(VSR, r)))
			free_vsr(r);
	}
	return unlock(h);
}

JFN(jint, Vsr, DestroyRecognizer)(JNIEnv *env, jclass cls, jint h)
{
	struct vsr *r = lock_get(h, VSR);
	if (!r)
		return unlock(-1);
	free_vsr(r);
	handle_free(h);
	return unlock(0);
}

JFN(jint, Vsr, SetTimeout)(JNIEnv *env, jclass cls, jint h, jshort timeout)
{
	struct vsr *r = lock_get(h, VSR);
	if (r)
		r->timeout_ms = (unsigned short)timeout;
	return unlock(r ? 0 : -1);
}

JFN(jint, Vsr, GetAvailableLanguage)(JNIEnv *env, jclass cls, jint h, jintArray ids, jint max)
{
	return valid(h, VSR) ? available_language(env, ids, max) : -1;
}

/* A speaker-adapted model changes nothing here. */
JFN(jint, Vsr, SetModel)(JNIEnv *env, jclass cls, jint h, jint lang, jstring path)
{
	return valid(h, VSR) ? 0 : -1;
}

JFN(jint, Vsr, AddCommandEx)(JNIEnv *env, jclass cls, jint h, jstring command, jboolean isName,
                             jint id, jint type)
{
	struct vsr *r = lock_get(h, VSR);
	if (!r || !command || (type != 1 && type != 2 && type != 4 && type != 8))
		return unlock(-1);
	add_cmd(r, type, id, 0, jtext(env, command, 0), jtext(env, command, 1));
	return unlock(0);
}

/* The voice-tag model is this engine's own: a magic number, the number of chars heard in
 * training, then those chars two to an int. */
#define TAG_MAGIC 0x56544147

JFN(jint, Vsr, AddSDCommand)(JNIEnv *env, jclass cls, jint h, jstring tag, jintArray model,
                             jint length, jint id, jint type)
{
	jint ret = -1, size = model ? (*env)->GetArrayLength(env, model) : 0;
	if (length < size)
		size = length;
	struct vsr *r = lock_get(h, VSR);
	if (r && tag && size >= 2 && type == 8) {
		jint *m = malloc(size * sizeof(jint));
		(*env)->GetIntArrayRegion(env, model, 0, size, m);
		text key = { NULL, m[1] };
		if (m[0] == TAG_MAGIC && key.n > 0 && key.n <= 2 * (size - 2)) {
			key.c = malloc(key.n * sizeof(jchar));
			for (int i = 0; i < key.n; i++)
				key.c[i] = (jchar)(m[2 + i / 2] >> (i % 2 * 16));
			add_cmd(r, type, id, 1, jtext(env, tag, 0), key);
			ret = 0;
		}
		free(m);
	}
	return unlock(ret);
}

JFN(jint, Vsr, DelCommandByIDEx)(JNIEnv *env, jclass cls, jint h, jint id, jint type)
{
	struct vsr *r = lock_get(h, VSR);
	return unlock(r && del_cmds(r, type, id, 0) > 0 ? 0 : -1);
}

JFN(jint, Vsr, RemoveAllCommandEx)(JNIEnv *env, jclass cls, jint h, jint type)
{
	struct vsr *r = lock_get(h, VSR);
	if (r)
		del_cmds(r, type, 0, 1);
	return unlock(r ? 0 : -1);
}

JFN(jint, Vsr, GetNumCommandEx)(JNIEnv *env, jclass cls, jint h, jint type)
{
	struct vsr *r = lock_get(h, VSR);
	return unlock(r ? count_cmds(r, type) : -1);
}

/* Takes the turn this recognition hears. */
JFN(jint, Vsr, StartRecognition)(JNIEnv *env, jclass cls, jint h)
{
	struct vsr *r = lock_get(h, VSR);
	if (!r)
		return unlock(-1);
	text_free(&r->said);
	r->said = take_turn(env, RECOGNITION, r->is16k);
	r->running = 1;
	r->samples = 0;
	r->npath = 0;
	return unlock(0);
}

/* -3 while listening; 0 once what was said has been heard (the paths are then ready); -2 when
 * nothing was said and the timeout has passed. */
JFN(jint, Vsr, AddSample)(JNIEnv *env, jclass cls, jint h, jshortArray samples, jint count)
{
	struct vsr *r = lock_get(h, VSR);
	if (!r || !r->running)
		return unlock(-1);
	r->samples += count;
	long ms = ms_of(r->samples, r->is16k);
	jint ret = -3;
	if (r->said.n && ms >= SPEECH_MS) {
		match(r);
		ret = 0;
	} else if (!r->said.n && ms >= r->timeout_ms) {
		ret = -2;
	}
	r->running = ret == -3;
	return unlock(ret);
}

JFN(jint, Vsr, GetResultEx)(JNIEnv *env, jclass cls, jint h, jcharArray pre, jcharArray central,
                            jcharArray post, jintArray lens, jintArray ids)
{
	return give_path(env, h, 0, pre, central, post, lens, ids);
}

/* The score is left as it is: the paths are exact matches, all alike. */
JFN(jint, Vsr, GetNBestPath)(JNIEnv *env, jclass cls, jint h, jint idx, jshortArray score,
                             jcharArray pre, jcharArray central, jcharArray post, jintArray lens,
                             jintArray ids)
{
	return give_path(env, h, idx, pre, central, post, lens, ids);
}

/* ---- Vsr: voice-tag training ---------------------------------------------------------------- */

JFN(jint, Vsr, InitSyncTrainerEx)(JNIEnv *env, jclass cls, jint h, jstring command, jint id, jint type)
{
	struct vsr *r = lock_get(h, VSR);
	if (!r || !command)
		return unlock(-1);
	end_training(r);
	r->training = 1;
	r->train_text = jtext(env, command, 0);
	r->train_id = id;
	r->train_type = type;
	return unlock(0);
}

/* 0 when template o is complete, -3 while it needs more, -1 when the second template is not
 * what was said for the first. */
static int template_state(struct vsr *r, int o)
{
	if (!r->tsaid[o].n || ms_of(r->tsamples[o], r->is16k) < SPEECH_MS)
		return -3;
	return o == 1 && !text_eq(r->tsaid[0], r->tsaid[1]) ? -1 : 0;
}

/* Each template (recording) hears one turn, taken by its first samples. */
JFN(jint, Vsr, AddSyncTrainSample)(JNIEnv *env, jclass cls, jint h, jshortArray samples, jint count,
                                   jshort order)
{
	struct vsr *r = lock_get(h, VSR);
	if (!r || !r->training || (order != 0 && order != 1))
		return unlock(-1);
	if (!r->ttaken[order]) {
		r->tsaid[order] = take_turn(env, TRAINING, r->is16k);
		r->ttaken[order] = 1;
	}
	r->tsamples[order] += count;
	return unlock(template_state(r, order));
}

JFN(jint, Vsr, AbortSyncTrainer)(JNIEnv *env, jclass cls, jint h)
{
	struct vsr *r = lock_get(h, VSR);
	if (r)
		end_training(r);
	return unlock(r ? 0 : -1);
}

/* Ends the training: the command becomes a voice tag whose model is what was said, and the
 * speech of each template is reported as all the audio fed for it, in the handle's samples. */
JFN(jint, Vsr, CloseSyncTrainer)(JNIEnv *env, jclass cls, jint h, jintArray start0, jintArray length0,
                                 jintArray start1, jintArray length1)
{
	struct vsr *r = lock_get(h, VSR);
	if (!r || !r->training || template_state(r, 0) || template_state(r, 1))
		return unlock(-1);
	set_int(env, start0, 0);
	set_int(env, length0, r->tsamples[0]);
	set_int(env, start1, 0);
	set_int(env, length1, r->tsamples[1]);
	add_cmd(r, r->train_type, r->train_id, 1, r->train_text, r->tsaid[0]);
	r->train_text = r->tsaid[0] = (text){ NULL, 0 };
	end_training(r);
	return unlock(0);
}

/* The model of a trained command: its size in modelLength[0], itself in model. */
JFN(jint, Vsr, GetSDCommandByID)(JNIEnv *env, jclass cls, jint h, jint id, jcharArray command,
                                 jintArray commandLength, jintArray model, jintArray modelLength, jint type)
{
	struct vsr *r = lock_get(h, VSR);
	for (int i = 0; r && i < r->ncmd; i++) {
		text key = r->cmd[i].key;
		if (!r->cmd[i].sd || r->cmd[i].id != id || r->cmd[i].type != type)
			continue;
		int size = 2 + (key.n + 1) / 2;
		set_int(env, modelLength, size);
		if (model) {
			jint *m = calloc(size, sizeof(jint));
			m[0] = TAG_MAGIC;
			m[1] = key.n;
			for (int k = 0; k < key.n; k++)
				m[2 + k / 2] |= (jint)((unsigned)key.c[k] << (k % 2 * 16));
			if (size > (*env)->GetArrayLength(env, model))
				size = (*env)->GetArrayLength(env, model);
			(*env)->SetIntArrayRegion(env, model, 0, size, m);
			free(m);
		}
		return unlock(0);
	}
	return unlock(-1);
}

/* ---- Digit: recognition and adaptation ------------------------------------------------------- */

/* The scripts a user reads to adapt the digit model ("10" is the extra digit). */
static const char *const scripts[] = { "1-2-3-4-5", "6-7-8-9-0", "0-9-10-8-7", "5-2-8-4-1-6" };
#define NSCRIPTS (int)(sizeof scripts / sizeof scripts[0])
#define FEA_HEAD 24   /* bytes of a feature before the chars heard */

struct digit {
	int is16k, nbest, nlens;
	jbyte lens[128];       /* the digit-string lengths allowed, none meaning any */
	/* the recording: what was said, the audio fed and the sum of its magnitudes */
	text said;
	long samples;
	long long level;
	int script;            /* the script being recorded for adaptation, -1 when none */
	jbyte *fea[NSCRIPTS];  /* per script, the feature kept from its recording */
	int nfea[NSCRIPTS];
	int trained;
};

static int digit16k;   /* the rate the next Digit calls are for, from SetDigitUse16kModel */

static void put32(jbyte *p, int v)
{
	for (int i = 0; i < 4; i++)
		p[i] = (jbyte)(v >> (8 * i));
}

static int get32(const jbyte *p)
{
	return (p[0] & 0xff) | (p[1] & 0xff) << 8 | (p[2] & 0xff) << 16 | (int)((unsigned)(p[3] & 0xff) << 24);
}

static jint new_digit(jshort lang)
{
	if (lang < 0 || lang > 22)
		return 0;
	struct digit *d = calloc(1, sizeof *d);
	d->is16k = digit16k;
	d->nbest = 5;
	d->script = -1;
	pthread_mutex_lock(&mu);
	jint h = handle_new(DIGIT, d);
	if (!h)
		free(d);
	return unlock(h);
}

static jint free_digit(jint h)
{
	struct digit *d = lock_get(h, DIGIT);
	if (!d)
		return unlock(-6);
	for (int k = 0; k < NSCRIPTS; k++)
		free(d->fea[k]);
	text_free(&d->said);
	free(d);
	handle_free(h);
	return unlock(0);
}

/* -3 while listening, -4 once what was said has been heard, -5 when nothing was said and the
 * timeout has passed. */
static jint digit_state(struct digit *d)
{
	long ms = ms_of(d->samples, d->is16k);
	if (d->said.n)
		return ms >= SPEECH_MS ? -4 : -3;
	return ms >= DIGIT_TIMEOUT_MS ? -5 : -3;
}

JFN(jboolean, Digit, SetDigitUse16kModel)(JNIEnv *env, jclass cls, jboolean is16k)
{
	digit16k = is16k;
	return JNI_TRUE;
}

/* The digit language of the specified language. */
JFN(jint, Digit, GetSupportLang)(JNIEnv *env, jclass cls, jshortArray ids)
{
	jshort lang = langs[lang_index()].digit;
	if (!ids || (*env)->GetArrayLength(env, ids) < 1)
		return -1;
	(*env)->SetShortArrayRegion(env, ids, 0, 1, &lang);
	return 1;
}

static void print_line(JNIEnv *env, const char *head, jstring s, int skip, const char *tail);

/* Takes no model, or a model made by SaveSAModel, and prints the model it takes. */
JFN(jint, Digit, CreateRecognizer)(JNIEnv *env, jclass cls, jshort lang, jstring path, jbyteArray model)
{
	jbyte head[12];
	char line[80];
	int n = model ? (*env)->GetArrayLength(env, model) : 0;
	if (n > 0 && n < 12)
		return 0;
	if (n > 0) {
		(*env)->GetByteArrayRegion(env, model, 0, 12, head);
		if (memcmp(head, "DMDL", 4))
			return 0;
		snprintf(line, sizeof line, "[engine] digit model, %d features at %d kHz", get32(head + 8),
		         get32(head + 4) / 1000);
		print_line(env, line, NULL, 0, "");
	}
	return new_digit(lang);
}

JFN(jint, Digit, DestroyRecognizer)(JNIEnv *env, jclass cls, jint h)
{
	return free_digit(h);
}

/* opt is a count followed by that many allowed lengths. */
JFN(jint, Digit, SetNBestOption)(JNIEnv *env, jclass cls, jint h, jbyte nbest, jbyteArray opt)
{
	jbyte b[129] = { 0 };
	int n = opt ? (*env)->GetArrayLength(env, opt) : 0;
	if (n > 129)
		n = 129;
	if (n)
		(*env)->GetByteArrayRegion(env, opt, 0, n, b);
	struct digit *d = lock_get(h, DIGIT);
	if (d) {
		d->nbest = nbest > 0 ? nbest : 1;
		d->nlens = b[0] > 0 ? (b[0] < n ? b[0] : n - 1) : 0;
		memcpy(d->lens, b + 1, d->nlens);
	}
	return unlock(d ? 0 : -6);
}

/* Takes the turn this recognition hears. */
JFN(jint, Digit, StartRecognition)(JNIEnv *env, jclass cls, jint h)
{
	struct digit *d = lock_get(h, DIGIT);
	if (!d)
		return unlock(-6);
	text_free(&d->said);
	d->said = take_turn(env, RECOGNITION, d->is16k);
	d->samples = 0;
	return unlock(0);
}

JFN(jint, Digit, AddSample)(JNIEnv *env, jclass cls, jint h, jshortArray samples, jint count)
{
	struct digit *d = lock_get(h, DIGIT);
	if (!d)
		return unlock(-6);
	d->samples += count;
	return unlock(digit_state(d));
}

/* The candidates are what was said, split at '|'; in each, '0'-'9' are digits 0-9 and '+' is
 * 100, anything else is not a digit. Each candidate of an allowed length is written as its
 * length then its ids; returns how many, or -7 when none. */
JFN(jint, Digit, StopRecognition)(JNIEnv *env, jclass cls, jint h, jshortArray out)
{
	int cap = out ? (*env)->GetArrayLength(env, out) : 0, pos = 0, found = 0;
	struct digit *d = lock_get(h, DIGIT);
	if (!d)
		return unlock(-6);
	for (int i = 0; i < d->said.n && found < d->nbest; i++) {
		jshort ids[128];
		int n = 0, ok = d->nlens == 0;
		for (; i < d->said.n && d->said.c[i] != '|'; i++) {
			jchar ch = d->said.c[i];
			if (n < 127 && ((ch >= '0' && ch <= '9') || ch == '+'))
				ids[++n] = ch == '+' ? 100 : ch - '0';
		}
		for (int k = 0; k < d->nlens; k++)
			ok |= n == d->lens[k];
		if (ok && n > 0 && pos + 1 + n <= cap) {
			ids[0] = n;
			(*env)->SetShortArrayRegion(env, out, pos, n + 1, ids);
			pos += n + 1;
			found++;
		}
	}
	return unlock(found ? found : -7);
}

JFN(jint, Digit, OpenAdaptation)(JNIEnv *env, jclass cls, jshort lang, jstring path, jbyteArray data)
{
	return new_digit(lang);
}

JFN(jint, Digit, CloseAdaptation)(JNIEnv *env, jclass cls, jint h)
{
	return free_digit(h);
}

/* Writes script k (terminated) and returns the number of scripts. */
JFN(jint, Digit, GetScript)(JNIEnv *env, jclass cls, jint h, jshort k, jcharArray buf)
{
	if (!valid(h, DIGIT))
		return -6;
	if (k < 0 || k >= NSCRIPTS)
		return -8;
	jchar c[32];
	text t = { c, strlen(scripts[k]) };
	for (int i = 0; i < t.n; i++)
		c[i] = scripts[k][i];
	put_text(env, buf, t.n + 1, t);
	return NSCRIPTS;
}

/* Starts the recording of script k; it hears one turn. */
JFN(jint, Digit, StartSetAdaptData)(JNIEnv *env, jclass cls, jint h, jshort k)
{
	struct digit *d = lock_get(h, DIGIT);
	if (!d || k < 0 || k >= NSCRIPTS)
		return unlock(d ? -8 : -6);
	text_free(&d->said);
	d->said = take_turn(env, ADAPTATION, d->is16k);
	d->samples = 0;
	d->level = 0;
	d->script = k;
	return unlock(0);
}

JFN(jint, Digit, SetAdaptData)(JNIEnv *env, jclass cls, jint h, jshortArray audio, jint count)
{
	int n = audio ? (*env)->GetArrayLength(env, audio) : 0;
	if (count < n)
		n = count < 0 ? 0 : count;
	jshort *s = malloc((n + 1) * sizeof(jshort));
	if (n)
		(*env)->GetShortArrayRegion(env, audio, 0, n, s);
	struct digit *d = lock_get(h, DIGIT);
	jint ret = !d ? -6 : d->script < 0 ? -10 : 0;
	if (!ret) {
		for (int i = 0; i < n; i++)
			d->level += abs(s[i]);
		d->samples += n;
		ret = digit_state(d);
	}
	free(s);
	return unlock(ret);
}

/* Ends the recording; with commit, a complete one is kept as the script's feature: "DFEA",
 * the script, the rate, the samples, their mean magnitude, the number of chars heard and those
 * chars (16-bit), each number 32-bit little-endian. */
JFN(jint, Digit, StopSetAdaptData)(JNIEnv *env, jclass cls, jint h, jboolean commit)
{
	struct digit *d = lock_get(h, DIGIT);
	if (!d)
		return unlock(-6);
	if (d->script >= 0 && commit && digit_state(d) == -4) {
		int k = d->script, n = FEA_HEAD + 2 * d->said.n;
		jbyte *f = malloc(n);
		memcpy(f, "DFEA", 4);
		put32(f + 4, k);
		put32(f + 8, d->is16k ? 16000 : 8000);
		put32(f + 12, d->samples);
		put32(f + 16, d->samples ? d->level / d->samples : 0);
		put32(f + 20, d->said.n);
		for (int i = 0; i < d->said.n; i++) {
			f[FEA_HEAD + 2 * i] = (jbyte)d->said.c[i];
			f[FEA_HEAD + 2 * i + 1] = (jbyte)(d->said.c[i] >> 8);
		}
		free(d->fea[k]);
		d->fea[k] = f;
		d->nfea[k] = n;
	}
	d->script = -1;
	return unlock(0);
}

/* With no buffer, the size of script k's feature; with one, the feature. */
JFN(jint, Digit, GetAdaptFeature)(JNIEnv *env, jclass cls, jint h, jint k, jbyteArray buf)
{
	struct digit *d = lock_get(h, DIGIT);
	if (!d || k < 0 || k >= NSCRIPTS)
		return unlock(d ? -8 : -6);
	if (!d->fea[k])
		return unlock(-14);
	if (!buf)
		return unlock(d->nfea[k]);
	if ((*env)->GetArrayLength(env, buf) < d->nfea[k])
		return unlock(-13);
	(*env)->SetByteArrayRegion(env, buf, 0, d->nfea[k], d->fea[k]);
	return unlock(0);
}

/* Takes back a feature from GetAdaptFeature; -15 when it is not one, or is of the other rate. */
JFN(jint, Digit, SetAdaptFeature)(JNIEnv *env, jclass cls, jint h, jint k, jint length, jbyteArray feat)
{
	int n = feat ? (*env)->GetArrayLength(env, feat) : 0;
	if (length < n)
		n = length < 0 ? 0 : length;
	jbyte *f = malloc(n + 1);
	if (n)
		(*env)->GetByteArrayRegion(env, feat, 0, n, f);
	struct digit *d = lock_get(h, DIGIT);
	jint ret = !d ? -6 : k < 0 || k >= NSCRIPTS ? -8 : -15;
	if (ret == -15 && n >= FEA_HEAD && !memcmp(f, "DFEA", 4) &&
	    get32(f + 8) == (d->is16k ? 16000 : 8000) && n == FEA_HEAD + 2 * get32(f + 20)) {
		free(d->fea[k]);
		d->fea[k] = f;
		d->nfea[k] = n;
		f = NULL;
		ret = 0;
	}
	free(f);
	return unlock(ret);
}

JFN(jint, Digit, DelAdaptFeature)(JNIEnv *env, jclass cls, jint h, jint k)
{
	struct digit *d = lock_get(h, DIGIT);
	if (!d || k < 0 || k >= NSCRIPTS)
		return unlock(d ? -8 : -6);
	free(d->fea[k]);
	d->fea[k] = NULL;
	d->nfea[k] = 0;
	return unlock(0);
}

/* Adapts the model to the features there are; -14 when there are none. */
JFN(jint, Digit, AdaptTrain)(JNIEnv *env, jclass cls, jint h)
{
	struct digit *d = lock_get(h, DIGIT);
	if (!d)
		return unlock(-6);
	d->trained = 0;
	for (int k = 0; k < NSCRIPTS; k++)
		d->trained |= d->fea[k] != NULL;
	return unlock(d->trained ? 0 : -14);
}

/* Writes the adapted model: "DMDL", the rate, the number of features, then each feature as
 * its length and its bytes (32-bit little-endian numbers). -9 when it cannot be written. */
JFN(jint, Digit, SaveSAModel)(JNIEnv *env, jclass cls, jint h, jstring path, jbyteArray data)
{
	struct digit *d = lock_get(h, DIGIT);
	if (!d || !d->trained)
		return unlock(d ? -10 : -6);
	const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
	FILE *f = p ? fopen(p, "wb") : NULL;
	jbyte b[12];
	int n = 0, ok = f != NULL;
	for (int k = 0; k < NSCRIPTS; k++)
		n += d->fea[k] != NULL;
	memcpy(b, "DMDL", 4);
	put32(b + 4, d->is16k ? 16000 : 8000);
	put32(b + 8, n);
	ok = ok && fwrite(b, 12, 1, f) == 1;
	for (int k = 0; k < NSCRIPTS; k++) {
		if (!d->fea[k])
			continue;
		put32(b, d->nfea[k]);
		ok = ok && fwrite(b, 4, 1, f) == 1 && fwrite(d->fea[k], d->nfea[k], 1, f) == 1;
	}
	if (f && fclose(f))
		ok = 0;
	if (p)
		(*env)->ReleaseStringUTFChars(env, path, p);
	return unlock(ok ? 0 : -9);
}

/* Automatic adaptation and model check sums are not part of this engine. */
JFN(jint, Digit, StartSetAdaptDataAuto)(JNIEnv *env, jclass cls, jint h, jstring path)
{
	return -10;
}

JFN(jint, Digit, GetModelCheckSum)(JNIEnv *env, jclass cls, jint h, jboolean dump, jshort lang,
                                   jstring path, jintArray sum)
{
	return -10;
}

/* ---- GSMCodec ---------------------------------------------------------------------------- */

/* A clip is this engine's own: "PCM8" then the 8 kHz samples, 16-bit little-endian. */
JFN(jint, GSMCodec, create)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&mu);
	return unlock(handle_new(CODEC, &stateless));
}

JFN(jint, GSMCodec, destroy)(JNIEnv *env, jclass cls, jint h)
{
	void *c = lock_get(h, CODEC);
	if (c)
		handle_free(h);
	return unlock(c ? 0 : -1);
}

/* The samples from start, length of them, kept within the array; without a codec, none. */
JFN(jbyteArray, GSMCodec, encodeBuffer)(JNIEnv *env, jclass cls, jint h, jshortArray pcm, jint start,
                                        jint length)
{
	int all = pcm && valid(h, CODEC) ? (*env)->GetArrayLength(env, pcm) : 0;
	if (start < 0)
		start = 0;
	if (start > all)
		start = all;
	if (length > all - start)
		length = all - start;
	if (length < 0)
		length = 0;
	jshort *s = malloc((length + 1) * sizeof(jshort));
	jbyte *b = malloc(4 + 2 * length);
	if (length)
		(*env)->GetShortArrayRegion(env, pcm, start, length, s);
	memcpy(b, "PCM8", 4);
	for (int i = 0; i < length; i++) {
		b[4 + 2 * i] = (jbyte)s[i];
		b[5 + 2 * i] = (jbyte)(s[i] >> 8);
	}
	jbyteArray clip = (*env)->NewByteArray(env, 4 + 2 * length);
	if (clip)
		(*env)->SetByteArrayRegion(env, clip, 0, 4 + 2 * length, b);
	free(s);
	free(b);
	return clip;
}

/* ---- PlayStreamMgr ------------------------------------------------------------------------ */

#define CHUNK 640   /* bytes handed to the callback at a time: 20 ms at 16 kHz */

static atomic_int stopping, processing;

/* Prints head, s from char skip on, and tail as one line on Java's System.out. */
static void print_line(JNIEnv *env, const char *head, jstring s, int skip, const char *tail)
{
	int hn = strlen(head), tn = strlen(tail), sn = s ? (*env)->GetStringLength(env, s) - skip : 0;
	if (sn < 0)
		sn = 0;
	jchar *b = malloc((hn + sn + tn + 1) * sizeof(jchar));
	for (int i = 0; i < hn; i++)
		b[i] = (unsigned char)head[i];
	if (sn)
		(*env)->GetStringRegion(env, s, skip, sn, b + hn);
	for (int i = 0; i < tn; i++)
		b[hn + sn + i] = (unsigned char)tail[i];
	jstring line = (*env)->NewString(env, b, hn + sn + tn);
	free(b);
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, sys, (*env)->GetStaticFieldID(env, sys, "out",
	                                                                             "Ljava/io/PrintStream;"));
	jclass k = (*env)->GetObjectClass(env, out);
	(*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, k, "println", "(Ljava/lang/String;)V"), line);
	(*env)->DeleteLocalRef(env, k);
	(*env)->DeleteLocalRef(env, out);
	(*env)->DeleteLocalRef(env, sys);
	(*env)->DeleteLocalRef(env, line);
}

/* The audio going out: 16 kHz 16-bit little-endian, in chunks, through runCallbackMethod. */
struct out {
	JNIEnv *env;
	jobject mgr;
	jmethodID cb;
	jbyteArray arr;
	jbyte buf[CHUNK];
	int fill, have;
	jshort prev;   /* the 8 kHz sample waiting for the next one */
};

/* Hands over what is buffered; 0 when playback must end (stopped, or the callback threw). */
static int flush_out(struct out *o)
{
	JNIEnv *env = o->env;
	if (o->fill) {
		(*env)->SetByteArrayRegion(env, o->arr, 0, o->fill, o->buf);
		(*env)->CallIntMethod(env, o->mgr, o->cb, 0, o->arr, o->fill);
		o->fill = 0;
	}
	return !stopping && !(*env)->ExceptionCheck(env);
}

static int put16k(struct out *o, int s)
{
	o->buf[o->fill++] = (jbyte)s;
	o->buf[o->fill++] = (jbyte)(s >> 8);
	return o->fill < CHUNK || flush_out(o);
}

/* Takes the next 8 kHz sample and puts out two 16 kHz ones: the previous sample and the
 * point halfway to this one. */
static int put8k(struct out *o, jshort s)
{
	int ok = !o->have || (put16k(o, o->prev) && put16k(o, (o->prev + s) / 2));
	o->prev = s;
	o->have = 1;
	return ok;
}

/* Puts out the last 8 kHz sample of an item. */
static int end8k(struct out *o)
{
	int ok = !o->have || (put16k(o, o->prev) && put16k(o, o->prev));
	o->have = 0;
	return ok;
}

static int play_clip(struct out *o, jbyteArray clip)
{
	JNIEnv *env = o->env;
	int n = clip ? (*env)->GetArrayLength(env, clip) : 0, ok = 1;
	char line[80];
	jbyte *b = malloc(n + 1);
	if (n)
		(*env)->GetByteArrayRegion(env, clip, 0, n, b);
	if (n < 4 || memcmp(b, "PCM8", 4)) {
		print_line(env, "[engine] voice tag in an unknown form, not played", NULL, 0, "");
	} else {
		snprintf(line, sizeof line, "[engine] voice tag, %d samples at 8 kHz", (n - 4) / 2);
		print_line(env, line, NULL, 0, "");
		for (int i = 4; ok && i + 1 < n; i += 2)
			ok = put8k(o, (jshort)((b[i] & 0xff) | (b[i + 1] & 0xff) << 8));
		ok = ok && end8k(o);
	}
	free(b);
	return ok;
}

/* An 8 kHz 16-bit WAV file: the samples after its 44-byte header. */
static int play_file(struct out *o, jstring path)
{
	JNIEnv *env = o->env;
	const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
	FILE *f = p ? fopen(p, "rb") : NULL;
	unsigned char b[512];
	size_t n;
	int ok = 1;
	if (p)
		(*env)->ReleaseStringUTFChars(env, path, p);
	print_line(env, "[engine] file ", path, 0, f ? "" : " (missing, skipped)");
	if (!f)
		return 1;
	fseek(f, 44, SEEK_SET);
	while (ok && (n = fread(b, 1, sizeof b, f)) >= 2)
		for (size_t i = 0; ok && i + 1 < n; i += 2)
			ok = put8k(o, (jshort)(b[i] | b[i + 1] << 8));
	fclose(f);
	return ok && end8k(o);
}

JFN(jboolean, PlayStreamMgr, init)(JNIEnv *env, jobject mgr)
{
	return JNI_TRUE;
}

JFN(void, PlayStreamMgr, release)(JNIEnv *env, jobject mgr)
{
}

JFN(void, PlayStreamMgr, stop)(JNIEnv *env, jobject mgr)
{
	stopping = 1;
}

JFN(jboolean, PlayStreamMgr, isProcessing)(JNIEnv *env, jobject mgr)
{
	return processing ? JNI_TRUE : JNI_FALSE;
}

/* items are pairs: an int[1] with the type, then its argument. 0: prompt id (int[1]), 1: text
 * to speak after a language and a speech-type char, 2: voice-tag clip, 3: WAV file path.
 * Prompts and text produce no audio. Returns early once stop() is called. */
JFN(jboolean, PlayStreamMgr, process)(JNIEnv *env, jobject mgr, jobjectArray items)
{
	struct out o = { env, mgr };
	jclass k = (*env)->GetObjectClass(env, mgr);
	int n = items ? (*env)->GetArrayLength(env, items) : 0, ok = 1;
	char line[80];
	o.cb = (*env)->GetMethodID(env, k, "runCallbackMethod", "(I[BI)I");
	(*env)->DeleteLocalRef(env, k);
	if (!o.cb || !(o.arr = (*env)->NewByteArray(env, CHUNK)))
		return JNI_FALSE;
	stopping = 0;
	processing = 1;
	for (int i = 0; ok && i + 1 < n; i += 2) {
		jobject kind = (*env)->GetObjectArrayElement(env, items, i);
		jobject arg = (*env)->GetObjectArrayElement(env, items, i + 1);
		jint type = -1, id = 0;
		if (kind)
			(*env)->GetIntArrayRegion(env, kind, 0, 1, &type);
		if (type == 0 && arg) {
			(*env)->GetIntArrayRegion(env, arg, 0, 1, &id);
			snprintf(line, sizeof line, "[engine] prompt %d", id);
			print_line(env, line, NULL, 0, "");
		} else if (type == 1) {
			print_line(env, "[engine] say \"", arg, 2, "\"");
		} else if (type == 2) {
			ok = play_clip(&o, arg);
		} else if (type == 3) {
			ok = play_file(&o, arg);
		} else {
			snprintf(line, sizeof line, "[engine] item of type %d, not played", type);
			print_line(env, line, NULL, 0, "");
		}
		(*env)->DeleteLocalRef(env, kind);
		(*env)->DeleteLocalRef(env, arg);
		ok = ok && !stopping && !(*env)->ExceptionCheck(env);
	}
	if (ok)
		flush_out(&o);
	(*env)->DeleteLocalRef(env, o.arr);
	processing = 0;
	return JNI_TRUE;
}
