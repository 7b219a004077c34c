/*
 * Wraps a VideoPlayRecord so callers can play a source video while recording and mixing, and
 * receive events typed with this class instead of the wrapped one. The constructor creates the
 * wrapped object and registers one adapter per event kind. Each adapter reads its listener field
 * when the event fires, so a listener set after construction still takes effect, and an unset one
 * is skipped. The source path goes to the wrapped object at once in setSrc, while the temp and
 * output paths wait for prepareAsync, which fills nulls with defaults. start reads the
 * wired-headset state and forwards it just before starting.
 */
package com.bravafen.mktv;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import fs.media.VideoPlayRecord;

public class FvVideoPlayRecorder
{
	/**
	 * Values for setAudioChannel, forwarded to the wrapped object unchanged.
	 */
	public static final int AUDIO_CHANNEL_STEREO = 0;
	public static final int AUDIO_CHANNEL_LEFT = 1;
	public static final int AUDIO_CHANNEL_RIGHT = 2;

	/**
	 * Fallback output path that prepareAsync uses when setDst was never called or was given null;
	 * also the starting value of the source path field.
	 */
	static private final String DEFAULT_DST_VIDEO_FILE = "/sdcard/dst.mkv";
	static private final String DEFAULT_TMP_AAC_FILE = "/sdcard/dst_temp.aac";

	/**
	 * setSrc both stores this and passes it to the wrapped object's setDataSource, and
	 * prepareAsync sends it again alongside the temp and output paths.
	 */
	private String srcVideoFile = DEFAULT_DST_VIDEO_FILE;
	private String tmpAacFile = DEFAULT_TMP_AAC_FILE;
	/**
	 * Stays null until setDst, so getDst returns null if it is read before both setDst and
	 * prepareAsync; prepareAsync replaces a null with the default.
	 */
	private String dstVideoFile = null;

	/**
	 * Assigned only in the constructor, so the delegating methods below use it without null
	 * checks.
	 */
	private VideoPlayRecord videoPlayRecord = null;

	public void setOnPreparedListener(OnPreparedListener listener) { vOnPreparedListener = listener; }
	public interface OnPreparedListener
	{
		void onPrepared(FvVideoPlayRecorder fvVideoPlayRecorder);
	}

	public void setOnCompletionListener(OnCompletionListener listener) { vOnCompletionListener = listener; }
	public interface OnCompletionListener
	{
		void onCompletion(FvVideoPlayRecorder fvVideoPlayRecorder);
	}

	public void setOnErrorListener(OnErrorListener listener) { vOnErrorListener = listener;  }
	public interface OnErrorListener
	{
		boolean onError(FvVideoPlayRecorder fvVideoPlayRecorder, int what, int extra);
	}

	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) { vOnVideoSizeChangedListener = listener; }
	public interface OnVideoSizeChangedListener
	{
		void onVideoSizeChanged(FvVideoPlayRecorder fvVideoPlayRecorder, int width, int height);
	}

	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) { vOnSeekCompleteListener = listener; }
	public interface OnSeekCompleteListener
	{
		void onSeekComplete(FvVideoPlayRecorder fvVideoPlayRecorder);
	}

	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) { vOnBufferingUpdateListener = listener;  }
	public interface OnBufferingUpdateListener
	{
		void onBufferingUpdate(FvVideoPlayRecorder fvVideoPlayRecorder, int percent);
	}

	public void setOnInfoListener(OnInfoListener listener) { vOnInfoListener = listener;  }
	public interface OnInfoListener
	{
		boolean onInfo(FvVideoPlayRecorder fvVideoPlayRecorder, int what, int extra);
	}

	/**
	 * Read by the constructor's adapters at event time; a null field drops the event, and for
	 * error and info the adapter answers false instead.
	 */
	private OnPreparedListener vOnPreparedListener;
	private OnCompletionListener vOnCompletionListener;
	private OnBufferingUpdateListener vOnBufferingUpdateListener;
	private OnErrorListener vOnErrorListener;
	private OnVideoSizeChangedListener vOnVideoSizeChangedListener;
	private OnSeekCompleteListener vOnSeekCompleteListener;
	private OnInfoListener vOnInfoListener;

	// 录制状态，当前录制的时候是否有插入耳机的标示
	private boolean whileRecordingHeadsetIsConnectedFlag = false;
	/**
	 * Kept only so checkHeadsetState can reach the audio system service on each start.
	 */
	private Context mContext = null;

	public int getCurrentPosition()
	{
		return videoPlayRecord.GetCurrentPosition();
	}

	public int getDuration()
	{
		return videoPlayRecord.GetDuration();
	}

	public void setMusicVolume(float musicVolume)
	{
		videoPlayRecord.SetMusicVolume(musicVolume);
	}

	public float getMusicVolume()
	{
		return  videoPlayRecord.GetMusicVolume();
	}

	public void setMicVolume(float micVolume)
	{
		videoPlayRecord.SetMicVolume(micVolume);
	}

	public float getMicVolume()
	{
		return  videoPlayRecord.GetMicVolume();
	}

	public int getMixProgressPercent()
	{
		return  videoPlayRecord.GetMixProgressPercent();
	}

	public void setReverbDivisor0(int reverbDivisor)
	{
		videoPlayRecord.SetReverbDivisor0(reverbDivisor);
	}

	public int getReverbDivisor0()
	{
		return  videoPlayRecord.GetReverbDivisor0();
	}

	public void setAudioMixing(Boolean mixFlag)
	{
		videoPlayRecord.SetAudioMixing(mixFlag);
	}

	public boolean isPlaying()
	{
		return videoPlayRecord.IsPlaying();
	}

	/**
	 * Registers the path with the wrapped object immediately, unlike setTmpAac and setDst, which
	 * only take effect at the next prepareAsync.
	 */
	public void setSrc(String srcFile)
	{
		srcVideoFile = srcFile;
		videoPlayRecord.setDataSource(srcVideoFile);
	}

	public void setTmpAac(String tmpFile)
	{
		tmpAacFile = tmpFile;
	}

	public void setDst(String dstFile)
	{
		dstVideoFile = dstFile;
	}

	/**
	 * The three paths are read only here, so changing the temp or output path afterwards reaches
	 * the wrapped object only if prepareAsync is called again.
	 */
	public void prepareAsync()
	{
		// setTmpAac(null) is undone here: a null temp path becomes the default rather than
		// reaching the wrapped object.
		if (null == tmpAacFile) {
			tmpAacFile = DEFAULT_TMP_AAC_FILE;
		}

		if (null == dstVideoFile) {
			dstVideoFile = DEFAULT_DST_VIDEO_FILE;
		}

		videoPlayRecord.PrepareAsync(srcVideoFile, tmpAacFile, dstVideoFile);
	}

	/**
	 * Refreshing the headset state right before Start means the wrapped object begins with the
	 * current wiring, not with a flag left from an earlier noticeHeadSetEvent call.
	 */
	public void start()
	{
		checkHeadsetState();
		videoPlayRecord.Start();
	}

	public void seekTo(int msec)
	{
		videoPlayRecord.SeekTo(msec);
	}

	public void pause()
	{
		videoPlayRecord.Pause();
	}

	public void reset()
	{
		videoPlayRecord.Reset();
	}

	public int laterProcess()
	{
		return videoPlayRecord.LaterProcess();
	}

	public void exitLaterProcess()
	{
		videoPlayRecord.ExitlaterProcess();
	}

	public String getDst()
	{
		return dstVideoFile;
	}

	/**
	 * All seven adapters capture fv, so listeners receive this wrapper, never the wrapped object
	 * that arrives as mp.
	 */
	public FvVideoPlayRecorder(Context context)
	{
		videoPlayRecord = new VideoPlayRecord(context);
		mContext = context;

		final FvVideoPlayRecorder fv = this;
		videoPlayRecord.setOnErrorListener(new VideoPlayRecord.OnErrorListener()
		{
			public boolean onError(VideoPlayRecord mp, int what, int extra)
			{
				// With no listener set, false goes back to the wrapped object, the same default
				// the info adapter uses.
				if (null != vOnErrorListener) {
					return vOnErrorListener.onError(fv, what, extra);
				}
				return false;
			}
		});

		videoPlayRecord.setOnCompletionListener(new VideoPlayRecord.OnCompletionListener()
		{
			public void onCompletion(VideoPlayRecord mp)
			{
				if (null != vOnCompletionListener) {
					vOnCompletionListener.onCompletion(fv);
				}
			}
		});

		videoPlayRecord.setOnBufferingUpdateListener(new VideoPlayRecord.OnBufferingUpdateListener()
		{
			public void onBufferingUpdate(VideoPlayRecord mp, int percent)
			{
				if (null != vOnBufferingUpdateListener) {
					vOnBufferingUpdateListener.onBufferingUpdate(fv, percent);
				}
			}
		});

		videoPlayRecord.setOnPreparedListener(new VideoPlayRecord.OnPreparedListener()
		{
			public void onPrepared(VideoPlayRecord mp)
			{
				System.out.println("===VideoPlayRecord onPrepared===");
				if (null != vOnPreparedListener) {
					vOnPreparedListener.onPrepared(fv);
				}
			}
		});

		videoPlayRecord.setOnVideoSizeChangedListener(new VideoPlayRecord.OnVideoSizeChangedListener()
		{
			public void onVideoSizeChanged(VideoPlayRecord mp, int width, int height)
			{
				if (null != vOnVideoSizeChangedListener) {
					vOnVideoSizeChangedListener.onVideoSizeChanged(fv, width, height);
				}
			}
		});

		videoPlayRecord.setOnSeekCompleteListener(new VideoPlayRecord.OnSeekCompleteListener()
		{
			public void onSeekComplete(VideoPlayRecord mp)
			{
				if (null != vOnSeekCompleteListener) {
					vOnSeekCompleteListener.onSeekComplete(fv);
				}
			}
		});

		videoPlayRecord.setOnInfoListener(new VideoPlayRecord.OnInfoListener()
		{
			public boolean onInfo(VideoPlayRecord mp, int what, int extra)
			{
				if (null != vOnInfoListener) {
					return vOnInfoListener.onInfo(fv, what, extra);
				}
				return false;
			}
		});
	}

	/**
	 * The context argument is not read; the view comes from the wrapped object.
	 */
	public SurfaceView getSurface(Context context)
	{
		return videoPlayRecord.getSurface();
	}

	public void setVolume(float leftVolume, float rightVolume)
	{
		videoPlayRecord.SetVolume(leftVolume, rightVolume);
	}

	public float getLeftVolume()
	{
		return videoPlayRecord.GetLeftVolume();
	}

	public float getRightVolume()
	{
		return videoPlayRecord.GetRightVolume();
	}

	public void setAudioPitch(int value)
	{
		videoPlayRecord.SetAudioPitch(value);
	}

	public int getAudioPitch()
	{
		return videoPlayRecord.GetAudioPitch();
	}

	public void setRecordEnable(boolean b)
	{
		videoPlayRecord.SetRecordEnable(b);
	}

	// 设置音频输出的左右声道, STEREO:双声道, LEFT:左声道, RIGHT:右声道
	public void setAudioChannel(int channel)
	{
		videoPlayRecord.SetAudioChannel(channel);
	}

	public void setDisplay(SurfaceHolder sh)
	{
		videoPlayRecord.SetDisplay(sh);
	}

	public void setAudioByIndex(int index)
	{
		videoPlayRecord.SetAudioByIndex(index);
	}

	public void setAudioTransferAddr(String addr)
	{
		videoPlayRecord.SetAudioTransferAddr(addr);
	}

	/**
	* 停止录制任务
	*/
	public void stop() throws IllegalStateException
	{
		videoPlayRecord.Stop();
	}

	/**
	* 结束录制任务
	*/
	public void release()
	{
		videoPlayRecord.Release();
	}

	/**
	 * 耳机事件, true代笔已经插入耳机, false代表没有插入耳机或者已经拔出.
	 * @param connected true代笔已经插入耳机, false代表没有插入耳机或者已经拔出
	 */
	public void noticeHeadSetEvent(boolean connected)
	{
		// The flag is stored even when the wrapped object is null; only the forwarding below is
		// guarded.
		this.whileRecordingHeadsetIsConnectedFlag = connected;
		if (null != videoPlayRecord) {
			// The wrapped object takes an integer state: true becomes 1 and false becomes 0.
			if (whileRecordingHeadsetIsConnectedFlag) {
				videoPlayRecord.SetHeadSetState(1);
			} else {
				videoPlayRecord.SetHeadSetState(0);
			}
		}
	}

	/**
	 * 检测耳机
	 */
	private void checkHeadsetState()
	{
		// Only a wired headset is checked here; any other connection reads as false and is
		// forwarded as 0.
		android.media.AudioManager mAudioManager = (android.media.AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		if ( mAudioManager.isWiredHeadsetOn() ) {
			noticeHeadSetEvent(true);
		} else {
			noticeHeadSetEvent(false);
		}
	}
}
