/*
 * Stand-in for the maker's native engine fvmktv (not served anywhere): the natives of AudioMix,
 * AudioPlay, AudioRecord and AudioPlayRecord. It plays PCM 16-bit WAV only, sends no sound to a
 * device, and its microphone hears silence.
 */
#include "fvmktv.h"

#include <stdlib.h>
#include <string.h>

static volatile int mix_progress;
static fv_player ap, apr;       /* one player each, as their static listeners imply */
static char *apr_dst, *last_recording, *rec_dst;
static long long rec_t0 = -1;

JNIEXPORT jint JNICALL Java_fs_media_AudioMix_audioMix(JNIEnv *env, jobject thiz, jstring src1,
		jstring src2, jstring dst) {
	fv_log("AudioMix.audioMix");
	char *a = fv_str(env, src1), *b = fv_str(env, src2), *d = fv_str(env, dst);
	fv_wav w1, w2;
	int rlt = -1;
	mix_progress = 0;
	if (!fv_wav_read(a, &w1)) {
		if (!fv_wav_read(b, &w2)) {
			rlt = fv_mix(&w1, 1, &w2, 1, d, &mix_progress, NULL);
			fv_wav_free(&w2);
		}
		fv_wav_free(&w1);
	}
	free(a);
	free(b);
	free(d);
	return rlt;
}

JNIEXPORT jint JNICALL Java_fs_media_AudioMix_getAudioMixProgressPercent(JNIEnv *env, jobject thiz) {
	return mix_progress;
}

/* The player shared by AudioPlay and AudioPlayRecord. */
static int load(JNIEnv *env, fv_player *p, jstring src) {
	char *path = fv_str(env, src);
	pthread_mutex_lock(&fv_lock);
	fv_wav_free(&p->wav);
	p->session++;
	p->running = 0;
	p->base = 0;
	p->volume = 1.0;
	p->loaded = fv_wav_read(path, &p->wav) == 0;
	pthread_mutex_unlock(&fv_lock);
	free(path);
	return p->loaded ? 0 : -1;
}

static void on_end(JNIEnv *env, fv_player *p, jobject obj) {
	(*env)->CallVoidMethod(env, obj, p->on_completion, 0);
}

static int listen(JNIEnv *env, jobject thiz, fv_player *p) {
	jclass c = (*env)->GetObjectClass(env, thiz);
	pthread_mutex_lock(&fv_lock);
	p->on_completion = (*env)->GetMethodID(env, c, "OnCompletion", "(I)V");
	fv_watch(env, p, thiz, on_end);
	pthread_mutex_unlock(&fv_lock);
	return 0;
}

/* what: 0 start, 1 pause, 2 resume, 3 stop, 4 release. */
static int control(fv_player *p, int what) {
	pthread_mutex_lock(&fv_lock);
	int rlt = p->loaded ? 0 : -1;
	if (p->loaded) {
		if (what == 0) fv_seek(p, 0);
		fv_run(p, what == 0 || what == 2);
	}
	if (what >= 3) p->session++;
	if (what == 4) {
		fv_wav_free(&p->wav);
		p->loaded = 0;
	}
	pthread_mutex_unlock(&fv_lock);
	return rlt;
}

static int position(fv_player *p, int duration) {
	pthread_mutex_lock(&fv_lock);
	int ms = !p->loaded ? 0 : duration ? fv_wav_ms(&p->wav) : fv_pos(p);
	pthread_mutex_unlock(&fv_lock);
	return ms;
}

/* The natives that AudioPlay and AudioPlayRecord declare alike, each on its own player. */
#define BOTH(ret, name, impl, ...) \
	JNIEXPORT ret JNICALL Java_fs_media_AudioPlay_##name(JNIEnv *env, jobject thiz, ##__VA_ARGS__) \
	{ fv_player *p = &ap; fv_log("AudioPlay." #name); impl; } \
	JNIEXPORT ret JNICALL Java_fs_media_AudioPlayRecord_##name(JNIEnv *env, jobject thiz, ##__VA_ARGS__) \
	{ fv_player *p = &apr; fv_log("AudioPlayRecord." #name); impl; }

BOTH(jint, setCompletionListener, return listen(env, thiz, p))
BOTH(jint, start, return control(p, 0))
BOTH(void, release, control(p, 4))
BOTH(jint, getDuration, return position(p, 1))
BOTH(jint, getCurrentTime, return position(p, 0))
BOTH(jint, setVolume, p->volume = volume; return 0, jdouble volume)
BOTH(jdouble, getVolume, return p->volume)
BOTH(void, setVoiceMode, p->voice_mode = mode, jint mode)

JNIEXPORT jint JNICALL Java_fs_media_AudioPlay_init(JNIEnv *env, jobject thiz, jstring src) {
	fv_log("AudioPlay.init");
	return load(env, &ap, src);
}

JNIEXPORT jint JNICALL Java_fs_media_AudioPlay_pause(JNIEnv *env, jobject thiz) {
	fv_log("AudioPlay.pause");
	return control(&ap, 1);
}

JNIEXPORT jint JNICALL Java_fs_media_AudioPlay_resume(JNIEnv *env, jobject thiz) {
	fv_log("AudioPlay.resume");
	return control(&ap, 2);
}

JNIEXPORT jint JNICALL Java_fs_media_AudioPlay_startSeek(JNIEnv *env, jobject thiz, jlong position) {
	fv_log("AudioPlay.startSeek");
	pthread_mutex_lock(&fv_lock);
	fv_seek(&ap, position);
	pthread_mutex_unlock(&fv_lock);
	return ap.loaded ? 0 : -1;
}

JNIEXPORT void JNICALL Java_fs_media_AudioPlay_stop(JNIEnv *env, jobject thiz) {
	fv_log("AudioPlay.stop");
	control(&ap, 3);
}

JNIEXPORT void JNICALL Java_fs_media_AudioPlay_reverbprocess(JNIEnv *env, jobject thiz, jstring file) {
	fv_log("AudioPlay.reverbprocess");
	char *path = fv_str(env, file);
	fv_echo(path);
	free(path);
}

/* The microphone hears silence: stop writes dst as mono 16-bit 44.1 kHz, as long as it ran. */
JNIEXPORT jint JNICALL Java_fs_media_AudioRecord_init(JNIEnv *env, jobject thiz, jstring dst) {
	fv_log("AudioRecord.init");
	free(rec_dst);
	rec_dst = fv_str(env, dst);
	rec_t0 = -1;
	return rec_dst ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_fs_media_AudioRecord_start(JNIEnv *env, jobject thiz) {
	fv_log("AudioRecord.start");
	rec_t0 = fv_now();
	return rec_dst ? 0 : -1;
}

JNIEXPORT void JNICALL Java_fs_media_AudioRecord_stop(JNIEnv *env, jobject thiz) {
	fv_log("AudioRecord.stop");
	if (rec_t0 < 0) return;
	long frames = (fv_now() - rec_t0) * 44100 / 1000;
	fv_wav w = { 44100, 1, calloc(frames + 1, 2), frames };
	fv_wav_write(rec_dst, &w);
	fv_wav_free(&w);
	rec_t0 = -1;
}

JNIEXPORT jint JNICALL Java_fs_media_AudioPlayRecord_init(JNIEnv *env, jobject thiz, jstring src,
		jstring dst, jstring extra1, jstring extra2) {
	fv_log("AudioPlayRecord.init");
	free(apr_dst);
	apr_dst = fv_str(env, dst);
	return load(env, &apr, src);
}

/* Writes dst: the accompaniment played so far at the set volume, mixed with the silent voice. */
JNIEXPORT void JNICALL Java_fs_media_AudioPlayRecord_stop(JNIEnv *env, jobject thiz) {
	fv_log("AudioPlayRecord.stop");
	pthread_mutex_lock(&fv_lock);
	if (apr.loaded && apr_dst) {
		fv_wav played = apr.wav;
		played.frames = (long) fv_pos(&apr) * apr.wav.rate / 1000;
		volatile int progress;
		if (fv_mix(&played, apr.volume, NULL, 0, apr_dst, &progress, NULL) == 0) {
			free(last_recording);
			last_recording = strdup(apr_dst);
		}
	}
	pthread_mutex_unlock(&fv_lock);
	control(&apr, 3);
}

JNIEXPORT void JNICALL Java_fs_media_AudioPlayRecord_reverprocess(JNIEnv *env, jobject thiz) {
	fv_log("AudioPlayRecord.reverprocess");
	fv_echo(last_recording);
}

JNIEXPORT void JNICALL Java_fs_media_AudioPlayRecord_setHeadsetState(JNIEnv *env, jobject thiz, jint value) {
	fv_log("AudioPlayRecord.setHeadsetState");
	apr.headset = value;
}
