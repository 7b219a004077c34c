/*
 * Stand-in for the maker's native engine fvmktv (not served anywhere): the natives of VideoPlay
 * and VideoPlayRecord. Players are addressed by the id that creat returns and follow
 * android.media.MediaPlayer's states; a call in a wrong state returns
 * RLT_ILLEGAL_STATE_EXECPTION. The media are PCM 16-bit WAV files: it decodes and renders no
 * video, and its microphone hears silence. Events go as obtainMessage(what, arg1, arg2) to the
 * Handler that the Java object gave SDLActivity.setMPlayerHandler.
 */
#include "fvmktv.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_PLAYERS 64
#define FV_EVENT_COMPLETE 10
#define FV_EVENT_VIDEO_SIZE_CHANGED 11
#define FV_EVENT_ERROR 12
#define FV_EVENT_SEEK_COMPLETE 15
#define FV_EVENT_PREPARED 16
#define FV_EVENT_INFO 17
#define MEDIA_INFO_VIDEO_RENDERING_START 3
#define MEDIA_ERROR_IO (-1004)

enum {
	IDLE = 1, INITIALIZED = 2, PREPARED = 4, STARTED = 8, PAUSED = 16, STOPPED = 32, COMPLETED = 64,
	ERROR = 128, END = 256, ANY = 511, LOADED = PREPARED | STARTED | PAUSED | STOPPED | COMPLETED
};

static fv_player players[MAX_PLAYERS];
static int reverb_divisor, headset;

/* The player with that id, in any state, else NULL. */
static fv_player *any(jlong id) {
	return id >= 0 && id < MAX_PLAYERS && players[id].used ? &players[id] : NULL;
}

/* The player with that id if it is in one of the allowed states, else NULL. Callers hold fv_lock. */
static fv_player *player(jlong id, int allowed) {
	fv_player *p = any(id);
	return p && (p->state & allowed) ? p : NULL;
}

static void post(JNIEnv *env, fv_player *p, int what, int arg1, int arg2) {
	pthread_mutex_lock(&fv_lock);
	jobject h = p->handler ? (*env)->NewLocalRef(env, p->handler) : NULL;
	pthread_mutex_unlock(&fv_lock);
	if (!h) return;
	jclass hc = (*env)->GetObjectClass(env, h);
	jobject msg = (*env)->CallObjectMethod(env, h,
			(*env)->GetMethodID(env, hc, "obtainMessage", "(III)Landroid/os/Message;"), what, arg1, arg2);
	jclass mc = (*env)->GetObjectClass(env, msg);
	(*env)->CallVoidMethod(env, msg, (*env)->GetMethodID(env, mc, "sendToTarget", "()V"));
	(*env)->DeleteLocalRef(env, mc);
	(*env)->DeleteLocalRef(env, msg);
	(*env)->DeleteLocalRef(env, hc);
	(*env)->DeleteLocalRef(env, h);
}

/* A file:// Uri is read as its path. */
static void set_source(JNIEnv *env, fv_player *p, jstring src, int w, int h) {
	char *path = fv_str(env, src);
	free(p->src);
	p->src = path && !strncmp(path, "file://", 7) ? strdup(path + 7) : path;
	if (p->src != path) free(path);
	p->session++;
	p->running = 0;
	p->loaded = 0;
	fv_wav_free(&p->wav);
	p->state = p->src ? INITIALIZED : IDLE;
	p->width = p->back_w = w;
	p->height = p->back_h = h;
}

static jint creat(JNIEnv *env, jobject thiz, jstring src, jint w, jint h, int record) {
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mPlayerHandler", "Landroid/os/Handler;");
	jobject handler = (*env)->GetObjectField(env, thiz, f);
	pthread_mutex_lock(&fv_lock);
	int id = 0;
	while (id < MAX_PLAYERS && players[id].used) id++;
	if (id < MAX_PLAYERS) {
		fv_player *p = &players[id];
		p->used = 1;
		p->handler = handler ? (*env)->NewGlobalRef(env, handler) : NULL;
		p->music_volume = p->mic_volume = 1.0f;
		p->mixing = 1;
		p->record = record;
		set_source(env, p, src, w, h);
	}
	pthread_mutex_unlock(&fv_lock);
	return id < MAX_PLAYERS ? id : -1;
}

static jint reinit(JNIEnv *env, jlong id, jstring src, jint w, jint h) {
	pthread_mutex_lock(&fv_lock);
	fv_player *p = player(id, ANY & ~END);
	if (p) set_source(env, p, src, w, h);
	pthread_mutex_unlock(&fv_lock);
	return p ? RLT_OK : RLT_ILLEGAL_STATE_EXECPTION;
}

/* Reads the WAV; an unreadable one is RLT_IO_EXCEPTION, or an error event when async. */
static jint prepare(JNIEnv *env, jlong id, int async) {
	pthread_mutex_lock(&fv_lock);
	fv_player *p = player(id, INITIALIZED | STOPPED);
	int rlt = p ? RLT_OK : RLT_ILLEGAL_STATE_EXECPTION;
	if (p) {
		fv_wav_free(&p->wav);
		p->loaded = fv_wav_read(p->src, &p->wav) == 0;
		p->base = 0;
		if (p->loaded) p->state = PREPARED;
		else if (async) p->state = ERROR;
		else rlt = RLT_IO_EXCEPTION;
	}
	pthread_mutex_unlock(&fv_lock);
	if (p && p->loaded) {
		post(env, p, FV_EVENT_VIDEO_SIZE_CHANGED, p->width, p->height);
		post(env, p, FV_EVENT_PREPARED, 0, 0);
	} else if (p && async) {
		post(env, p, FV_EVENT_ERROR, MEDIA_ERROR_IO, 0);
	}
	return rlt;
}

static void on_end(JNIEnv *env, fv_player *p, jobject obj) {
	pthread_mutex_lock(&fv_lock);
	p->state = COMPLETED;
	pthread_mutex_unlock(&fv_lock);
	post(env, p, FV_EVENT_COMPLETE, 0, 0);
}

static jint v_start(JNIEnv *env, jlong id) {
	pthread_mutex_lock(&fv_lock);
	fv_player *p = player(id, PREPARED | STARTED | PAUSED | COMPLETED);
	int first = p && !p->started;
	if (p && p->state != STARTED) {
		if (p->state == COMPLETED) fv_seek(p, 0);
		p->started = 1;
		p->state = STARTED;
		fv_run(p, 1);
		fv_watch(env, p, NULL, on_end);
	}
	pthread_mutex_unlock(&fv_lock);
	if (first) post(env, p, FV_EVENT_INFO, MEDIA_INFO_VIDEO_RENDERING_START, 0);
	return p ? RLT_OK : RLT_ILLEGAL_STATE_EXECPTION;
}

static jint v_pause(JNIEnv *env, jlong id) {
	pthread_mutex_lock(&fv_lock);
	fv_player *p = player(id, STARTED | PAUSED | COMPLETED);
	if (p && p->state != COMPLETED) {
		fv_run(p, 0);
		p->state = PAUSED;
	}
	pthread_mutex_unlock(&fv_lock);
	return p ? RLT_OK : RLT_ILLEGAL_STATE_EXECPTION;
}

/* With recording on, the voice (silence) goes to tmpAac, as long as it played. */
static jint v_stop(JNIEnv *env, jlong id) {
	pthread_mutex_lock(&fv_lock);
	fv_player *p = player(id, LOADED);
	if (p && p->state != STOPPED) {
		fv_run(p, 0);
		p->session++;
		if (p->record && p->tmp_aac) {
			long frames = (long) fv_pos(p) * p->wav.rate / 1000;
			fv_wav voice = { p->wav.rate, p->wav.channels, calloc(frames * p->wav.channels + 1, 2), frames };
			fv_wav_write(p->tmp_aac, &voice);
			fv_wav_free(&voice);
		}
		p->state = STOPPED;
	}
	pthread_mutex_unlock(&fv_lock);
	return p ? RLT_OK : RLT_ILLEGAL_STATE_EXECPTION;
}

static jint seek_to(JNIEnv *env, jlong id, jint msec) {
	pthread_mutex_lock(&fv_lock);
	fv_player *p = player(id, PREPARED | STARTED | PAUSED | COMPLETED);
	if (p) fv_seek(p, msec);
	pthread_mutex_unlock(&fv_lock);
	if (p) post(env, p, FV_EVENT_SEEK_COMPLETE, 0, 0);
	return p ? RLT_OK : RLT_ILLEGAL_STATE_EXECPTION;
}

/* what: 0 reset, 1 release. */
static jint end(JNIEnv *env, jlong id, int what) {
	pthread_mutex_lock(&fv_lock);
	fv_player *p = player(id, what ? ANY : ANY & ~END);
	if (p) {
		set_source(env, p, NULL, p->back_w, p->back_h);
		p->started = 0;
		if (what) {
			p->state = END;
			if (p->handler) (*env)->DeleteGlobalRef(env, p->handler);
			if (p->surface) (*env)->DeleteGlobalRef(env, p->surface);
			p->handler = p->surface = NULL;
		}
	}
	pthread_mutex_unlock(&fv_lock);
	return p ? RLT_OK : RLT_ILLEGAL_STATE_EXECPTION;
}

/* what: 0 position, 1 duration, 2 width, 3 height, 4 playing, 5 looping. */
static jint get(jlong id, int what) {
	pthread_mutex_lock(&fv_lock);
	fv_player *p = player(id, ANY);
	int v = !p ? 0 : what == 0 ? fv_pos(p) : what == 1 ? fv_wav_ms(&p->wav) : what == 2 ? p->width
			: what == 3 ? p->height : what == 4 ? p->state == STARTED : p->looping;
	pthread_mutex_unlock(&fv_lock);
	return v;
}

/* what: 0 looping, 1 scaling mode, 2 resolution (a size change). */
static jint set(JNIEnv *env, jlong id, int what, jint a, jint b) {
	pthread_mutex_lock(&fv_lock);
	fv_player *p = player(id, ANY & ~END);
	if (p && what == 0) p->looping = a;
	if (p && what == 1) p->scaling = a;
	if (p && what == 2) {
		p->width = a;
		p->height = b;
	}
	pthread_mutex_unlock(&fv_lock);
	if (p && what == 2) post(env, p, FV_EVENT_VIDEO_SIZE_CHANGED, a, b);
	return p ? RLT_OK : RLT_ILLEGAL_STATE_EXECPTION;
}

/* A WAV holds one audio stream. what: 0 count, 1 select index a, 2 the selected index. */
static jint audio(jlong id, int what, jint a) {
	pthread_mutex_lock(&fv_lock);
	fv_player *p = player(id, LOADED);
	int rlt = !p ? RLT_ILLEGAL_STATE_EXECPTION : what == 0 ? 1 : what == 2 ? p->audio_index : a == 0 ? 0 : -1;
	pthread_mutex_unlock(&fv_lock);
	return rlt;
}

/* The natives that both classes declare alike; each call goes to the native log. */
#define BOTH(ret, name, impl, ...) \
	JNIEXPORT ret JNICALL Java_fs_media_VideoPlay_##name(JNIEnv *env, jobject thiz, jlong id, ##__VA_ARGS__) \
	{ fv_log("VideoPlay." #name); return impl; } \
	JNIEXPORT ret JNICALL Java_fs_media_VideoPlayRecord_##name(JNIEnv *env, jobject thiz, jlong id, ##__VA_ARGS__) \
	{ fv_log("VideoPlayRecord." #name); return impl; }

BOTH(jint, start, v_start(env, id))
BOTH(jint, pause, v_pause(env, id))
BOTH(jint, stop, v_stop(env, id))
BOTH(jint, prepareAsync, prepare(env, id, 1))
BOTH(jint, reset, end(env, id, 0))
BOTH(jint, release, end(env, id, 1))
BOTH(jint, getCurrentPosition, get(id, 0))
BOTH(jint, getDuration, get(id, 1))
BOTH(jboolean, isPlaying, get(id, 4))
BOTH(jint, getAudioNum, audio(id, 0, 0))
BOTH(jint, getSettedAudioIndex, audio(id, 2, 0))
BOTH(jint, setAudioByIndex, audio(id, 1, index), jint index)
BOTH(jint, setVideoScalingMode, set(env, id, 1, mode, 0), jint mode)
BOTH(jint, seekTo, seek_to(env, id, msec), jint msec)
BOTH(jint, setVideoResolution, set(env, id, 2, w, h), jint w, jint h)

JNIEXPORT jint JNICALL Java_fs_media_VideoPlay_creat(JNIEnv *env, jobject thiz, jstring src, jint w, jint h) {
	fv_log("VideoPlay.creat");
	return creat(env, thiz, src, w, h, 0);
}

JNIEXPORT jint JNICALL Java_fs_media_VideoPlay_reinit(JNIEnv *env, jobject thiz, jlong id, jstring src, jint w, jint h) {
	fv_log("VideoPlay.reinit");
	return reinit(env, id, src, w, h);
}

JNIEXPORT jint JNICALL Java_fs_media_VideoPlay_prepare(JNIEnv *env, jobject thiz, jlong id) {
	fv_log("VideoPlay.prepare");
	return prepare(env, id, 0);
}

JNIEXPORT jint JNICALL Java_fs_media_VideoPlay_getVideoWidth(JNIEnv *env, jobject thiz, jlong id) {
	fv_log("VideoPlay.getVideoWidth");
	return get(id, 2);
}

JNIEXPORT jint JNICALL Java_fs_media_VideoPlay_getVideoHeight(JNIEnv *env, jobject thiz, jlong id) {
	fv_log("VideoPlay.getVideoHeight");
	return get(id, 3);
}

JNIEXPORT jboolean JNICALL Java_fs_media_VideoPlay_isLooping(JNIEnv *env, jobject thiz, jlong id) {
	fv_log("VideoPlay.isLooping");
	return get(id, 5);
}

JNIEXPORT jint JNICALL Java_fs_media_VideoPlay_setLooping(JNIEnv *env, jobject thiz, jlong id, jboolean loop) {
	fv_log("VideoPlay.setLooping");
	return set(env, id, 0, loop, 0);
}

JNIEXPORT jint JNICALL Java_fs_media_VideoPlay_setSurface(JNIEnv *env, jobject thiz, jlong id, jobject surface) {
	fv_log("VideoPlay.setSurface");
	pthread_mutex_lock(&fv_lock);
	fv_player *p = player(id, ANY & ~END);
	if (p) {
		if (p->surface) (*env)->DeleteGlobalRef(env, p->surface);
		p->surface = surface ? (*env)->NewGlobalRef(env, surface) : NULL;
	}
	pthread_mutex_unlock(&fv_lock);
	return p ? RLT_OK : RLT_ILLEGAL_STATE_EXECPTION;
}

JNIEXPORT jint JNICALL Java_fs_media_VideoPlay_helloworld(JNIEnv *env, jobject thiz) {
	fv_log("VideoPlay.helloworld");
	printf("fvmktv stand-in: hello world\n");
	fflush(stdout);
	return 0;
}

JNIEXPORT jint JNICALL Java_fs_media_VideoPlay_add(JNIEnv *env, jobject thiz, jint a, jint b) {
	fv_log("VideoPlay.add");
	return a + b;
}

JNIEXPORT jint JNICALL Java_fs_media_VideoPlay_setLogFlag(JNIEnv *env, jobject thiz, jboolean flag) {
	fv_log_on(flag);
	fv_log("VideoPlay.setLogFlag");
	return 0;
}

JNIEXPORT jint JNICALL Java_fs_media_VideoPlay_setLogFile(JNIEnv *env, jobject thiz, jstring path) {
	char *p = fv_str(env, path);
	fv_log_file(p);
	free(p);
	fv_log("VideoPlay.setLogFile");
	return 0;
}

JNIEXPORT jstring JNICALL Java_fs_media_VideoPlay_getAbout(JNIEnv *env, jclass cls) {
	fv_log("VideoPlay.getAbout");
	return (*env)->NewStringUTF(env, "fvmktv stand-in: PCM WAV media, no video decoding or rendering");
}

JNIEXPORT jint JNICALL Java_fs_media_VideoPlayRecord_creat(JNIEnv *env, jobject thiz, jstring src, jint w, jint h) {
	fv_log("VideoPlayRecord.creat");
	return creat(env, thiz, src, w, h, 1);
}

JNIEXPORT jint JNICALL Java_fs_media_VideoPlayRecord_reinit(JNIEnv *env, jobject thiz, jstring src, jlong id, jint w, jint h) {
	fv_log("VideoPlayRecord.reinit");
	return reinit(env, id, src, w, h);
}

/* Keeps the paths; the transfer address is kept too, and nothing is sent to it. */
JNIEXPORT jint JNICALL Java_fs_media_VideoPlayRecord_init(JNIEnv *env, jobject thiz, jstring src,
		jstring tmp_aac, jstring dst, jstring addr, jlong id) {
	fv_log("VideoPlayRecord.init");
	pthread_mutex_lock(&fv_lock);
	fv_player *p = player(id, INITIALIZED | STOPPED);
	if (p) {
		char *s = fv_str(env, src);
		if (s && strcmp(s, p->src ? p->src : "")) set_source(env, p, src, p->back_w, p->back_h);
		free(s);
		free(p->tmp_aac);
		free(p->dst);
		free(p->addr);
		p->tmp_aac = fv_str(env, tmp_aac);
		p->dst = fv_str(env, dst);
		p->addr = fv_str(env, addr);
	}
	pthread_mutex_unlock(&fv_lock);
	return p ? RLT_OK : RLT_ILLEGAL_STATE_EXECPTION;
}

/* Mixes the source at the music volume with tmpAac at the mic volume into dst (the voice alone
 * with mixing off); exitLaterProcess ends it early with a negative result. */
JNIEXPORT jint JNICALL Java_fs_media_VideoPlayRecord_laterProcess(JNIEnv *env, jobject thiz, jlong id) {
	fv_log("VideoPlayRecord.laterProcess");
	fv_wav music, voice;
	pthread_mutex_lock(&fv_lock);
	fv_player *p = player(id, ANY & ~END);
	char *src = p && p->src ? strdup(p->src) : NULL, *tmp = p && p->tmp_aac ? strdup(p->tmp_aac) : NULL;
	char *dst = p && p->dst ? strdup(p->dst) : NULL;
	if (p) {
		p->exit_later = 0;
		p->progress = 0;
	}
	pthread_mutex_unlock(&fv_lock);
	int rlt = -1;
	if (p && !fv_wav_read(tmp, &voice)) {
		if (!p->mixing) {
			rlt = fv_mix(&voice, p->mic_volume, NULL, 0, dst, &p->progress, &p->exit_later);
		} else if (!fv_wav_read(src, &music)) {
			rlt = fv_mix(&voice, p->mic_volume, &music, p->music_volume, dst, &p->progress, &p->exit_later);
			fv_wav_free(&music);
		}
		fv_wav_free(&voice);
	}
	free(src);
	free(tmp);
	free(dst);
	return rlt;
}

JNIEXPORT void JNICALL Java_fs_media_VideoPlayRecord_exitLaterProcess(JNIEnv *env, jobject thiz, jlong id) {
	fv_log("VideoPlayRecord.exitLaterProcess");
	if (any(id)) any(id)->exit_later = 1;
}

JNIEXPORT jint JNICALL Java_fs_media_VideoPlayRecord_getMixProgressPercent(JNIEnv *env, jobject thiz, jlong id) {
	fv_log("VideoPlayRecord.getMixProgressPercent");
	return any(id) ? any(id)->progress : 0;
}

JNIEXPORT void JNICALL Java_fs_media_VideoPlayRecord_setMusicVolume(JNIEnv *env, jobject thiz, jlong id, jfloat v) {
	fv_log("VideoPlayRecord.setMusicVolume");
	if (any(id)) any(id)->music_volume = v;
}

JNIEXPORT jfloat JNICALL Java_fs_media_VideoPlayRecord_getMusicVolume(JNIEnv *env, jobject thiz, jlong id) {
	fv_log("VideoPlayRecord.getMusicVolume");
	return any(id) ? any(id)->music_volume : 0;
}

JNIEXPORT void JNICALL Java_fs_media_VideoPlayRecord_setMicVolume(JNIEnv *env, jobject thiz, jlong id, jfloat v) {
	fv_log("VideoPlayRecord.setMicVolume");
	if (any(id)) any(id)->mic_volume = v;
}

JNIEXPORT jfloat JNICALL Java_fs_media_VideoPlayRecord_getMicVolume(JNIEnv *env, jobject thiz, jlong id) {
	fv_log("VideoPlayRecord.getMicVolume");
	return any(id) ? any(id)->mic_volume : 0;
}

JNIEXPORT void JNICALL Java_fs_media_VideoPlayRecord_setPitch(JNIEnv *env, jobject thiz, jlong id, jint pitch) {
	fv_log("VideoPlayRecord.setPitch");
	if (any(id)) any(id)->pitch = pitch;
}

JNIEXPORT jint JNICALL Java_fs_media_VideoPlayRecord_getPitch(JNIEnv *env, jobject thiz, jlong id) {
	fv_log("VideoPlayRecord.getPitch");
	return any(id) ? any(id)->pitch : 0;
}

JNIEXPORT void JNICALL Java_fs_media_VideoPlayRecord_setAudioMixing(JNIEnv *env, jobject thiz, jlong id, jint flag) {
	fv_log("VideoPlayRecord.setAudioMixing");
	if (any(id)) any(id)->mixing = flag;
}

JNIEXPORT void JNICALL Java_fs_media_VideoPlayRecord_setRecordEnable(JNIEnv *env, jobject thiz, jlong id, jint enable) {
	fv_log("VideoPlayRecord.setRecordEnable");
	if (any(id)) any(id)->record = enable;
}

JNIEXPORT void JNICALL Java_fs_media_VideoPlayRecord_setAudioChannel(JNIEnv *env, jobject thiz, jlong id, jint channel) {
	fv_log("VideoPlayRecord.setAudioChannel");
	if (any(id)) any(id)->channel = channel;
}

JNIEXPORT jint JNICALL Java_fs_media_VideoPlayRecord_setReverbDivisor0(JNIEnv *env, jobject thiz, jint divisor) {
	fv_log("VideoPlayRecord.setReverbDivisor0");
	reverb_divisor = divisor;
	return 0;
}

JNIEXPORT jint JNICALL Java_fs_media_VideoPlayRecord_getReverbDivisor0(JNIEnv *env, jobject thiz) {
	fv_log("VideoPlayRecord.getReverbDivisor0");
	return reverb_divisor;
}

JNIEXPORT void JNICALL Java_fs_media_VideoPlayRecord_setHeadsetState(JNIEnv *env, jobject thiz, jint value) {
	fv_log("VideoPlayRecord.setHeadsetState");
	headset = value;
}
