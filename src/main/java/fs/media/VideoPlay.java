package fs.media;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

import org.libsdl.app.SDLActivity;

/**
 * Java side of a native player addressed by playerId. Native events reach it as Messages on a
 * Handler handed to SDLActivity, and handleMessage passes them on to the registered listeners.
 */
public class VideoPlay extends SDLActivity implements Handler.Callback{
	/* 
	 * 事件类型（相对于底层传上来的what）
	 */
	public static final int FV_EVENT_COMPLETE = 10;
	public static final int FV_EVENT_VIDEO_SIZE_CHANGED = 11;
	public static final int FV_EVENT_ERROR = 12;
	public static final int FV_EVENT_BUFFERING_UPDATE = 14;
	public static final int FV_EVENT_SEEK_COMPLETE = 15;
	public static final int FV_EVENT_PREPARED = 16;
	public static final int FV_EVENT_INFO = 17;
	
	public static final int MEDIA_INFO_UNKNOWN = 1;
	
    public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;

    /** Playback has started. */
    public static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;

    /** A new set of metadata is available. */
    public static final int MEDIA_INFO_METADATA_UPDATE = 802;

    /** The player is temporarily pausing playback internally in order to
     * buffer more data.
     */
    public static final int MEDIA_INFO_BUFFERING_START = 701;

    /** The player is resuming playback after filling buffers. */
    public static final int MEDIA_INFO_BUFFERING_END = 702;
    
    /**
     * Bad interleaving means that a media has been improperly interleaved or not
     * interleaved at all, e.g has all the video samples first then all the audio
     * ones. Video is playing but a lot of disk seek may be happening.
     */
    public static final int MEDIA_INFO_BAD_INTERLEAVING = 800;

    /**
     * The media cannot be seeked (e.g live stream)
     */
    public static final int MEDIA_INFO_NOT_SEEKABLE = 801;

    public static final int MEDIA_INFO_UNSUPPORTED_SUBTITLE = 901;

    public static final int MEDIA_INFO_SUBTITLE_TIMED_OUT = 902;

    /**
     * A failed attempt to set up a data source, or a failed attempt to
     * play a particular data source.
     */
    public static final int MEDIA_ERROR_UNKNOWN = 1;

    /**
     * The video is streamed and its container is not valid for progressive
     * playback i.e the video's index (e.g moov atom) is not at the start of the
     * file.
     */
    public static final int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;

    /**
     * The media server died. In this case, the application must release the
     * MediaPlayer object and instantiate a new one.
     */
    public static final int MEDIA_ERROR_SERVER_DIED = 100;
    
    /**
     * The timeout for network connection
     */
    public static final int MEDIA_ERROR_TIMED_OUT = -110;

    /**
     * The bitstream is not conforming to the related coding standard or file
     * spec.
     */
    public static final int MEDIA_ERROR_MALFORMED = -1007;
    
    /**
    * I/O error.
    */
    public static final int MEDIA_ERROR_IO = -1004;

    public static final int MEDIA_ERROR_UNSUPPORTED = -1010;
    
    public static final String MEDIA_MIMETYPE_TEXT_SUBRIP = "application/x-subrip"; 

    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT = 1;

    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING = 2;

    public static final int RLT_OK = 0;
    /**
     * Native methods return this value for an illegal player state, and the wrappers below turn it
     * into IllegalStateException.
     */
    public static final int RLT_ILLEGAL_STATE_EXECPTION = -1000001;
    public static final int RLT_IO_EXCEPTION = -1000002;

	/**
	 * This instance's own handler, so Release clears only this player's queue.
	 */
	private Handler handler;
    private String mUri;
	private SurfaceHolder mSurfaceHolder = null;
	private PowerManager.WakeLock mWakeLock = null;
	private boolean mScreenOnWhilePlaying;
	private boolean mStayAwake;
	/**
	 * A value of -1 means no native player exists yet. Create only makes one while playerId is
	 * negative.
	 */
	protected long playerId = -1;
	static {
		try {
			// A load failure is only logged. Any native method called afterwards throws
			// UnsatisfiedLinkError.
			System.loadLibrary("fvmktv");
		} catch (UnsatisfiedLinkError e) {
			Log.i("com.VideoPlaycore", "load VideoPlayCore failed");
		}
	}
	
	/**
	 * new Handler(this) binds to the constructing thread's Looper, so every listener callback runs
	 * on that thread.
	 */
	public VideoPlay() {
		handler = new Handler(this);
		super.setMPlayerHandler(handler);
		Log.v("VideoPlay", "constructor");
	}

	public VideoPlay(Context con) {
		super(con);
		handler = new Handler(this);
		super.setMPlayerHandler(handler);
		Log.v("VideoPlay", "constructor");
	}


	/**
	 * Static and shared by all instances: it holds the id of the player created last and is used
	 * here only in log output.
	 */
	protected static long cur_playerId = -1;//用于处理多个player

	public boolean handleMessage(Message msg) {
        // On an interrupted thread the event is dropped, yet true is still returned, so the
        // message counts as handled.
        if (!Thread.currentThread().isInterrupted()) {
        	Log.v("FvBasePlayer","handleMessage: "+"playerId="+playerId+",cur_playerId="+cur_playerId+",what"+msg.what+".arg2="+msg.arg2);
            switch (msg.what) {
            case FV_EVENT_COMPLETE:
                if (mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(this);
                }
                // Runs after the listener, so the wake lock is still held during onCompletion.
                stayAwake(false);
                break;
            case FV_EVENT_VIDEO_SIZE_CHANGED:
                if (mOnVideoSizeChangedListener != null) {
                    mOnVideoSizeChangedListener.onVideoSizeChanged(this, msg.arg1, msg.arg2);
                }
                break;
            // A native error ends playback for the caller. The completion listener runs when the
            // error listener is absent or returns false. Unlike FV_EVENT_COMPLETE, this path
            // leaves the wake lock and keep-screen-on state unchanged.
            case FV_EVENT_ERROR:
                if (mOnErrorListener != null) {
                    // Only arg1 is forwarded as what; extra is always 0.
                    boolean rlt = mOnErrorListener.onError(this, msg.arg1, 0);
                    // 如果错误没被处理，则播放结束
                    if (!rlt && mOnCompletionListener != null) {
                        mOnCompletionListener.onCompletion(this);
                    }
                } else {
                    if (mOnCompletionListener != null) {
                        mOnCompletionListener.onCompletion(this);
                    }
                }
                break;
            case FV_EVENT_BUFFERING_UPDATE:
                if (mOnBufferingUpdateListener != null) {
                    mOnBufferingUpdateListener.onBufferingUpdate(this, msg.arg1);
                }
                break;
            case FV_EVENT_SEEK_COMPLETE:
                if (mOnSeekCompleteListener != null) {
                    mOnSeekCompleteListener.onSeekComplete(this);
                }
                break;
            case FV_EVENT_PREPARED:
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(this);
                }
                break;
            case FV_EVENT_INFO:
                if (mOnInfoListener != null) {
                    mOnInfoListener.onInfo(this, msg.arg1, msg.arg2);
                }
                break;
            default:
                break;
            }
        }
        
		return true;
	}

    private native int setSurface(long playerId, Surface surface);
    
    protected native int helloworld();
    
    protected native int add(int a, int b);
    
    protected native int creat(String filename, int format, int mode);
    
    private native int getCurrentPosition(long playerId);
    
    private native int getDuration(long playerId);
    
    private native int getVideoWidth(long playerId);
    
    private native int getVideoHeight(long playerId);
    
    private native boolean isPlaying(long playerId);
    
    private native boolean isLooping(long playerId);
    
    private native int setLooping(long playerId, boolean loop);

    protected native int setHardDecoding(long playerId,boolean hardDecoding);
    
    private native int start(long playerId);

    private native int stop(long playerId);

    private native int pause(long playerId);

    private native int prepare(long playerId);

    private native int prepareAsync(long playerId);

    private native int release(long playerId);

    private native int reset(long playerId);

    private native int seekTo(long playerId, int msec);
    
    private native int setDataSource(long playerId, String path);

    private native int setVideoScalingMode(long playerId, int type);
    
    private native int setLogFlag(boolean flag);
    
    private native int setLogFile(String path);
    
    private native int setVideoResolution(long playerId, int w, int h);
    
    private native int reinit(long playerId,String url ,int w,int h);
    
    private native int getAudioNum(long playerId);
    
    private native int setAudioByIndex(long playerId, int index);

    private native int getSettedAudioIndex(long playerId);

    private static native String getAbout();
    /**
     * Interface definition of a callback to be invoked to communicate some
     * info and/or warning about the media or its playback.
     */
    public interface OnInfoListener {
        /**
         * Called to indicate an info or a warning.
         * 
         * @param mp
         *            the {@code VideoPlay} the info pertains to.
         * @param what
         *            the type of info or warning.
         *            <ul>
         *            <li>{@link #MEDIA_INFO_UNKNOWN}
         *            <li>{@link #MEDIA_INFO_VIDEO_TRACK_LAGGING}
         *            <li>{@link #MEDIA_INFO_VIDEO_RENDERING_START}
         *            <li>{@link #MEDIA_INFO_BUFFERING_START}
         *            <li>{@link #MEDIA_INFO_BUFFERING_END}
         *            <li>{@link #MEDIA_INFO_BAD_INTERLEAVING}
         *            <li>{@link #MEDIA_INFO_NOT_SEEKABLE}
         *            <li>{@link #MEDIA_INFO_METADATA_UPDATE}
         *            </ul>
         * @param extra
         *            situation-dependant information.
         * 
         * @return true if the method handled the info, false if it didn't.
         */
    	boolean onInfo(VideoPlay mp, int what, int extra);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(VideoPlay mp, int percent);
    }

    public interface OnErrorListener {
        boolean onError(VideoPlay mp, int what, int extra);
    }

    public interface OnCompletionListener {
        void onCompletion(VideoPlay mp);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(VideoPlay mp, int width, int height);
    }

    public interface OnSeekCompleteListener {
        // Called to indicate the completion of a seek operation.
        void onSeekComplete(VideoPlay mp);
    }

    public interface OnPreparedListener {
        // Called when the media file is ready for playback.
        void onPrepared(VideoPlay mp);
    }
    
    ContentResolver mContentResolver = this.getContentResolver();

    private OnInfoListener mOnInfoListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnErrorListener mOnErrorListener;
    private OnCompletionListener mOnCompletionListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private OnSeekCompleteListener mOnSeekCompleteListener;
    private OnPreparedListener mOnPreparedListener;
    
    private ContentResolver getContentResolver() {
    	return null;
	}

	/**
	 * Getters pass the native result through unchecked, so an error code comes back as an ordinary
	 * int.
	 */
	public int GetCurrentPosition(){
		return getCurrentPosition(playerId);
	}
	
	public int GetDuration(){
		return getDuration(playerId);
	}
	
	public int GetVideoWidth(){
		return getVideoWidth(playerId);
	}
	
	public int GetVideoHeight(){
		return getVideoHeight(playerId);
	}
	
	public boolean IsPlaying(){
		/**return true if currently playing*/
		return isPlaying(playerId);
	}
    
    public boolean IsLooping(){
    	return isLooping(playerId);
    }

	/**
	 * The wake lock is released before the native pause. It stays released even when pause throws.
	 */
	public void Pause(){
		stayAwake(false);
		int rlt = pause(playerId);
		if (rlt == RLT_ILLEGAL_STATE_EXECPTION) throw new IllegalStateException();
	}

	public void Prepare() throws IOException, IllegalStateException {
		int rlt = prepare(playerId);
		Log.v("VideoPlay", "player_prepare rlt = " + rlt);
		if (rlt == RLT_ILLEGAL_STATE_EXECPTION)
			throw new IllegalStateException();
		if (rlt == RLT_IO_EXCEPTION)
			throw new IOException();
	}

	public void PrepareAsync() throws IllegalStateException {
		int rlt = prepareAsync(playerId);
		if (rlt == RLT_ILLEGAL_STATE_EXECPTION)
			throw new IllegalStateException();
	}

	/**
	 * The wake lock and keep-screen-on are dropped and pending messages are removed so no listener
	 * fires after release. playerId keeps its value, so Create will not make a new player on this
	 * instance afterwards.
	 */
	public void Release(){
		stayAwake(false);
		release(playerId);
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * The wake lock and keep-screen-on are dropped, then the native player is reset, then the
	 * SDLActivity state.
	 */
	public void Reset(){
		stayAwake(false);
		reset(playerId);
		super.reset();
	}

	public void SeekTo(int msec) throws IllegalStateException{
		int rlt = seekTo(playerId, msec);
		if (rlt == RLT_ILLEGAL_STATE_EXECPTION) throw new IllegalStateException();
	}
	
	/**
	 * Creates the native player for the given path, or reinitialises the
	 * existing one.
	 */
	public void setDataSource(String filename){
		// The path is stored before the branch so both Create and reinit see it. The first call
		// creates the player; each later call reinitialises the same player at 720x576.
		mUri = filename;
		System.out.println(">>>>setDataSource playerId="+playerId);
		if (playerId == -1) {
			Create();
		}else reinit(playerId, mUri, 720, 576);		
	}
	
	// Not supported; does nothing.
	public void setDataSource(Context context, Uri uri,
			Map<String, String> headers) {
	}
	
	// Not supported; does nothing.
	public void setDataSource(FileDescriptor fd, long offset, long length) {
	}
	
	/**
	 * The context is set on SDLActivity before Create runs. Create only acts while playerId is
	 * negative, so on an existing player this just replaces mUri and the native source stays as it
	 * was.
	 */
	public void setDataSource(Context context, Uri uri) {
	    super.setContext(context);
		mUri = uri.toString();
		Create();
	}
	
	// Not supported; does nothing.
	public void setDataSource(FileDescriptor fd) {
	}

	public void SetDisplay(SurfaceHolder h){
		mSurfaceHolder = h;
		updateSurfaceScreenOn();
	}
	
	/**
	 * The lock is acquired or released only when its held state differs, so repeated calls with
	 * the same value are harmless. mStayAwake is updated even without a lock so keep-screen-on
	 * still follows playback.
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
     * Replaces any existing wake lock with a new screen-bright wake lock and
     * acquires it.
     * @param context the Context to use
     * @param mode  ignored
     * @see android.os.PowerManager
     */
	public void setWakeMode(Context context, int mode) {
        // A held old lock is released before its reference is dropped; otherwise it could no
        // longer be released.
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            mWakeLock = null;
        }

        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK|PowerManager.ON_AFTER_RELEASE, "VideoPlay Keep Screen On");
        // Not reference counted, so one release undoes any number of acquires. This matches the
        // isHeld checks in stayAwake.
        mWakeLock.setReferenceCounted(false);
        mWakeLock.acquire();
    }
	
	private void updateSurfaceScreenOn() {
        if (mSurfaceHolder != null) {
            // The screen is kept on only while both flags are true. For example,
            // SetScreenOnWhilePlaying(true) followed by Pause turns it off.
            mSurfaceHolder.setKeepScreenOn(mScreenOnWhilePlaying && mStayAwake);
        }
    }
	
	/**
     * Control whether we should use the attached SurfaceHolder to keep the
     * screen on while video playback is occurring.  This is the preferred
     * method over {@link #setWakeMode} where possible, since it doesn't
     * require that the application have permission for low-level wake lock
     * access.
     * 
     * @param screenOn Supply true to keep the screen on, false to allow it
     * to turn off.
     */
	public void SetScreenOnWhilePlaying(boolean screenOn) {
        if (mScreenOnWhilePlaying != screenOn) {
            if (screenOn && mSurfaceHolder == null) {
                Log.w("FVPlayer", "setScreenOnWhilePlaying(true) is ineffective without a SurfaceHolder");
            }
            mScreenOnWhilePlaying = screenOn;
            updateSurfaceScreenOn();
        }
        // Turning screen-on off also discards the wake lock. stayAwake then does nothing until
        // setWakeMode creates a new one.
        if(false == screenOn && mWakeLock != null){
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    public void setOnInfoListener(OnInfoListener listener) {
    	mOnInfoListener = listener;
    }
    
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    /**
     * These setters ignore the native result.
     */
    public void SetVideoScalingMode(int mode){
    	setVideoScalingMode(playerId, mode);
	}
    
    public void SetVideoResolution(int w, int h){
    	setVideoResolution(playerId, w, h);
    }
    
    public void SetVolume(float leftVolume,float rightVolume){
    	setAudioVolume(leftVolume, rightVolume);
    }
    
    public float GetLeftVolume(){
    	return getLeftAudioVolume();
    }
    
    public float GetRightVolume(){
    	return getRightAudioVolume();
    }
    
    public void Create() {
        Log.v("Player","java run in create()");
        if(playerId < 0){
        	// A non-negative result becomes the player id. A negative one leaves playerId
        	// negative, so the next Create tries again.
        	playerId = creat(mUri, 720, 576);	
        	// Records this instance's player as the newest one across all instances.
        	cur_playerId = playerId;
        	System.out.println("***************create playerid = "+playerId+",cur_playerId="+cur_playerId);
        }
    }

    public void Start() throws IllegalStateException{
    	Log.v("Player","java run in start()"+mUri);
    	// The wake lock is acquired before the native start and stays held if start throws.
    	stayAwake(true);
    	int rlt = start(playerId);
    	if (rlt == RLT_ILLEGAL_STATE_EXECPTION) throw new IllegalStateException();
    }
    
    public void Stop() throws IllegalStateException{
    	stayAwake(false);
    	int rlt = stop(playerId);
    	if (rlt == RLT_ILLEGAL_STATE_EXECPTION) throw new IllegalStateException();
    }
    
    public void SetLooping(boolean looping){
        setLooping(playerId, looping);
    }
    
    /**
     * Always returns 0 whatever the native call did.
     */
    public int HelloWorld(){
        helloworld();
        return 0;
    }
    
    /**
     * The sum is only logged; the method always returns 0.
     */
    public int my_add(int a , int b){
        int c = add(a,b);	    
        Log.i("VideoPlay", "c=a+b="+c);
        return 0;
    }
    
    public void SetLogFlag(boolean flag){
    	setLogFlag(flag);
    }
    
    public void SetLogFile(String logFile){
    	setLogFile(logFile);
    }
    
    /**
     * Returns the native count unless it is the illegal-state code, which is thrown instead.
     */
    public int GetAudioNum(){
    	int rlt = getAudioNum(playerId);
    	if (rlt == RLT_ILLEGAL_STATE_EXECPTION) throw new IllegalStateException();

    	return rlt;
    }
    
    public void SetAudioByIndex(int index){
    	int rlt = setAudioByIndex(playerId, index);
    	if (rlt == RLT_ILLEGAL_STATE_EXECPTION) throw new IllegalStateException();
    }
    
    public int GetSettedAudioIndex(){
		int rlt = getSettedAudioIndex(playerId);
		if (rlt == RLT_ILLEGAL_STATE_EXECPTION) throw new IllegalStateException();
		
		return rlt;
    	
    }
    
    /**
     * Static, so it can be called before any player exists.
     */
    public static String GetAbout() {
        return getAbout();
    }

    public void SetSurface(Surface s){
        setSurface(playerId,s);
    }
}
