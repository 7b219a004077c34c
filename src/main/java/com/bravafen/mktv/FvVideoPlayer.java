/*
 * Wraps a VideoPlay so callers can play a video through methods and listener types bound to this
 * class. Each constructor creates the wrapped player and registers one adapter per event kind. The
 * adapters read the matching listener field when an event fires, so listeners may be set before or
 * after construction. When a listener is missing, the event is skipped, and for error and info
 * events the adapter answers on its own. Most methods forward one call with the same arguments.
 * The source comes in through setSrc or the Context/Uri setDataSource, and the output through
 * setDisplay, before prepare and start. The hardDecoding flag is read only by getSurface.
 */
package com.bravafen.mktv;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import fs.media.VideoPlay;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

public class FvVideoPlayer {
    private VideoPlay fsplayer = null;
    /**
     * Read only in getSurface. The two-argument constructor or setHardDecoding sets it, and it
     * stays false after the one-argument constructor.
     */
    private boolean hardDecoding = false;

    /**
     * Event codes copied from the wrapped player so callers can compare against them without
     * importing it.
     */
    public static final int FV_EVENT_COMPLETE = VideoPlay.FV_EVENT_COMPLETE;
    public static final int FV_EVENT_VIDEO_SIZE_CHANGED = VideoPlay.FV_EVENT_VIDEO_SIZE_CHANGED;
    public static final int FV_EVENT_ERROR = VideoPlay.FV_EVENT_ERROR;
    public static final int FV_EVENT_BUFFERING_UPDATE = VideoPlay.FV_EVENT_BUFFERING_UPDATE;
    public static final int FV_EVENT_SEEK_COMPLETE = VideoPlay.FV_EVENT_SEEK_COMPLETE;
    public static final int FV_EVENT_PREPARED = VideoPlay.FV_EVENT_PREPARED;
    public static final int FV_EVENT_INFO = VideoPlay.FV_EVENT_INFO;

    /**
     * Passed unchanged to setVideoScalingMode.
     */
    public static int VIDEO_SCALING_MODE_SCALE_TO_FIT = VideoPlay.VIDEO_SCALING_MODE_SCALE_TO_FIT;
    public static int VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING = VideoPlay.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING;

    /**
     * Compare these against the what argument of onInfo.
     */
    static public  final int MEDIA_INFO_BUFFERING_START = VideoPlay.MEDIA_INFO_BUFFERING_START;
    static public  final int MEDIA_INFO_BUFFERING_END = VideoPlay.MEDIA_INFO_BUFFERING_END;

    public static final int FV_ERROR_COMMON_URL_FORMAT = -6000;

    public void setOnCompletionListener(OnCompletionListener listener) {
        vOnCompletionListener  = listener;
    }
    
    public interface OnCompletionListener {
        void onCompletion(FvVideoPlayer fvVideoPlayer);
    }
    
    public void setOnErrorListener(OnErrorListener listener) {
        vOnErrorListener = listener;
    }
    
    public interface OnErrorListener {
        boolean onError(FvVideoPlayer fvVideoPlayer, int what, int extra);
    }
    
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        vOnVideoSizeChangedListener = listener;
    }
    
    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(FvVideoPlayer fvVideoPlayer, int width, int height);
    }
    
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        vOnSeekCompleteListener = listener;
    }
    
    public interface OnSeekCompleteListener {
        void onSeekComplete(FvVideoPlayer fvVideoPlayer);
    }
    
    public void setOnPreparedListener(OnPreparedListener listener) {
        vOnPreparedListener = listener;
    }
    
    public interface OnPreparedListener {
        void onPrepared(FvVideoPlayer fvVideoPlayer);
    }
    
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        vOnBufferingUpdateListener = listener;
    }
    
    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(FvVideoPlayer fvVideoPlayer, int percent);
    }
    
    public void setOnInfoListener(OnInfoListener listener) {
        vOnInfoListener = listener;
    }
    
    public interface OnInfoListener {
        boolean onInfo(FvVideoPlayer fvVideoPlayer, int what, int extra);
    }
    
    /**
     * Captures fv so that every adapter hands listeners this wrapper rather than the wrapped
     * player passed in as mp.
     */
    public FvVideoPlayer(Context context) {
        fsplayer = new VideoPlay(context);
        final FvVideoPlayer fv = this;

        fsplayer.setOnCompletionListener(new VideoPlay.OnCompletionListener() {
            public void onCompletion(VideoPlay mp) {
                if (vOnCompletionListener != null) {
                    vOnCompletionListener.onCompletion(fv);
                }
            }
        });

        fsplayer.setOnErrorListener(new VideoPlay.OnErrorListener() {
            public boolean onError(VideoPlay mp, int what, int extra) {
                if (vOnErrorListener != null) {
                    return vOnErrorListener.onError(fv, what, extra);
                } 

                // With no error listener the adapter answers true, unlike the info adapter's false
                // and unlike FvVideoPlayRecorder, whose error adapter answers false.
                return true;
            }
        });

        fsplayer.setOnPreparedListener(new VideoPlay.OnPreparedListener() {
            public void onPrepared(VideoPlay mp) {
                System.out.println("===fsmediaplayer onPrepared===");
                if (vOnPreparedListener != null) {
                    vOnPreparedListener.onPrepared(fv);
                }
            }
        });

        fsplayer.setOnBufferingUpdateListener(new VideoPlay.OnBufferingUpdateListener() {
            public void onBufferingUpdate(VideoPlay mp, int percent) {
                if (vOnBufferingUpdateListener != null) {
                    vOnBufferingUpdateListener.onBufferingUpdate(fv, percent);
                }
            }
        });

        fsplayer.setOnSeekCompleteListener(new VideoPlay.OnSeekCompleteListener() {
            public void onSeekComplete(VideoPlay mp) {
                if (vOnSeekCompleteListener != null) {
                    vOnSeekCompleteListener.onSeekComplete(fv);
                }
            }
        });

        fsplayer.setOnVideoSizeChangedListener(new VideoPlay.OnVideoSizeChangedListener() {
            public void onVideoSizeChanged(VideoPlay mp, int width, int height) {
                if (vOnVideoSizeChangedListener != null) {
                    vOnVideoSizeChangedListener.onVideoSizeChanged(fv, width, height);
                }
            }
        });

        fsplayer.setOnInfoListener(new VideoPlay.OnInfoListener() {
            public boolean onInfo(VideoPlay mp, int what, int extra) {
                if (vOnInfoListener != null) {
                    return vOnInfoListener.onInfo(fv, what, extra);
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Registers the same adapters as the one-argument constructor and also logs each error. The
     * flag can be set before the player exists because only getSurface reads it.
     */
    public FvVideoPlayer(Context context, boolean hardDecoding) {
        this.setHardDecoding(hardDecoding);
        final FvVideoPlayer fv = this;
        fsplayer = new VideoPlay(context);
        fsplayer.setOnCompletionListener(new VideoPlay.OnCompletionListener() {
            public void onCompletion(VideoPlay mp) {
                if (vOnCompletionListener != null) {
                    vOnCompletionListener.onCompletion(fv);
                }
            }
        });

        fsplayer.setOnErrorListener(new VideoPlay.OnErrorListener() {
            public boolean onError(VideoPlay mp, int what, int extra) {
                // Printed before the listener check, so each error is logged even when no listener
                // is set.
                System.out.println("===fsmediaplayer onError===");
                if (vOnErrorListener != null) {
                    return vOnErrorListener.onError(fv, what, extra);
                }
                return true;
            }
        });

        fsplayer.setOnPreparedListener(new VideoPlay.OnPreparedListener() {
            public void onPrepared(VideoPlay mp) {
                System.out.println("===fsmediaplayer onPrepared===");
                if (vOnPreparedListener != null) {
                    vOnPreparedListener.onPrepared(fv);
                }
            }
        });

        fsplayer.setOnBufferingUpdateListener(new VideoPlay.OnBufferingUpdateListener() {
            public void onBufferingUpdate(VideoPlay mp, int percent) {
                if (vOnBufferingUpdateListener != null) {
                    vOnBufferingUpdateListener.onBufferingUpdate(fv, percent);
                }
            }
        });

        fsplayer.setOnSeekCompleteListener(new VideoPlay.OnSeekCompleteListener() {
            public void onSeekComplete(VideoPlay mp) {
                if (vOnSeekCompleteListener != null) {
                    vOnSeekCompleteListener.onSeekComplete(fv);
                }
            }
        });

        fsplayer.setOnVideoSizeChangedListener(new VideoPlay.OnVideoSizeChangedListener() {
            public void onVideoSizeChanged(VideoPlay mp, int width, int height) {
                if (vOnVideoSizeChangedListener != null) {
                    vOnVideoSizeChangedListener.onVideoSizeChanged(fv, width, height);
                }
            }
        });

        fsplayer.setOnInfoListener(new VideoPlay.OnInfoListener() {
            public boolean onInfo(VideoPlay mp, int what, int extra) {
                if (vOnInfoListener != null) {
                    return vOnInfoListener.onInfo(fv, what, extra);
                } else {
                    return false;
                }
            }
        });
    }

    public int getCurrentPosition() {
        return 	fsplayer.GetCurrentPosition();
    }

    public int getDuration() {
        return 	fsplayer.GetDuration();
    }

    public int getVideoWidth() {
        return 	fsplayer.GetVideoWidth();
    }

    public int getVideoHeight() {
        return 	fsplayer.GetVideoHeight();
    }

    public boolean isPlaying()  {
        return fsplayer.IsPlaying();
    }

    public boolean isLooping() {
        return fsplayer.IsLooping();
    }

    public void pause() {
        fsplayer.Pause();
    }

    public void prepare() throws IOException, IllegalStateException {
        fsplayer.Prepare();
    }

    public void prepareAsync() {
        fsplayer.PrepareAsync();
    }

    public void release() {
        fsplayer.Release();
    }

    public void reset() {
        fsplayer.Reset();
    }

    public void seekTo(int msec) {
        fsplayer.SeekTo(msec);
    }

    /**
     * Takes a plain path string, while the Uri overload below also needs a Context.
     */
    public void setSrc(String path) {
        fsplayer.setDataSource(path);
    }

    public void setDataSource(Context context, Uri uri, Map<String, String> headers) 
    {

    }
    
    public void setDataSource(Context context, Uri uri) 
    {
        fsplayer.setDataSource(context, uri);
    }
    
    public void setDataSource(FileDescriptor fd, long offset, long length) 
    {

    }
    
    public void setDataSource(FileDescriptor fd)
    {

    }

    /**
     * The holder's Surface is passed first and then the holder itself. sh must not be null, since
     * getSurface is called on it directly.
     */
    public void setDisplay(SurfaceHolder sh)
    {
        fsplayer.SetSurface(sh.getSurface());
        fsplayer.SetDisplay(sh);
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        fsplayer.SetScreenOnWhilePlaying(screenOn);
    }

    /**
     * Takes one of the VIDEO_SCALING_MODE values above, unchanged.
     */
    public void setVideoScalingMode(int mode) {
        fsplayer.SetVideoScalingMode(mode);
    }

    public void setVideoResolution(int width, int height) {
        fsplayer.SetVideoResolution(width, height);
    }

    public void setVolume(float leftVolume, float rightVolume) {
        fsplayer.SetVolume(leftVolume, rightVolume);
    }

    public float getLeftVolume() {
        return fsplayer.GetLeftVolume();
    }

    public float getRightVolume() {
        return fsplayer.GetRightVolume();
    }

    /**
     * Declares IllegalStateException like stop, but the exception can only come from the wrapped
     * player; nothing here checks the state.
     */
    public void start() throws IllegalStateException {
        fsplayer.Start();
    }

    public void stop() throws IllegalStateException {
        fsplayer.Stop();
    }

    public void setLooping(boolean looping) {
        fsplayer.SetLooping(looping);
    }

    /**
     * With hard decoding on, a new SurfaceView is built from context on every call, so two calls
     * give two different views. Otherwise context is not read, and the wrapped player's own
     * surface is returned.
     */
    public SurfaceView getSurface(Context context) {
        if(hardDecoding) {
            return new SurfaceView(context);
        }else{
            return fsplayer.getSurface();
        }
    }

    /**
     * Affects only later getSurface calls; the wrapped player is not told about the change.
     */
    public void setHardDecoding(boolean hardDecoding) {
        this.hardDecoding = hardDecoding;
    }

    /**
     * Static, so it can be called without constructing a player.
     */
    public static String getAbout() {
        return VideoPlay.GetAbout();
    }

    public int getAudioNum() {
        return fsplayer.GetAudioNum();
    }

    /**
     * The index is passed through as is; nothing here checks it against getAudioNum, and
     * getSettedAudioIndex reads back the wrapped player's current choice.
     */
    public void setAudioByIndex(int index) {
        fsplayer.SetAudioByIndex(index);
    }

    public int getSettedAudioIndex() {
        return fsplayer.GetSettedAudioIndex();
    }

    /**
     * Each setter replaces the previous listener, and null switches that event off. Error events
     * then fall back to true and info events to false.
     */
    private OnPreparedListener vOnPreparedListener;
    private OnCompletionListener vOnCompletionListener;
    private OnBufferingUpdateListener vOnBufferingUpdateListener;
    private OnErrorListener vOnErrorListener;
    private OnVideoSizeChangedListener vOnVideoSizeChangedListener;
    private OnSeekCompleteListener vOnSeekCompleteListener;
    private OnInfoListener vOnInfoListener;
}
