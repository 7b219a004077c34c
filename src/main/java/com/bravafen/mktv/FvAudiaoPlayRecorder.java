/*
 * Plays a music file through an AudioPlayRecord while recording to a destination file, and tracks
 * wired headset plugging during the session. Callers set the files with setSrc and setDst. start()
 * then reads the current headset state, registers a plug-event receiver, prepares and starts a new
 * AudioPlayRecord, and sets isRecordingFlag; stop() stops and releases it and unregisters the
 * receiver. Volume, duration and position calls pass through only while isRecordingFlag is set and
 * return false or 0 otherwise. Headset state and voice mode live in fields, so each new
 * AudioPlayRecord gets them and a live one is updated when they change.
 */
package com.bravafen.mktv;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import fs.media.AudioPlayRecord;
import fs.media.FsLog;

import java.io.File;

public class FvAudiaoPlayRecorder extends Activity{
    CallBackInterface mMyCallback = null;
    /**
     * Created fresh by each start(), and set back to null by stop() or when Prepare or Start
     * fails.
     */
    public AudioPlayRecord mPlayRecorder = null; 
    
    /**
     * Passed to Prepare as the destination; set through setDst.
     */
    public String RecordFileName;     //record
    /**
     * Passed to Prepare as the source; set through setSrc.
     */
    public String MusicFileName;        // play
    
    /**
     * Set only after Start succeeds and cleared by stop(). It makes a second start() return false
     * and gates every query method.
     */
    public boolean isRecordingFlag = false;
    public float curVolume;
 
    //listener for audioplay and recorder
    public AudioPlayRecord.APROnPreparedListener mOnPreparedListener  = null;
    public AudioPlayRecord.APROnCompletionListener mOnCompletionListener = null;
    public AudioPlayRecord.APROnErrorListener mOnErrorListener;   
    
    /**
     * Last headset state seen, from checkHeadsetState or the receiver. It outlives a session and
     * is applied to each new AudioPlayRecord right after Prepare.
     */
    private boolean whileRecordingHeadsetIsConnectedFlag = false;
    private HeadsetPlugReceiver headsetPlugReceiver = null;
    /**
     * Used for the AudioManager lookup and for registering and unregistering the plug receiver.
     */
    private Context mContext = null;
    //flag for registed the receiver OR not
    private boolean headsetReceiverIsRegisterFlag = false;
    
    //voice mode
    private int mVoiceMode = 0;
    
    /**
     * Only keeps the context; nothing else is set up until start().
     */
    public FvAudiaoPlayRecorder(Context context, String logPath) {
        FsLog.info("FsKtvPlayRecorder: Run in FsKtvPlayRecorder()");
        mContext = context;
    }
    
    //set player
    public void setSrc(String musicPath){
        MusicFileName = musicPath;      //play
    }
    
    //set recorder
    public void setDst(String recordFilePath){
        FsLog.info("FsKtvPlayRecorder: Run in setDst()");
        // A bare name has no parent of its own, so the parent is taken from the absolute path.
        File recordFile = new File(recordFilePath);
        String fileParent = recordFile.getAbsoluteFile().getParent();
        File parentDir = new File(fileParent);
        if (false == parentDir.exists()){
            parentDir.mkdirs();
            FsLog.info("FsKtvPlayRecorder:" + fileParent + " not exit, so mkdirs filePath=" + fileParent);
        }       
        RecordFileName = recordFilePath;
        FsLog.info("FsKtvPlayRecorder: RecordFileName=" + RecordFileName); 
        FsLog.info("FsKtvPlayRecorder: Run out setDst()");
       
    }
    
    public boolean isRecording(){
        return this.isRecordingFlag;
    }
    
    /**
     * The state is stored even with no AudioPlayRecord, so the next start() applies it. true is
     * sent as 1 and false as 0.
     */
    public void noticeHeadSetEvent(boolean connected){
        whileRecordingHeadsetIsConnectedFlag = connected;
        if (mPlayRecorder != null){
            if (whileRecordingHeadsetIsConnectedFlag){
                mPlayRecorder.SetHeadSetState(1);
            }
            else{
                mPlayRecorder.SetHeadSetState(0);
            }
        }
    }

    /**
     * Returns true only when a session is running and mPlayRecorder exists; otherwise nothing is
     * changed.
     */
    public boolean setVolume(float volume){
        FsLog.info("FsKtvPlayRecorder: Run in setVolume()");
        if (false != isRecordingFlag){
            if (mPlayRecorder != null){
                mPlayRecorder.SetVolume(volume);
                FsLog.info("FsKtvPlayRecorder: in setVolume(float volume) will set volume=" + volume);
            }else{
                FsLog.info("FsKtvPlayRecorder: mPlayRecorder() is not playing");
                return false;
            }
        }
        else{
            FsLog.info("FsKtvPlayRecorder: mPlayRecorder() is not playing");
            return false;
        }
        return true;
    }
    
    /**
     * Returns 0 when idle, which looks the same as a real volume of 0.
     */
    public float getVolume(){
        FsLog.info("FsKtvPlayRecorder: Run in getVolume()");
        if (false != isRecordingFlag){
            if (mPlayRecorder != null){
                float currVolume = (float)(mPlayRecorder.GetVolume());
                FsLog.info("FsKtvPlayRecorder: getVolume() get volume=" + currVolume);
                return currVolume;
            }
            else{
                FsLog.info("FsKtvPlayRecorder: mPlayRecorder() is not playing");
                return 0;
            }
        }
        else{
            FsLog.info("FsKtvPlayRecorder: mPlayRecorder() is not playing");
            return 0;
        }
    }

    /**
     * Returns 0 outside a running session.
     */
    public int getDuration(){
        FsLog.info("FsKtvPlayRecorder: Run in getDuration()");
        if (isRecordingFlag)
        {
            if (mPlayRecorder != null)
            {
                return mPlayRecorder.GetDuration();
            }
            else
            {
                FsLog.info("FsKtvPlayRecorder: mPlayRecorder() is not playing");
                return 0;
            }
        }
        else
        {
            FsLog.info("FsKtvPlayRecorder: mPlayRecorder() is not playing");
            return 0;
        }
    }

    //get current music time position
    public int getCurrentTime(){
        if (isRecordingFlag){
            if (mPlayRecorder != null){
                return mPlayRecorder.GetCurrentTime();
            }else{
                FsLog.info("FsKtvPlayRecorder: mPlayRecorder() is not playing");
                return 0;
            }
        }else{
            FsLog.info("FsKtvPlayRecorder: mPlayRecorder() is not playing");
            return 0;
        }
    }
    
    /**
     * Reads the headset state and registers the plug receiver before Prepare. If Prepare or Start
     * then fails, the new AudioPlayRecord is released and it returns false with the receiver still
     * registered and the flag still set, so the next start() skips registering again.
     */
    public boolean start(){
        FsLog.info("FsKtvPlayRecorder: Run in start()");
        // A running session is left untouched; the caller must stop() first.
        if (isRecordingFlag){
            FsLog.info("FsKtvPlayRecorder: isRecordingFlag==true, PlayRecorder can't start because it is in recording state.");
            return false;
        }
        else{       
            // The headset is read before Prepare so its state can be handed to the new
            // AudioPlayRecord right after Prepare succeeds.
            checkHeadsetState();
            
            if (false == headsetReceiverIsRegisterFlag) {
                registerHeadsetPlugReceiver();
            }
        }
        
        mPlayRecorder = new AudioPlayRecord();
        // A negative result means failure; isRecordingFlag stays false.
        int rlt = mPlayRecorder.Prepare(MusicFileName, RecordFileName);
        if (rlt < 0)
        {
            FsLog.info("FsKtvPlayRecorder: mPlayRecorder.Init() failed.");
            mPlayRecorder.Release();
            mPlayRecorder = null;
            return false;
        }
        
        // The voice mode stored by setVoiceMode is applied once Prepare succeeds and before Start.
        mPlayRecorder.SetVoiceMode(mVoiceMode);
        
        if (whileRecordingHeadsetIsConnectedFlag)
        {
            mPlayRecorder.SetHeadSetState(1);
        }
        else
        {
            mPlayRecorder.SetHeadSetState(0);
        }
  
        mPlayRecorder.setOnCompletionListener(new AudioPlayRecord.APROnCompletionListener(){
            @Override
            public void onCompletion(int value) {
                FsLog.info("FsKtvPlayRecorder: Run in onCompletion()");
                FsLog.info("FsKtvPlayRecorder: callback value from APR(), value=" + value);
                // mOnCompletionListener is read when the event fires, so a listener set after
                // start() still receives it.
                mOnCompletionListener.onCompletion(value);
                FsLog.info("FsKtvPlayRecorder: Run out onCompletion()");
            }
             
        });
        
        // Duration is only logged here and again after Start.
        rlt = mPlayRecorder.GetDuration();
        FsLog.info("GetDuration()=" + rlt);
        
        rlt = mPlayRecorder.Start();  
        if (rlt < 0)
        {
            FsLog.error("FsKtvPlayRecorder: mPlayRecorder.Start() failed!");
            mPlayRecorder.Release();
            mPlayRecorder = null;
            return false;
        }
        
        // Set only after Start succeeds, so the query methods never reach a half-started recorder
        // through this flag.
        isRecordingFlag = true;
        FsLog.info("FsKtvPlayRecorder: mPlayRecorder.Start() Ok!");
        rlt = mPlayRecorder.GetDuration();
        FsLog.info("GetDuration()=" + rlt);
        
        FsLog.info("FsKtvPlayRecorder: Run out start()");
        return true;
    }
   
    /**
     * Does nothing when no session runs. Stop comes before Release, and the receiver is
     * unregistered only if it is registered, keeping registration paired with start().
     */
    public void stop(){
        FsLog.info("FsKtvPlayRecorder: Run in stop()");
        if (!isRecordingFlag)
        {
            FsLog.error("FsKtvPlayRecorder: isRecordingFlag==false, Recorder and Player is not recording state, stop() is failed.");
            return;
        }
        else
        {
            mPlayRecorder.Stop();
            mPlayRecorder.Release();
            mPlayRecorder = null;
            isRecordingFlag = false;
            if (true == headsetReceiverIsRegisterFlag) {
                unregisterHeadsetPlugReceiver();
            }
            FsLog.info("FsKtvPlayRecorder: after call stop(), isRecordingFlag =" + isRecordingFlag);
            FsLog.info("FsKtvPlayRecorder: Run out stop()");
        }
    }
    
    /**
     * Runs ReverbProcess on a separate AudioPlayRecord, independent of mPlayRecorder and of
     * isRecordingFlag.
     */
    public void reverbProcess(){
        FsLog.info("FsKtvPlayRecorder: Run in reverbProcess()");
        AudioPlayRecord reverbProcessor = new AudioPlayRecord();
        reverbProcessor.ReverbProcess();   
    }
    
    public void setOnPreparedListener(AudioPlayRecord.APROnPreparedListener listener) {
        FsLog.info("FsKtvPlayRecorder: Run in setOnPreparedListener()");
        mOnPreparedListener = listener;
    }   
    
    /**
     * This is the listener that the wrapper installed in start() forwards completion events to.
     */
    public void setOnCompletionListener(AudioPlayRecord.APROnCompletionListener listener) {
        FsLog.info("FsKtvPlayRecorder: Run in setOnCompletionListener()");
        mOnCompletionListener = listener;
    } 
    
    public void setOnErrorListener(AudioPlayRecord.APROnErrorListener listener) {
        FsLog.info("FsKtvPlayRecorder: Run in setOnErrorListener()");
        mOnErrorListener = listener;
    } 
    
    /**
     * Stored for the next start() and pushed to a live AudioPlayRecord when one exists.
     */
    public void setVoiceMode(int mode){
        FsLog.info("FsKtvPlayRecorder: Run in setVoiceMode()");
        mVoiceMode = mode;
        if (mPlayRecorder != null){
            mPlayRecorder.SetVoiceMode(mVoiceMode);
        }
    }

    /**
     * Routes the result through noticeHeadSetEvent so that the field and any live AudioPlayRecord
     * stay in step.
     */
    private void checkHeadsetState() {
        AudioManager mAudioManager = (AudioManager) mContext
                .getSystemService(Context.AUDIO_SERVICE);
        
        if (mAudioManager.isWiredHeadsetOn()) {
            // notice head set is on
            this.noticeHeadSetEvent(true);
            FsLog.info("FsKtvPlayRecorder",
                    "-----Before record the headset is connected in phone-----");
        } else {
            // notic head set is none
            this.noticeHeadSetEvent(false);
            FsLog.info("FsKtvPlayRecorder",
                    "------Before record the headset is not connected in phone-----");
        }
    }

    /**
     * Creates a new receiver each time and sets the flag that start() and stop() check to keep
     * register and unregister paired.
     */
    public void registerHeadsetPlugReceiver() {
        FsLog.info("FsKtvPlayRecorder: Run in registerHeadsetPlugReceiver()");
        headsetPlugReceiver = new HeadsetPlugReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        mContext.registerReceiver(headsetPlugReceiver, intentFilter);
        headsetReceiverIsRegisterFlag = true;
    }

    public void unregisterHeadsetPlugReceiver() {
        FsLog.info("FsKtvPlayRecorder: Run in unregisterHeadsetPlugReceiver()");
        mContext.unregisterReceiver(headsetPlugReceiver);
        headsetReceiverIsRegisterFlag = false;
    }

    /**
     * Non-static so that it can call noticeHeadSetEvent on the enclosing instance.
     */
    class HeadsetPlugReceiver extends BroadcastReceiver {
        private static final String TAG = "HeadsetPlugReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            // state 1 is a connect event, any other state a disconnect
            if (intent.hasExtra("state")) {
                // Broadcasts without a state extra leave the headset state unchanged.
                noticeHeadSetEvent(intent.getIntExtra("state", 0) == 1);
            }
        }
    }
    
    public interface CallBackInterface{
        void getReturnValue(int value);
    }
   
}
