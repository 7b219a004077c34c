/*
 * Mixes two source audio files into one destination through native code: callers set both sources
 * and the destination, then call run, and may poll the progress percent.
 */
package fs.media;

import android.util.Log;

public class AudioMix {
	/**
	 * False when loading the native library failed; both public calls then log and return -1
	 * without touching native code.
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

	public static void main(String[] args) {
	}

	public void setSrc(String src1, String src2) {
		mSrc1 = src1;
		mSrc2 = src2;
	}

	public void setDst(String dst) {
		mDst = dst;
	}

	public int run() {
		if (!mLoadflag) {
			Log.i("fs.media", "fsmedia is unloaded");
			return -1;
		}
		return audioMix(mSrc1, mSrc2, mDst);
	}

	public int GetAudioMixProgressPercent() {
		if (!mLoadflag) {
			Log.i("fs.media", "fsmedia is unloaded");
			return -1;
		}
		return getAudioMixProgressPercent();
		
	}
	
	protected String mSrc1;
	protected String mSrc2;
	protected String mDst;

	protected native int audioMix(String src1, String src2, String dst);
	protected native int getAudioMixProgressPercent();
}
