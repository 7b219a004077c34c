/*
 * Forwards init with a destination path, then start and stop, to native code in the shared library
 * and returns the native results unchanged.
 */
package fs.media;

import android.util.Log;

public class AudioRecord {
	/**
	 * Becomes true only when the library loads.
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

	public int Init(String dstFile) {
		return init(dstFile);
	}

	public int Start() {
		return start();
	}

	public void Stop() {
		stop();
	}

	protected native int init(String dstFile);

	protected native int start();

	protected native void stop();
}
