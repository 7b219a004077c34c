/*
 * Stand-in for the maker's native engine fvmktv (not served anywhere): WAV files, mixing, the
 * echo, the player clock with its end-of-media thread, and the native log.
 */
#include "fvmktv.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

JavaVM *fv_vm;
pthread_mutex_t fv_lock = PTHREAD_MUTEX_INITIALIZER;
static int log_on;
static char *log_path;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	fv_vm = vm;
	return JNI_VERSION_1_6;
}

long long fv_now(void) {
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

/* While the log is on, each native call appends a line to the log file. */
void fv_log(const char *call) {
	pthread_mutex_lock(&fv_lock);
	FILE *f = log_on && log_path ? fopen(log_path, "a") : NULL;
	if (f) {
		fprintf(f, "fvmktv: %s\n", call);
		fclose(f);
	}
	pthread_mutex_unlock(&fv_lock);
}

void fv_log_on(int on) {
	pthread_mutex_lock(&fv_lock);
	log_on = on;
	pthread_mutex_unlock(&fv_lock);
}

void fv_log_file(const char *path) {
	pthread_mutex_lock(&fv_lock);
	free(log_path);
	log_path = path ? strdup(path) : NULL;
	pthread_mutex_unlock(&fv_lock);
}

/* A malloc'd copy of a Java string, or NULL for null. */
char *fv_str(JNIEnv *env, jstring s) {
	if (!s) return NULL;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *copy = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return copy;
}

static uint32_t get_le(const unsigned char *b, int n) {
	uint32_t v = 0;
	while (n--) v = v << 8 | b[n];
	return v;
}

static void put_le(unsigned char *b, uint32_t v, int n) {
	for (int i = 0; i < n; i++, v >>= 8) b[i] = v & 0xff;
}

/* Reads a PCM 16-bit WAV file; anything else is an error (-1). */
int fv_wav_read(const char *path, fv_wav *w) {
	unsigned char h[16];
	int have_fmt = 0;
	memset(w, 0, sizeof *w);
	FILE *f = path ? fopen(path, "rb") : NULL;
	if (!f) return -1;
	if (fread(h, 1, 12, f) != 12 || memcmp(h, "RIFF", 4) || memcmp(h + 8, "WAVE", 4)) goto bad;
	while (fread(h, 1, 8, f) == 8) {
		uint32_t len = get_le(h + 4, 4);
		if (!memcmp(h, "fmt ", 4)) {
			if (len < 16 || fread(h, 1, 16, f) != 16) goto bad;
			w->channels = get_le(h + 2, 2);
			w->rate = get_le(h + 4, 4);
			if (get_le(h, 2) != 1 || get_le(h + 14, 2) != 16 || w->channels < 1 || w->rate < 1) goto bad;
			have_fmt = 1;
			len -= 16;
		} else if (!memcmp(h, "data", 4)) {
			if (!have_fmt) goto bad;
			long frames = len / (2 * w->channels);
			w->data = malloc(frames * w->channels * 2 + 2);
			w->frames = fread(w->data, 2 * w->channels, frames, f);
			fclose(f);
			return 0;
		}
		fseek(f, len + (len & 1), SEEK_CUR);
	}
bad:
	fclose(f);
	return -1;
}

int fv_wav_write(const char *path, const fv_wav *w) {
	unsigned char h[44];
	uint32_t bytes = w->frames * w->channels * 2;
	FILE *f = path ? fopen(path, "wb") : NULL;
	if (!f) return -1;
	memcpy(h, "RIFF", 4);
	put_le(h + 4, 36 + bytes, 4);
	memcpy(h + 8, "WAVEfmt ", 8);
	put_le(h + 16, 16, 4);
	put_le(h + 20, 1, 2);
	put_le(h + 22, w->channels, 2);
	put_le(h + 24, w->rate, 4);
	put_le(h + 28, w->rate * w->channels * 2, 4);
	put_le(h + 32, w->channels * 2, 2);
	put_le(h + 34, 16, 2);
	memcpy(h + 36, "data", 4);
	put_le(h + 40, bytes, 4);
	int ok = fwrite(h, 1, 44, f) == 44 && fwrite(w->data, 1, bytes, f) == bytes;
	return fclose(f) == 0 && ok ? 0 : -1;
}

void fv_wav_free(fv_wav *w) {
	free(w->data);
	w->data = NULL;
	w->frames = 0;
}

int fv_wav_ms(const fv_wav *w) {
	return w->rate ? (int) (w->frames * 1000 / w->rate) : 0;
}

static int16_t clip(double v) {
	return v > 32767 ? 32767 : v < -32768 ? -32768 : (int16_t) v;
}

/*
 * Writes a * ga + b * gb into dst, sample by sample and clipped, as long as the longer of the two
 * (b may be NULL). progress climbs to 100; a set stop flag ends the work early with -3.
 * Returns -2 when the two differ in rate or channels, -1 when dst can't be written.
 */
int fv_mix(const fv_wav *a, double ga, const fv_wav *b, double gb, const char *dst,
		volatile int *progress, volatile int *stop) {
	if (b && (a->rate != b->rate || a->channels != b->channels)) return -2;
	long frames = b && b->frames > a->frames ? b->frames : a->frames;
	long n = frames * a->channels, na = a->frames * a->channels, nb = b ? b->frames * b->channels : 0;
	fv_wav out = { a->rate, a->channels, malloc(n * 2 + 2), frames };
	*progress = 0;
	for (long i = 0; i < n; i++) {
		out.data[i] = clip((i < na ? a->data[i] * ga : 0) + (i < nb ? b->data[i] * gb : 0));
		if (i % 4096 == 0) {
			if (stop && *stop) {
				fv_wav_free(&out);
				return -3;
			}
			*progress = (int) (i * 99 / (n ? n : 1));
		}
	}
	int rlt = fv_wav_write(dst, &out);
	fv_wav_free(&out);
	if (rlt == 0) *progress = 100;
	return rlt;
}

/* Adds a decaying echo (200 ms, half as loud each time) to the WAV's samples, in place. */
int fv_echo(const char *path) {
	fv_wav w;
	if (fv_wav_read(path, &w)) return -1;
	long d = w.rate / 5 * w.channels, n = w.frames * w.channels;
	for (long i = d; i < n; i++) w.data[i] = clip(w.data[i] + w.data[i - d] * 0.5);
	int rlt = fv_wav_write(path, &w);
	fv_wav_free(&w);
	return rlt;
}

/* The clock; callers hold fv_lock. */
int fv_pos(fv_player *p) {
	long long pos = p->base + (p->running ? fv_now() - p->t0 : 0), dur = fv_wav_ms(&p->wav);
	return (int) (pos > dur ? dur : pos);
}

void fv_run(fv_player *p, int on) {
	p->base = fv_pos(p);
	p->t0 = fv_now();
	p->running = on;
}

void fv_seek(fv_player *p, long long ms) {
	long long dur = fv_wav_ms(&p->wav);
	p->base = ms < 0 ? 0 : ms > dur ? dur : ms;
	p->t0 = fv_now();
}

typedef struct {
	fv_player *p;
	int session;
	jobject obj;
	fv_end_fn end;
} watch;

/* Waits for the clock to reach the end, then starts over when looping or calls end once. */
static void *watch_main(void *arg) {
	watch *w = arg;
	JNIEnv *env;
	(*fv_vm)->AttachCurrentThread(fv_vm, (void **) &env, NULL);
	for (;;) {
		usleep(5000);
		int ended = 0;
		pthread_mutex_lock(&fv_lock);
		int gone = w->session != w->p->session;
		if (!gone && w->p->running && fv_pos(w->p) >= fv_wav_ms(&w->p->wav)) {
			if (w->p->looping) {
				fv_seek(w->p, 0);
			} else {
				fv_run(w->p, 0);
				ended = 1;
			}
		}
		pthread_mutex_unlock(&fv_lock);
		if (gone) break;
		if (ended) {
			w->end(env, w->p, w->obj);
			if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
			break;
		}
	}
	if (w->obj) (*env)->DeleteGlobalRef(env, w->obj);
	free(w);
	(*fv_vm)->DetachCurrentThread(fv_vm);
	return NULL;
}

/* Starts a new watching thread for p; the one before it ends. Callers hold fv_lock. */
void fv_watch(JNIEnv *env, fv_player *p, jobject obj, fv_end_fn end) {
	pthread_t t;
	watch *w = malloc(sizeof *w);
	w->p = p;
	w->session = ++p->session;
	w->obj = obj ? (*env)->NewGlobalRef(env, obj) : NULL;
	w->end = end;
	pthread_create(&t, NULL, watch_main, w);
	pthread_detach(t);
}
