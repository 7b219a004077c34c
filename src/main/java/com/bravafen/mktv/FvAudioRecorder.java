/*
 * Records audio to a file through an AudioRecord. setDst stores the path and creates any missing
 * parent directory. start() creates, initialises and starts a new AudioRecord and sets
 * isRecordingFlag, and it refuses while that flag is set. stop() stops the recorder and clears the
 * flag.
 */
package com.bravafen.mktv;

import fs.media.AudioRecord;
import fs.media.FsLog;

import java.io.File;

public class FvAudioRecorder {
  public AudioRecord mMusicRecorder = null;

  public String RecordFileName;
  public boolean isRecordingFlag = false;

  public FvAudioRecorder(String logPath) {
    FsLog.info("FsKtvRecorder: Run in FsKtvRecorder()");
  }

  public void setDst(String recordPath) {
    FsLog.info("FsKtvRecorder: Run in setDst()");
    FsLog.info("FsKtvRecorder: setDst=" + recordPath);

    // A bare name has no parent of its own, so the parent is taken from the absolute path.
    File recordFile = new File(recordPath);
    String filePath = recordFile.getAbsoluteFile().getParent();

    File parentDir = new File(filePath);
    if (false == parentDir.exists()) {
      parentDir.mkdirs();
      FsLog.info("FsKtvRecorder: mkdirs filePath=" + filePath);
    }

    RecordFileName = recordPath;
    FsLog.info("FsKtvRecorder: Run out setDst()");
  }

  public boolean isRecording() {
    return this.isRecordingFlag;
  }

  public boolean start() {
    FsLog.info("FsKtvRecorder: Run in start()");
    // A running recording is kept; the caller must stop() first.
    if (isRecordingFlag) {
      FsLog.info("FsKtvRecorder: isRecordingFlag==true, Recorder can't start because it is in started state.");
      return false;
    }
    
    mMusicRecorder = new AudioRecord();
    mMusicRecorder.Init(RecordFileName);
    mMusicRecorder.Start();
    isRecordingFlag = true;
    FsLog.info("FsKtvRecorder: Run out start()");
    return true;
  }

  public void stop() {
    FsLog.info("FsKtvRecorder: Run in stop()");
    // Decides on mMusicRecorder rather than isRecordingFlag. The object stays assigned after Stop,
    // and the next start() replaces it.
    if (null != mMusicRecorder) {
      mMusicRecorder.Stop();
      isRecordingFlag = false;
      FsLog.info("FsKtvRecorder: stopRecord() ok.");
    } else {
      FsLog.info("FsKtvRecorder: Now is not recording, stop failed.");
    }
    FsLog.info("FsKtvRecorder: Run out stop()");
  }
}
