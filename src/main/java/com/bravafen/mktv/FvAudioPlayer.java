/*
 * Plays one music file through an AudioPlay with pause, resume, seek and volume control. Callers
 * set the file with setSrc. start() then creates and prepares a new AudioPlay, starts it, sets
 * isPlayingFlag and a default volume of 0.8, and forwards completion to the caller's listener.
 * stop() stops and releases it and clears both flags. Control and query methods act only while
 * isPlayingFlag is set and mAudioPlay is non-null, and return false or 0 otherwise.
 */
package com.bravafen.mktv;

import android.app.Activity;

import fs.media.AudioPlay;
import fs.media.FsLog;

public class FvAudioPlayer extends Activity{	
	/**
	 * Created by each start() and set back to null by stop().
	 */
	public AudioPlay mAudioPlay = null;		
	/**
	 * Passed to Prepare by start(); set through setSrc.
	 */
	public String SdcardMusicFile = null; 
	public String AssetsMusicFile = null;
	
	/**
	 * Set only after Start succeeds; cleared by stop().
	 */
	public boolean isPlayingFlag = false;  
	/**
	 * True from pause() until resume() or stop(); startSeek uses it to pause again after seeking.
	 */
	private boolean isPausingFlag = false; 
	
	//voice mode
	private int mVoiceMode = 0;
	
	public float curVolume;

	public AudioPlay.APOnPreparedListener mOnPreparedListener  = null;		
	public AudioPlay.APOnCompletionListener mOnCompletionListener = null;
	public AudioPlay.APOnErrorListener mOnErrorListener; 	
	
	/**
	 * Nothing is set up until start().
	 */
	public FvAudioPlayer(String logPath){
		FsLog.info("FsKtvPlayer: Run in FsKtvPlayer()");  
	}
	
	public void setSrc(String sdcardMusicFile){
	    FsLog.info("FsKtvPlayer: Run in setSrc()");
		FsLog.info("FsKtvPlayer: SdcardMusicFile is : " + sdcardMusicFile);
		SdcardMusicFile = sdcardMusicFile;
	}

	public boolean isPlaying(){
		return this.isPlayingFlag;
	}

    /**
     * Returns true only while playing with a live AudioPlay.
     */
    public boolean setVolume(float volume){
        if (false != isPlayingFlag){
            if (mAudioPlay != null){
                mAudioPlay.SetVolume(volume);
                FsLog.info("FsKtvPlayer: setVolume(float volume) will set volume=" + volume);
            }
            else{
                FsLog.info("FsKtvPlayer: mMusicPlayer() is not playing");
                return false;
            }
        }
        else{
            FsLog.info("FsKtvPlayer: mMusicPlayer() is not playing");
            return false;
        }
        return true;
    }    
    	
    /**
     * Returns 0 when idle.
     */
    public float getVolume(){
        if (false != isPlayingFlag){
            if (mAudioPlay != null){
                float currVolume = (float)(mAudioPlay.GetVolume());
                FsLog.info("FsKtvPlayer: getVolume() currVolume=" + currVolume);
                return currVolume;
            }else{
                FsLog.info("FsKtvPlayer: mMusicPlayer() is not playing");
                return 0;
            }
        }
        else{
            FsLog.info("FsKtvPlayer: mMusicPlayer() is not playing");
            return 0;
        }   
    }

    /**
     * Returns 0 outside playback.
     */
    public int getDuration(){
        if (false != isPlayingFlag){
            if (mAudioPlay != null){
                return mAudioPlay.GetDuration();
            }else{
                FsLog.info("FsKtvPlayer: mMusicPlayer() is not playing");
                return 0;
            }
        }
        else{
            FsLog.info("FsKtvPlayer: mMusicPlayer() is not playing");
            return 0;
        }    
    }
    
    //get current music time position
    public int getCurrentTime(){
        // Returns 0 outside playback.
        if (false != isPlayingFlag){
            if (mAudioPlay != null){
                return mAudioPlay.GetCurrentTime();
            }else{
                FsLog.info("FsKtvPlayer: mMusicPlayer() is not playing");
                return 0;
            }
        }
        else{
            FsLog.info("FsKtvPlayer: mMusicPlayer() is not playing");
            return 0;
        }
    }
	    
	public boolean start(){
		FsLog.info("FsKtvPlayer: Run in start()");
		FsLog.info("FsKtvPlayer: now the SdcardMusicFile is: " + SdcardMusicFile);
		
		// Refuses while playing; the caller must stop() first.
		if (true == isPlayingFlag){
			return false;
		}
		mAudioPlay = new AudioPlay();
		
		// A negative result from Prepare or Start returns false with isPlayingFlag still false.
		int rlt = mAudioPlay.Prepare(SdcardMusicFile);
        if (rlt < 0){
            FsLog.info("FsKtvPlayer: mAudioPlay.Init() failed.");
            return false;
        }
       
        rlt = mAudioPlay.GetDuration();
        FsLog.info("GetDuration()=" + rlt);
        
        rlt = mAudioPlay.Start();  
		if (rlt < 0){
			FsLog.error("FsKtvPlayer: mPlayer.Start() failed!");
			return false;
		}

		isPlayingFlag = true;
		FsLog.info("FsKtvPlayer: mPlayer.Start() Ok!");
		rlt = mAudioPlay.GetDuration();
        FsLog.info("GetDuration()=" + rlt);
		
		// This must come after isPlayingFlag is set, because setVolume refuses while the flag is
		// false. Placed before it, the call would return false and leave the volume unset.
		setVolume(0.8f);    //default set Volume(0.8f)
		FsLog.info("FsKtvPlayer: after mMusicPlayer.start() default setVolume(0.8f);");
		
		//when play is over, pass the completion on to the registered listener
        mAudioPlay.setOnCompletionListener(new AudioPlay.APOnCompletionListener(){
            @Override
            public void onCompletion(int retvalue) {
                FsLog.info("FsKtvPlayer: Run in onCompletion()");                
                
                // mOnCompletionListener is read when the event fires, so a listener set after
                // start() is used.
                mOnCompletionListener.onCompletion(retvalue);
                FsLog.info("FsKtvPlayer: Run out onCompletion()");
            }
        });
        
		return true;
	}   
	
	/**
	 * Ignored unless playing. When a pause is in effect, pause() is called after StartSeek so the
	 * player is left paused.
	 */
	public void startSeek(long position){
	    if (true == isPlayingFlag)
	    {
	        if (mAudioPlay != null)
	        {
	            mAudioPlay.StartSeek(position);
	            if(isPausingFlag){
	                pause();
	            }
	        }
	    }
	
	}
   
   /**
    * isPausingFlag is set only when Pause was actually issued.
    */
   public boolean pause(){
    	FsLog.info("FsKtvPlayer: Run in pause()");    	  	
    	if (true == isPlayingFlag)
    	{
            if (mAudioPlay != null){
                mAudioPlay.Pause();
                isPausingFlag = true;
                return true;
            }else{
                return false;
            }
    	}
    	
    	return false;
    }
    
   /**
    * Clears isPausingFlag so that later seeks do not pause again.
    */
   public boolean resume(){
	    FsLog.info("FsKtvPlayer: Run in resume()");
	    if (true == isPlayingFlag)
	    {
            if(mAudioPlay != null){
                mAudioPlay.Resume();
                isPausingFlag = false;
                return true;
            }else{
                return false;
            }
        }
        
        return false;
    }
    
   /**
    * Runs when playing or when an AudioPlay exists. It stops, clears both flags, then releases.
    */
   public void stop(){
        FsLog.info("FsKtvPlayer: Run in stop()");        	
        if ((true == isPlayingFlag) || (mAudioPlay != null)){
        	mAudioPlay.Stop();
        	isPlayingFlag = false;
        	isPausingFlag = false;
        	mAudioPlay.Release();
        	mAudioPlay = null;
			FsLog.info("FsKtvPlayer: stop() ok");
        }
    } 
    
    public void setOnPreparedListener(AudioPlay.APOnPreparedListener listener) {
        FsLog.info("FsKtvPlayer: Run in setOnPreparedListener()");
        mOnPreparedListener = listener;
    }   
    
    public void setOnCompletionListener(AudioPlay.APOnCompletionListener listener) {
        FsLog.info("FsKtvPlayer: Run in setOnCompletionListener()");
        mOnCompletionListener = listener;
    } 
    
    public void setOnErrorListener(AudioPlay.APOnErrorListener listener) {
        FsLog.info("FsKtvPlayer: Run in setOnErrorListener()");
        mOnErrorListener = listener;
    } 
    
    /**
     * Applied only to an AudioPlay that already exists.
     */
    public void setVoiceMode(int mode){
        FsLog.info("FsKtvPlayer: Run in setVoiceMode()");
        mVoiceMode = mode;
        if (mAudioPlay != null){
            mAudioPlay.SetVoiceMode(mVoiceMode);
        }
    }

    /**
     * Works only while mAudioPlay exists; otherwise it logs and returns.
     */
    public void reverbProcess(String musicFile) {
      FsLog.info("FsKtvPlayer: Run in reverbProcess()");
      if (mAudioPlay == null) {
        FsLog.info("FsKtvPlayer: mAudioPlay == null.");
        return;
      }
      mAudioPlay.ReverbProcess(musicFile);
    }
}
