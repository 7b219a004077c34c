package org.libsdl.app;

import android.content.Context;
import android.os.Handler;
import android.view.SurfaceView;

/**
 * Stand-in for the SDL glue that the maker builds beside its native engine (not served by any
 * registry). It is a plain class, not an Activity, and holds only what VideoPlay and
 * VideoPlayRecord call: the context, the Handler that the native side posts its player events
 * to, the output volumes and the render surface. It renders nothing.
 */
public class SDLActivity {
	protected Context mContext;
	/** Read by the native engine, which posts its events to this Handler. */
	protected Handler mPlayerHandler;
	private float mLeftVolume = 1.0f;
	private float mRightVolume = 1.0f;
	private SurfaceView mSurface;

	public SDLActivity() {
	}

	public SDLActivity(Context context) {
		mContext = context;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public void setMPlayerHandler(Handler handler) {
		mPlayerHandler = handler;
	}

	public void setAudioVolume(float left, float right) {
		mLeftVolume = left;
		mRightVolume = right;
	}

	public float getLeftAudioVolume() {
		return mLeftVolume;
	}

	public float getRightAudioVolume() {
		return mRightVolume;
	}

	/** The render surface: one SurfaceView, made on the context the first time it is asked for. */
	public SurfaceView getSurface() {
		if (mSurface == null) {
			mSurface = new SurfaceView(mContext);
		}
		return mSurface;
	}

	/** Restores the output volumes. */
	public void reset() {
		mLeftVolume = 1.0f;
		mRightVolume = 1.0f;
	}
}
