/*
 * Plays a WAV song through FvAudiaoPlayRecorder while it records, blocks on a latch until the
 * player reports completion, and stops it so the recording is written. It then passes that
 * recording and a second WAV to AudioMix and prints the sizes of both outputs. The recording must
 * be stopped before it is read or mixed.
 */
package com.bravafen.mktv;

import android.content.Context;

import fs.media.AudioMix;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example for an app developer, run with Robolectric as the host (see the README): sings along to
 * a song until it ends, then mixes the recording with a second WAV.
 *
 * mvn -B test -Dtest=SingAlongExample -Dsong=song.wav -Dsecond=second.wav [-Dout=folder]
 */
@RunWith(RobolectricTestRunner.class)
public class SingAlongExample {
	@Test
	public void singAlongThenMix() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// If the -Dsong or -Dsecond property is missing, getProperty gives null and new File(null)
		// throws NullPointerException before anything plays.
		String song = new File(System.getProperty("song")).getAbsolutePath();
		String second = new File(System.getProperty("second")).getAbsolutePath();
		File out = new File(System.getProperty("out", "target/example")).getAbsoluteFile();
		File recording = new File(out, "recording.wav");
		File mixed = new File(out, "mixed.wav");

		FvAudiaoPlayRecorder singer = new FvAudiaoPlayRecorder(context, out.getPath());
		CountDownLatch ended = new CountDownLatch(1);
		singer.setOnCompletionListener(value -> ended.countDown());
		singer.setSrc(song);
		singer.setDst(recording.getPath());
		if (!singer.start()) {
			throw new IllegalArgumentException("can't play " + song + " (PCM 16-bit WAV only)");
		}
		System.out.println("singing along to " + song + ", " + singer.getDuration() + " ms");
		// Waits with no timeout, so a song that never completes hangs the run.
		ended.await();
		singer.stop();
		System.out.println("wrote " + recording + ", " + recording.length() + " bytes");

		AudioMix mix = new AudioMix();
		mix.setSrc(recording.getPath(), second);
		mix.setDst(mixed.getPath());
		// 0 means success; the tests get a negative result when an input file is missing.
		int rlt = mix.run();
		if (rlt != 0) {
			throw new IllegalStateException("mixing with " + second + " failed: " + rlt);
		}
		System.out.println("mixed with " + second + " (" + mix.GetAudioMixProgressPercent() + "%): wrote "
				+ mixed + ", " + mixed.length() + " bytes");
	}
}
