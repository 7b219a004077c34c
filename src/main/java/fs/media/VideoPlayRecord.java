package fs.media;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.SurfaceHolder;

import org.libsdl.app.SDLActivity;


/**
 * 播放器底层接口
 */

public class VideoPlayRecord extends SDLActivity implements Handler.Callback {
    
	/**
	 * Values of Message.what that handleMessage dispatches to the listeners. 13 has no case, so
	 * such a message is consumed without effect.
	 */
	public static final int FV_EVENT_COMPLETE			   = 10;
	public static final int FV_EVENT_VIDEO_SIZE_CHANGED	   = 11;
	public static final int FV_EVENT_ERROR				   = 12;
	public static final int FV_EVENT_BUFFERING_UPDATE	   = 14;
	public static final int FV_EVENT_SEEK_COMPLETE		   = 15;
	public static final int FV_EVENT_PREPARED			   = 16;
	public static final int FV_EVENT_INFO				   = 17;
	
    public static final int MEDIA_ERROR_UNKNOWN = 1;
    public static final int MEDIA_ERROR_SERVER_DIED = 100;
    public static final int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;

    /** Unspecified media player info.
     */
    public static final int MEDIA_INFO_UNKNOWN = 1;

    /** The player just pushed the very first video frame for rendering.
     */
    public static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;

    /** The video is too complex for the decoder: it can't decode frames fast
     *  enough. Possibly only the audio plays fine at this stage.
     */
    public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;

    /** MediaPlayer is temporarily pausing playback internally in order to
     * buffer more data.
     *  开始缓冲处理。
     */
    public static final int MEDIA_INFO_BUFFERING_START = 701;

    /** MediaPlayer is resuming playback after filling buffers.
     * 结束缓冲处理。
     *  
     */
    public static final int MEDIA_INFO_BUFFERING_END = 702;

    /** Bad interleaving means that a media has been improperly interleaved or
     * not interleaved at all, e.g has all the video samples first then all the
     * audio ones. Video is playing but a lot of disk seek may be happening.
     */
    public static final int MEDIA_INFO_BAD_INTERLEAVING = 800;

    /** The media cannot be seeked (e.g live stream)
     */
    public static final int MEDIA_INFO_NOT_SEEKABLE = 801;

    /** A new set of metadata is available.
     */
    public static final int MEDIA_INFO_METADATA_UPDATE = 802;

    /** Subtitle track was not supported by the media framework.
     */
    public static final int MEDIA_INFO_UNSUPPORTED_SUBTITLE = 901;

    /** Reading the subtitle track takes too long.
     *  读取字幕轨迹需要太长的时间
     */
    public static final int MEDIA_INFO_SUBTITLE_TIMED_OUT = 902;
    /** File or network related operation errors.
     * 文件或网络相关的ERROR
     */
    public static final int MEDIA_ERROR_IO = -1004;
    /** Bitstream is not conforming to the related coding standard or file spec.
     * 位流不符合相关编码标准或档案规格
     */
    public static final int MEDIA_ERROR_MALFORMED = -1007;
    /** Bitstream is conforming to the related coding standard or file spec, but
     * the media framework does not support the feature.
     */
    public static final int MEDIA_ERROR_UNSUPPORTED = -1010;
    /** Some operation takes too long to complete.
     */
    public static final int MEDIA_ERROR_TIMED_OUT = -110;

	/** MIME type of SubRip (SRT) subtitles
	 *  */
	public static final String MEDIA_MIMETYPE_TEXT_SUBRIP = "application/x-subrip";


    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT = 1;
    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING = 2;
    // 0,没错误, -1000001,illegalState -1000002,IO Exception
    public static final int RLT_OK = 0;
    /**
     * Native calls report failure through these return codes. Only RLT_ILLEGAL_STATE_EXECPTION is
     * ever turned into an exception here.
     */
    public static final int RLT_ILLEGAL_STATE_EXECPTION = -1000001;
    public static final int RLT_IO_EXCEPTION = -1000002;

    /**
     * -1 means no native player has been created yet. setDataSource and Create test this value
     * before creating one.
     */
    protected long playerId = -1;
    private String mUri;
    private Handler handler;
    /**
     * Static, so it holds the id from the last Create on any instance, not necessarily this one.
     */
    protected static long cur_playerId = -1;
    private SurfaceHolder mSurfaceHolder = null;
    private PowerManager.WakeLock mWakeLock = null;
	private boolean mScreenOnWhilePlaying;
	private boolean mStayAwake;

    ContentResolver mContentResolver = getContentResolver();
    private String srcVideoFile;
    private String tmpAacFile;
    private String dstVideoFile;
    private String audioTransferAddr;
	/** Media Player Call back Start **/
	private OnInfoListener mOnInfoListener;
	private OnBufferingUpdateListener mOnBufferingUpdateListener;
	private OnErrorListener mOnErrorListener;
	private OnCompletionListener mOnCompletionListener;
	private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
	private OnSeekCompleteListener mOnSeekCompleteListener;
	private OnPreparedListener mOnPreparedListener;
	/** Media Player Call back End **/
	static {
		try {
			System.loadLibrary("fvmktv");
		} catch (UnsatisfiedLinkError e) {
			Log.i("com.VideoPlaycore", "load VideoPlayCore failed");
		}
	}

	/**
	 * Each instance has its own handler. Handler(this) routes every message to handleMessage below.
	 */
	public VideoPlayRecord() {
		handler = new Handler(this);
		super.setMPlayerHandler(handler);
		Log.v("VideoPlayRecord", "constructor");
	}
	/**
	 * Same setup as the no-argument constructor, after passing the context to SDLActivity.
	 */
	public VideoPlayRecord(Context context) {
		super(context);
		handler = new Handler(this);
		super.setMPlayerHandler(handler);
		Log.v("VideoPlayRecord", "constructor");
	}

    /**
     * Always returns true, so the Handler's own handleMessage is never reached. Unknown codes are
     * swallowed too.
     */
    @Override
    public boolean handleMessage(Message msg) {
		// On an interrupted thread, messages are dropped but still reported as handled.
		if(Thread.currentThread().isInterrupted()){
			return true;
		}
    	Log.v("FvBasePlayer", "handleMessage: playerId=" + this.playerId + ",cur_playerId=" + cur_playerId+",what"+msg.what+".arg2="+msg.arg2);
    	switch(msg.what){
    	case FV_EVENT_COMPLETE:
			if (mOnCompletionListener != null) {
				mOnCompletionListener.onCompletion(this);
			}
			// The wake lock and keep-screen-on are dropped only after the completion listener has
			// run.
			stayAwake(false);
    		break;
    	case FV_EVENT_VIDEO_SIZE_CHANGED:
    		if(mOnVideoSizeChangedListener != null) {
    			// arg1 carries the width and arg2 the height.
    			mOnVideoSizeChangedListener.onVideoSizeChanged(this, msg.arg1, msg.arg2);
    		}
    	break;
    	// The listener's extra is always 0. If it returns false, or if no error listener is set,
    	// the completion listener runs instead. Completion is not reported twice when the error is
    	// handled.
    	case FV_EVENT_ERROR:
    		// 错误未被处理时按播放完成处理
        if(mOnErrorListener != null) {
        	boolean rlt = mOnErrorListener.onError(this, msg.arg1, 0);
        	if(rlt==false && mOnCompletionListener != null){
        		mOnCompletionListener.onCompletion(this);
        	}
        }else{
        	if(mOnCompletionListener != null){
        		mOnCompletionListener.onCompletion(this);
        	}
        }
    	break;
    	
    	case FV_EVENT_BUFFERING_UPDATE:
    		// arg1 carries the buffering percentage.
    		if(mOnBufferingUpdateListener != null){
    			mOnBufferingUpdateListener.onBufferingUpdate(this,msg.arg1);
    		}
    	break;
    	case FV_EVENT_SEEK_COMPLETE:
			if (mOnSeekCompleteListener != null) {
				mOnSeekCompleteListener.onSeekComplete(this);
			}
		break;
    	case FV_EVENT_PREPARED:
    		if(mOnPreparedListener != null) {
    			mOnPreparedListener.onPrepared(this);
    		}
    	break;
    	case FV_EVENT_INFO:
    		if(mOnInfoListener != null) {
    			// arg1 and arg2 are passed as what and extra. onInfo's return value does not
    			// change handling.
    			mOnInfoListener.onInfo(this,msg.arg1,msg.arg2);
    		}
    	break;
    	default:
      	break;
    	}
    	return true;
    }

    private ContentResolver getContentResolver() {
        return null;
    }

	public int GetCurrentPosition() {
		return getCurrentPosition(this.playerId);
	}

	public int GetDuration() {
		return getDuration(this.playerId);
	}

	/**
	 * init must run before prepareAsync. audioTransferAddr is whatever SetAudioTransferAddr last
	 * stored, or null if it was never called. Return codes other than RLT_ILLEGAL_STATE_EXECPTION
	 * leave this method normally.
	 */
	public void PrepareAsync(String srcVideoFile, String tmpAacFile, String dstVideoFile) 
				throws IllegalStateException {

		this.srcVideoFile = srcVideoFile;
		this.tmpAacFile = tmpAacFile;
		this.dstVideoFile = dstVideoFile;

		this.init(this.srcVideoFile, this.tmpAacFile, this.dstVideoFile, audioTransferAddr, this.playerId);
		int rlt = prepareAsync(this.playerId);
		if (rlt == RLT_ILLEGAL_STATE_EXECPTION) {
			throw new IllegalStateException();
		}
		
	}

	/**
	 * The first call creates the native player at a 720x576 back size. Later calls reinit the same
	 * playerId with the new path instead of creating another player.
	 */
	public void setDataSource(String path)  {
		this.srcVideoFile = path;
		System.out.println(">>>>setDataSource" + " playerId=" + this.playerId);

		if(this.playerId == -1){
			this.Create();
		}
		else{
			this.reinit(this.srcVideoFile, this.playerId, 720, 576);
		}
	}

	/**
	 * Drops the wake lock and keep-screen-on, then clears every queued message on this instance's
	 * handler after the native release, so queued events from this player are not delivered
	 * afterwards.
	 */
	public void Release() {
		stayAwake(false);
		this.release(this.playerId);
		// 清除关于Handler队列中未处理的消息
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * The wake lock and keep-screen-on are dropped, then the native player is reset before the
	 * SDLActivity state.
	 */
	public void Reset() {
		stayAwake(false);
		this.reset(this.playerId);
		super.reset();
	}

	public int LaterProcess() {
		return this.laterProcess(this.playerId);
	}
	
	public void ExitlaterProcess() {
		this.exitLaterProcess(this.playerId);
	}
	public void SetDisplay(SurfaceHolder sh) {
		mSurfaceHolder = sh;
        updateSurfaceScreenOn();
	}
	
	/**
	 * The isHeld checks keep repeated calls from acquiring or releasing twice. mStayAwake is
	 * recorded even when no wake lock exists, so it still drives keep-screen-on.
	 */
	private void stayAwake(boolean awake) {
        if (mWakeLock != null) {
            if (awake && !mWakeLock.isHeld()) {
                mWakeLock.acquire();
            } else if (!awake && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
        mStayAwake = awake;
        updateSurfaceScreenOn();
    }
	
	/**
	 * Any previous lock is released and dropped before a new one is made. The new lock is acquired
	 * at once, whatever the playback state. Because it is not reference counted, one release frees
	 * it however many times it was acquired.
	 */
	public void setWakeMode(Context context, int mode) {
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            mWakeLock = null;
        }
        //Set screen always on
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);   
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "VideoPlay Keep Screen On"); 
        mWakeLock.setReferenceCounted(false);
        mWakeLock.acquire();//将会一直点亮屏幕
	}
	 /**
	  * The surface keeps the screen on only while both flags are true. This is a no-op until
	  * SetDisplay has supplied a holder.
	  */
	 private void updateSurfaceScreenOn() {
         if (mSurfaceHolder != null) {
             mSurfaceHolder.setKeepScreenOn(mScreenOnWhilePlaying && mStayAwake);
         }
     }
	 /**
	  * Passing false also releases and discards the wake lock. After that, stayAwake only updates
	  * the flag until setWakeMode is called again.
	  */
	 public void SetScreenOnWhilePlaying(boolean screenOn) {
		 if (mScreenOnWhilePlaying != screenOn) {
			 if (screenOn && mSurfaceHolder == null) {
				 Log.w("FVPlayer", "setScreenOnWhilePlaying(true) is ineffective without a SurfaceHolder");
			 }
			 mScreenOnWhilePlaying = screenOn;
			 updateSurfaceScreenOn();
		 }
		 
		 if (false == screenOn && mWakeLock != null) {
			 mWakeLock.release();
			 mWakeLock = null;
		 }
	 }

	public void SetVideoScalingMode(int mode){
		this.setVideoScalingMode(this.playerId, mode);
	}
	public void SetVideoResolution(int width,int height){
		this.setVideoResolution(this.playerId,width, height);
	}

	public void SetVolume(float leftVolume, float rightVolume) {
		this.setAudioVolume(leftVolume,rightVolume); 
	}
	
	public float GetLeftVolume(){
		return getLeftAudioVolume();
	}
	
	public float GetRightVolume(){
	    return getRightAudioVolume();
	}

	public void SetReverbDivisor0(int reverbDivisor){
		this.setReverbDivisor0(reverbDivisor);
	}
	
	public int GetReverbDivisor0(){
		return this.getReverbDivisor0();
	}
	
	/**
	 * Creates a native player only if none exists yet. The new id is also published to the static
	 * cur_playerId.
	 */
	public void Create() {
		Log.v("Player", "java run in create()");
		if (this.playerId < 0) {
			this.playerId = this.creat(this.srcVideoFile, 720, 576);
			cur_playerId = this.playerId;
			System.out.println("***************create playerid = " + this.playerId
					+ ",cur_playerId=" + cur_playerId);
		}
	}
	
	/**
	 * The wake lock and keep-screen-on are taken before the native start call.
	 */
	public void Start() throws IllegalStateException {
		Log.v("Player", "java run in start()" + this.mUri);
		stayAwake(true);
		int rlt = this.start(this.playerId);
		if (rlt == RLT_ILLEGAL_STATE_EXECPTION) {
			throw new IllegalStateException();
		}
	}

	public void SeekTo(int msec) throws IllegalStateException {
		Log.v("Player", "java run in seek()" + this.mUri);
		int rlt = this.seekTo(this.playerId, msec);
		if (rlt == RLT_ILLEGAL_STATE_EXECPTION) {
			throw new IllegalStateException();
		}
	}
	/**
	 * Unlike Start and Stop, an illegal-state result here is only logged, not thrown.
	 */
	public void Pause() {
		Log.v("Player", "java run in Pause()" + this.mUri);
		stayAwake(false);
		int rlt = this.pause(this.playerId);
		if (rlt == RLT_ILLEGAL_STATE_EXECPTION) {
			Log.v("Player", "java run in Pause() ERROR");
		}
	}

	/**
	 * The wake lock is released before the native stop call, so it is freed even when this method
	 * throws.
	 */
	public void Stop() throws IllegalStateException {
		stayAwake(false);
		int rlt = this.stop(this.playerId);
		if (rlt == RLT_ILLEGAL_STATE_EXECPTION) {
			throw new IllegalStateException();
		}
	}

    /**
     * Any result other than RLT_ILLEGAL_STATE_EXECPTION is returned unchanged as the track count.
     */
    public int GetAudioNum() {
    	int rlt = this.getAudioNum(this.playerId);
		if (rlt == RLT_ILLEGAL_STATE_EXECPTION) {
			throw new IllegalStateException();
		}
    	return rlt;
    }

    /**
     * index goes to the native player unchecked. Only an illegal-state result throws.
     */
    public void SetAudioByIndex(int index) {
    	int rlt = this.setAudioByIndex(this.playerId, index);
		if (rlt == RLT_ILLEGAL_STATE_EXECPTION) {
			throw new IllegalStateException();
		}
	}
	
	public int GetSettedAudioIndex() {
		int rlt = this.getSettedAudioIndex(this.playerId);
		if (rlt == RLT_ILLEGAL_STATE_EXECPTION) {
			throw new IllegalStateException();
		}
    	return rlt;
    }

	/**
	 *设置原声/伴奏音量
	 * @param musicVolume
	 *            要设置的音量
	 */
	public void SetMusicVolume(float musicVolume) {
		this.setMusicVolume(this.playerId, musicVolume);
	}

	/**
	 获取原声/伴奏音量
	 @return 音量值
	 */
	public float GetMusicVolume() {
		return this.getMusicVolume(this.playerId);
	}

	/**
	 设置音量
	 @param micVolume 要设置的音量
	 */
	public void SetMicVolume(float micVolume) {
		this.setMicVolume(this.playerId, micVolume);
	}

	/**
	 获取当前音量
	 @return 音量值
	 */
	public float GetMicVolume() {
		return this.getMicVolume(this.playerId);
	}

	public int GetMixProgressPercent(){
		return this.getMixProgressPercent(this.playerId);
	}
	
	/**
	 * The boolean is sent to native code as 1 or 0. A null mixFlag throws NullPointerException on
	 * unboxing.
	 */
	public void SetAudioMixing(Boolean mixFlag) {
		if (mixFlag) {
			this.setAudioMixing(this.playerId, 1);
		}
		else {
			this.setAudioMixing(this.playerId, 0);
		}
	}
	
	public void SetAudioPitch(int pitch) {
		this.setPitch(this.playerId, pitch);
	}

	public int GetAudioPitch() {
		return this.getPitch(this.playerId);
	}

	public void SetAudioChannel(int channel) {
		this.setAudioChannel(this.playerId, channel);
	}
	public void SetAudioTransferAddr(String addr){
		audioTransferAddr = addr;
	}
	
	public void SetHeadSetState(int value){
		setHeadsetState(value);
	}
	
	/*
	 * Option on how to record this media source. 
	 *		0, don't need record. 
	 *		1, record. 
	 */
	public void SetRecordEnable(boolean isEnable) {
		if (isEnable) {
			this.setRecordEnable(this.playerId, 1);
		}
		else {
			this.setRecordEnable(this.playerId, 0);
		}
	}

	public boolean IsPlaying() {
		return this.isPlaying(this.playerId);
	}
	
	/**
	 * Returns the new player id, which Create stores in playerId and cur_playerId.
	 */
	protected native int creat(String srcVideoFile, int backWidth, int backHeight);
	
	private native int getCurrentPosition(long playerId);

	private native int getDuration(long playerId);

	private native int start(long playerId);

	private native int pause(long playerId);

	private native int stop(long playerId);

	private native int prepareAsync(long playerId);

	private native int release(long playerId);

	private native int reset(long playerId);

	private native int setDataSource(long playerId, String path);

	private native int setVideoScalingMode(long playerId, int mode) ;
	private native int setVideoResolution(long playerId, int width,int height) ;
	private native int reinit(String srcVideoFile, long playerId, int backWidth, int backHeight);

	private native int getAudioNum(long playerId);

	private native int setAudioByIndex(long playerId, int index);

	private native int getSettedAudioIndex(long playerId);

	protected native int init(String srcVideoFile, String tmpAacFile, String dstVideoFile, String audioTransferAddr, long playerId);

    protected native void setHeadsetState(int value);

	/** 若视频在播放，则返回为true*/
	private native boolean isPlaying(long playerId);

	private native int laterProcess(long playerId);
	
	/** 设置音量 */
	private native void setMusicVolume(long playerId,float volume);
	private native void setMicVolume(long playerId,float volume);
	/** 获取当前音量 */
	private native float getMusicVolume(long playerId);
	private native float getMicVolume(long playerId);
	private native int getMixProgressPercent(long playerId);
	/*reverb strength ctl*/
		
	private native int setReverbDivisor0(int reverbDivisor);
		
	private native int getReverbDivisor0();	
	/** 开启混音设置,0为不混音,1为混音 */
	private native void setAudioMixing(long playerId,int flag);
	
	private native void setPitch(long playerId,int pitch);
	
	private native int getPitch(long playerId);
	
	private native void setRecordEnable(long playerId,int enable);
	
	private native void  exitLaterProcess(long playerId);
	
	private native int seekTo(long playerId, int msec);
	
	private native void setAudioChannel(long playerId, int channel);

	//-----------------------------------------
	//new Media Player
	//-----------------------------------------
	/**
	 * Interface definition for a callback to be invoked when the media source
	 * is ready for playback.
	 */
	public interface OnPreparedListener {
		void onPrepared(VideoPlayRecord mp);
	}

	/**
	 * Register a callback to be invoked when the media source is ready for
	 * playback.
	 */
	public void setOnPreparedListener(OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	/**
	 * Interface definition of a callback to be invoked when seek is completed
	 */
	public interface OnSeekCompleteListener {
		void onSeekComplete(VideoPlayRecord mp);
	}

	/**
	 * Register a callback to be invoked when a seek operation has
	 * completed.
	 **/
	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
		mOnSeekCompleteListener = listener;
	}
	
	/**
	 * Interface definition of a callback to be invoked when the video size
	 * is known or updated.
	 */
	public interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(VideoPlayRecord mp,int width,int height);
	}

	/**
	 * Register a callback to be invoked when the video size is known or
	 * updated.
	 * 
	 */
	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
		mOnVideoSizeChangedListener = listener;
	}
	
	/**
	 * Interface definition of a callback to be invoked when playback of a media
	 * source has completed. 
	 */
	public interface OnCompletionListener {
		void onCompletion(VideoPlayRecord mp);
	}

	/**
	 * Register a callback to be invoked when the end of a media source has been
	 * reached during playback. 
	 */
	public void setOnCompletionListener(OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	/**
	 * Interface definition of a callback to receive update information about
	 * the buffering process.
	 */
	public interface OnBufferingUpdateListener {
		/**
		 * Called to update status in buffering a media stream.
		 * 
		 * @param mp
		 *            the VideoPlayRecord the update pertains to
		 * @param percent
		 *            the buffering percentage reported by the player
		 */
		void onBufferingUpdate(VideoPlayRecord mp, int percent);
	}

	/**
	 * Register a callback to be invoked when the status of a network stream's
	 * buffer has changed.
	 */
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		mOnBufferingUpdateListener = listener;
	}
	
	/**
	 * Interface definition of a callback to be invoked to communicate some
	 * info and/or warning about the media or its playback.
	 */
	public interface OnInfoListener {
		boolean onInfo(VideoPlayRecord mp, int what, int extra); 
	}

	/**
	 * Register a callback to be invoked when an info/warning is available.
	 *
	 */
	public void setOnInfoListener(OnInfoListener listener) {
		mOnInfoListener = listener;
	}
	
	/**
	 * Interface definition of a callback to be invoked when there has been an
	 * error during an asynchronous operation (other errors will throw
	 * exceptions at method call time).
	 */
	public interface OnErrorListener {
		/**
		 * Called to indicate an error.
		 *
		 * @param mp      the VideoPlayRecord the error pertains to
		 * @param what    the type of error that has occurred
		 * @param extra an extra code, specific to the error.
		 * @return True if the method handled the error, false if it didn't.
		 * Returning false, or not having an OnErrorListener at all, will
		 * cause the OnCompletionListener to be called.
		 */
		boolean onError(VideoPlayRecord mp, int what, int extra);
	}

	/**
	 * Registers a callback to be invoked when an error occurs.
	 */
	public void setOnErrorListener(OnErrorListener listener) {
		mOnErrorListener = listener;
	}

}
