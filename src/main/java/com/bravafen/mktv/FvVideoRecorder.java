/*
 * Wraps an Android MediaRecorder that the constructor creates, and forwards each call to it
 * unchanged. The platform's order therefore applies: sources, then output format, then encoders,
 * size and output file, then prepare, start and stop, and release last. The public ints re-export
 * the platform constants for those setters.
 */
package com.bravafen.mktv;

import android.content.Context;
import android.media.MediaRecorder;
import android.view.Surface;
import android.view.SurfaceView;

import java.io.IOException;

public class FvVideoRecorder {
    private MediaRecorder recorder = null;
    /**
     * The MediaRecorder constants of the same names, for the encoder, source and output format
     * setters below.
     */
    public static int AAC = MediaRecorder.AudioEncoder.AAC;
    public static int MIC = MediaRecorder.AudioSource.MIC;
    public static int H264 = MediaRecorder.VideoEncoder.H264;
    public static int MPEG_4 = MediaRecorder.OutputFormat.MPEG_4;
    public static int CAMERA = MediaRecorder.VideoSource.CAMERA;

    public FvVideoRecorder() {
        recorder = new MediaRecorder();
    }

    public void setOutputFile(String outPath) {
        recorder.setOutputFile(outPath);
    }

    /**
     * Independent of the recorder, and a new view is made on each call. Its Surface must reach
     * setPreviewDisplay before prepare.
     */
    public SurfaceView getSurface(Context context) {
        return new SurfaceView(context);
    }

    public void setAudioEncoder(int audio_encoder) {
        recorder.setAudioEncoder(audio_encoder);
    }

    public void setAudioSource(int audio_source) {
        recorder.setAudioSource(audio_source);
    }

    public void setVideoEncoder(int video_encoder) {
        recorder.setVideoEncoder(video_encoder);
    }

    public void setVideoSource(int video_source) {
        recorder.setVideoSource(video_source);
    }

    public void setOutputFormat(int output_format) {
        recorder.setOutputFormat(output_format);
    }

    public void setVideoSize(int width, int height) {
        recorder.setVideoSize(width, height);
    }

    public void prepare() throws IllegalStateException, IOException {
        recorder.prepare();
    }

    public void start() {
        recorder.start();
    }

    public void stop() {
        recorder.stop();
    }

    public void reset() {
        recorder.reset();
    }

    /**
     * After release the recorder cannot be used again, because the field is never recreated; a new
     * FvVideoRecorder is needed.
     */
    public void release() {
        recorder.release();
    }

    public void setPreviewDisplay(Surface sv) {
        recorder.setPreviewDisplay(sv);
    }
}
