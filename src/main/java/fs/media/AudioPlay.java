/*
 * Wraps a native audio player from the shared library loaded in the static block. Prepare hands
 * the source path to native init, and the playback, seek, volume, voice-mode and reverb methods
 * each forward straight to the matching native call and return its result unchanged. Completion
 * comes back into Java through OnCompletion, which forwards to a listener held in a static field,
 * so one listener is shared by every instance.
 */
package fs.media;

import android.util.Log;

public class AudioPlay {
	private String mSrcFile = null;
	/**
	 * Records whether the library loaded; a load failure is logged and swallowed rather than
	 * thrown.
	 */
	static boolean mLoadflag = false;
	static {
		try {
			System.loadLibrary("fvmktv");
			mLoadflag = true;
		} catch (UnsatisfiedLinkError e) {
			Log.i("fs.media", "load fsmedia failed");
		}
	}

	public void CompletionListener(int statusCode) {

	}

	/**
	 * Keeps the path in mSrcFile and returns the native init result; a negative value is logged as
	 * a failure, anything else as success.
	 */
	public int Prepare(String srcFile) {
		Log.i("AudioPlay", "run in Prepare(String srcFile)");
		mSrcFile = srcFile;
		int rlt = init(mSrcFile);
		if (rlt < 0) {
			Log.i("AudioPlay", "init() failed, srcFile=" + mSrcFile);
		} else {
			Log.i("AudioPlay", "init() OK");
		}
		return rlt;
	}

	public int Start() {
		return start();
	}

	public int Pause() {
		return pause();
	}

	public int Resume() {
		return resume();
	}

	public void StartSeek(long position) {
		startSeek(position);
	}

	public void Stop() {
		stop();
	}

	public void ReverbProcess(String musicFile) {
		reverbprocess(musicFile);
	}

	public void Release() {
		release();
	}

	public int GetDuration() {
		return getDuration();
	}

	public int GetCurrentTime() {
		return getCurrentTime();
	}

	public int SetVolume(double volume) {
		return setVolume(volume);
	}

	public double GetVolume() {
		return getVolume();
	}

	public void SetVoiceMode(int mode) {
		setVoiceMode(mode);
	}

	public static interface APOnPreparedListener {
		void onPrepared();
	}

	/**
	 * Static, so the last listener set through any instance replaces it for all instances.
	 */
	private static APOnPreparedListener mAPOnPreparedListener;

	public void setOnPreparedListener(APOnPreparedListener listener) {
		mAPOnPreparedListener = listener;
	}

	public static interface APOnErrorListener {
		void onError();
	}

	private static APOnErrorListener mAPOnErrorListener;

	public void setOnErrorListener(APOnErrorListener listener) {
		mAPOnErrorListener = listener;
	}

	public static interface APOnCompletionListener {
		void onCompletion(int retValue);
	}

	private static APOnCompletionListener mAPOnCompletionListener;

	/**
	 * Stores the listener before asking native code to register for completion, so OnCompletion
	 * finds it set when it forwards.
	 */
	public void setOnCompletionListener(APOnCompletionListener listener) {
		mAPOnCompletionListener = listener;
		setCompletionListener();
	}

	public void OnCompletion(int retValue) {
		FsLog.info("AudioPlay: Run in OnCompletion()");
		FsLog.info("AudioPlay: retValue=" + retValue);
		mAPOnCompletionListener.onCompletion(retValue);
		FsLog.info("AudioPlay: Run out OnCompletion()");
	}

	protected native int init(String srcFile);

	protected native int setCompletionListener();

	protected native int start();

	protected native int pause();

	protected native int resume();

	protected native int startSeek(long position);

	protected native int getDuration();

	protected native int getCurrentTime();

	protected native int setVolume(double volume);

	protected native double getVolume();

	protected native void stop();

	protected native void release();

	protected native void setVoiceMode(int mode);

	protected native void reverbprocess(String musicFile);
}
