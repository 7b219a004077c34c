/*
 * Stand-in for the maker's native engine fvmktv (not served anywhere): the parts that its files
 * share. Media are PCM 16-bit WAV files only; times are in ms; the microphone hears silence.
 */
#ifndef FVMKTV_H
#define FVMKTV_H

#include <jni.h>
#include <pthread.h>
#include <stdint.h>

#define RLT_OK 0
#define RLT_ILLEGAL_STATE_EXECPTION (-1000001)
#define RLT_IO_EXCEPTION (-1000002)

typedef struct {
	int rate, channels;
	int16_t *data;          /* interleaved samples */
	long frames;
} fv_wav;

typedef struct fv_player fv_player;
typedef void (*fv_end_fn)(JNIEnv *env, fv_player *p, jobject obj);

/* A player: its media and a clock. Video players add their state and the Handler they post to. */
struct fv_player {
	fv_wav wav;
	int loaded, running, looping, session, voice_mode, headset;
	long long base, t0;     /* position = base, plus the time since t0 while running */
	double volume;
	jmethodID on_completion;
	/* video players */
	int used, state, started, back_w, back_h, width, height, scaling, audio_index;
	char *src;
	jobject handler, surface;
	/* video play-record */
	char *tmp_aac, *dst, *addr;
	float music_volume, mic_volume;
	int pitch, mixing, record, channel;
	volatile int progress, exit_later;
};

extern JavaVM *fv_vm;
extern pthread_mutex_t fv_lock;

void fv_log(const char *call);
void fv_log_on(int on);
void fv_log_file(const char *path);
char *fv_str(JNIEnv *env, jstring s);
long long fv_now(void);

int fv_wav_read(const char *path, fv_wav *w);
int fv_wav_write(const char *path, const fv_wav *w);
void fv_wav_free(fv_wav *w);
int fv_wav_ms(const fv_wav *w);
int fv_mix(const fv_wav *a, double ga, const fv_wav *b, double gb, const char *dst,
		volatile int *progress, volatile int *stop);
int fv_echo(const char *path);

int fv_pos(fv_player *p);
void fv_run(fv_player *p, int on);
void fv_seek(fv_player *p, long long ms);
void fv_watch(JNIEnv *env, fv_player *p, jobject obj, fv_end_fn end);

#endif
