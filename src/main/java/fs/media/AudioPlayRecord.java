/*
 * Wraps a native component that takes a source and a destination file path, from the same shared
 * library as the other media classes. Prepare passes both paths to native init, with the two extra
 * arguments always null, and the other methods forward directly to their native counterparts and
 * return their results unchanged. Completion goes from OnCompletion to a listener kept in a static
 * field shared across instances.
 */
package fs.media;

import android.util.Log;

public class AudioPlayRecord {

	private String mSrcFile = null;
	private String mDstFile = null;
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
	 * Keeps both paths in fields and returns the native init result; only negative values are
	 * logged as failures, naming the source path.
	 */
	public int Prepare(String srcFile, String dstFile) {
		Log.i("AudioPlayRecord", "run in Init()");
		mSrcFile = srcFile;
		mDstFile = dstFile;
		int rlt = init(mSrcFile, mDstFile, null, null);
		if (rlt < 0) {
			Log.i("AudioPlayRecord", "init() failed, srcFile=" + mSrcFile);
		} else {
			Log.i("AudioPlayRecord", "init() OK");
		}
		return rlt;
	}

	public int Start() {
		return start();
	}

	public void Stop() {
		stop();
	}

	public void Release() {
		release();
	}

	public void ReverbProcess() {
		reverprocess();
	}

	public void SetHeadSetState(int value) {
		setHeadsetState(value);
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

	public static interface APROnPreparedListener {
		void onPrepared();
	}

	private static APROnPreparedListener mAPROnPreparedListener;

	public void setOnPreparedListener(APROnPreparedListener listener) {
		mAPROnPreparedListener = listener;
	}

	public static interface APROnErrorListener {
		void onError();
	}

	private static APROnErrorListener mAPROnErrorListener;

	public void setOnErrorListener(APROnErrorListener listener) {
		mAPROnErrorListener = listener;
	}

	public static interface APROnCompletionListener {
		void onCompletion(int retValue);
	}

	private static APROnCompletionListener mAPROnCompletionListener;

	/**
	 * Sets the static listener first and then registers completion with native code; OnCompletion
	 * reads that field, so this must run before any completion is delivered.
	 */
	public void setOnCompletionListener(APROnCompletionListener listener) {
		mAPROnCompletionListener = listener;
		setCompletionListener();
	}

	/**
	 * Logs entry, the returned value and exit around the listener call; these go to the log4j file
	 * only once FsLog.init has run, otherwise to Logcat.
	 */
	public void OnCompletion(int retValue) {
		FsLog.info("AudioPlayRecord: Run in OnCompletion()");
		FsLog.info("AudioPlayRecord: retValue=" + retValue);
		mAPROnCompletionListener.onCompletion(retValue);
		FsLog.info("AudioPlayRecord: Run out OnCompletion()");
	}

	protected native int init(String srcFile, String dstFile, String extra1,
			String extra2);

	protected native int setCompletionListener();

	protected native int start();

	protected native int getDuration();

	protected native int getCurrentTime();

	protected native int setVolume(double volume);

	protected native double getVolume();

	protected native void stop();

	protected native void release();

	protected native void reverprocess();

	protected native void setHeadsetState(int value);

	protected native void setVoiceMode(int mode);
}
