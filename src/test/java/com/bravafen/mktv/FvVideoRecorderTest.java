/*
 * Checks that FvVideoRecorder forwards its settings to the Android MediaRecorder held in its
 * private field recorder. The test reads that recorder's Robolectric shadow for its state,
 * sources, encoder, output path and width.
 */
package com.bravafen.mktv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
public class FvVideoRecorderTest {
	@Test
	public void recordsFromTheCameraThroughMediaRecorder() throws Exception {
		FvVideoRecorder rec = new FvVideoRecorder();
		Field f = FvVideoRecorder.class.getDeclaredField("recorder");
		f.setAccessible(true);
		ShadowMediaRecorder shadow = shadowOf((MediaRecorder) f.get(rec));

		// The calls follow the order MediaRecorder requires: sources, then output format, then
		// encoders, size, file and preview, then prepare and start.
		rec.setAudioSource(FvVideoRecorder.MIC);
		rec.setVideoSource(FvVideoRecorder.CAMERA);
		rec.setOutputFormat(FvVideoRecorder.MPEG_4);
		rec.setAudioEncoder(FvVideoRecorder.AAC);
		rec.setVideoEncoder(FvVideoRecorder.H264);
		rec.setVideoSize(640, 480);
		rec.setOutputFile("/sdcard/out.mp4");
		rec.setPreviewDisplay(rec.getSurface(RuntimeEnvironment.getApplication()).getHolder().getSurface());
		rec.prepare();
		rec.start();
		// The FvVideoRecorder constants must map to the matching MediaRecorder values, as the
		// CAMERA and AAC checks show.
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
		assertEquals(MediaRecorder.VideoSource.CAMERA, shadow.getVideoSource());
		assertEquals(MediaRecorder.AudioEncoder.AAC, shadow.getAudioEncoder());
		assertEquals("/sdcard/out.mp4", shadow.getOutputPath());
		assertEquals(640, shadow.getVideoWidth());
		rec.stop();
		rec.release();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
	}
}
