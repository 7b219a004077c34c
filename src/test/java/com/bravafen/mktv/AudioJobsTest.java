/*
 * Runs the audio classes end to end on Robolectric, using WAVs that Wav.sine writes into a
 * temporary folder: a player with pause, seek, volume and reverb, a recorder, a play-recorder that
 * listens for headset broadcasts, and AudioMix. Completion listeners count down latches that the
 * tests wait on for up to 5 seconds. Results are checked by reading samples back from the written
 * files.
 */
package com.bravafen.mktv;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import fs.media.AudioMix;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void playerPlaysToTheEndWithPauseSeekAndVolume() throws Exception {
		File song = Wav.sine(tmp.newFile("song.wav"), 500, 44100, 2);
		FvAudioPlayer player = new FvAudioPlayer(null);
		CountDownLatch done = new CountDownLatch(1);
		player.setOnCompletionListener(value -> done.countDown());
		player.setSrc(song.getPath());
		assertTrue(player.start());
		assertEquals(500, player.getDuration());
		// The expected default volume, before any setVolume call, is 0.8.
		assertEquals(0.8f, player.getVolume(), 0.001f);
		assertTrue(player.setVolume(0.5f));
		assertEquals(0.5f, player.getVolume(), 0.001f);

		assertTrue(player.pause());
		// Seeks while paused: after 100 ms the position must read 300 and the latch must still be
		// at 1, so no completion may fire before resume.
		player.startSeek(300);
		Thread.sleep(100);
		assertEquals(300, player.getCurrentTime());
		assertEquals(1, done.getCount());
		assertTrue(player.resume());
		assertTrue(done.await(5, SECONDS));
		assertEquals(500, player.getCurrentTime());
		short[] dry = Wav.samples(song);
		player.reverbProcess(song.getPath());
		short[] wet = Wav.samples(song);
		// reverbProcess overwrites the file in place. 44100 / 5 * 2 = 17640 interleaved samples is
		// 8820 frames, or 200 ms of stereo, so sample 7 stays unchanged and sample 17647 gains
		// half of sample 7, within 1 for rounding.
		int echo = 44100 / 5 * 2;
		assertEquals(dry[7], wet[7]);
		assertEquals((short) (dry[echo + 7] + dry[7] / 2.0), wet[echo + 7], 1);
		player.stop();
		assertEquals(0, player.getDuration());
	}

	@Test
	public void recorderWritesAWavAsLongAsItRecorded() throws Exception {
		File dst = new File(tmp.getRoot(), "new/dir/rec.wav");
		FvAudioRecorder recorder = new FvAudioRecorder(null);
		recorder.setDst(dst.getPath());
		// Calling setDst alone must create the missing parent folders new/dir.
		assertTrue(dst.getParentFile().isDirectory());
		long t0 = System.nanoTime();
		assertTrue(recorder.start());
		assertFalse(recorder.start());
		Thread.sleep(300);
		recorder.stop();
		long elapsed = (System.nanoTime() - t0) / 1000000;
		int ms = Wav.millis(dst, 44100, 1);
		// The recording may be no shorter than the 300 ms slept and no longer than the time from
		// before start to after stop; for mono at 44100 Hz, 44100 samples read back as 1000 ms.
		assertTrue(ms + " of " + elapsed, ms >= 300 && ms <= elapsed);
	}

	@Test
	public void playRecorderTakesTheHeadsetWhileRecordingAndWritesOnStop() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File song = Wav.sine(tmp.newFile("song.wav"), 400, 22050, 1);
		File dst = new File(tmp.getRoot(), "out/rec.wav");
		FvAudiaoPlayRecorder singer = new FvAudiaoPlayRecorder(app, null);
		CountDownLatch done = new CountDownLatch(1);
		singer.setOnCompletionListener(value -> done.countDown());
		singer.setSrc(song.getPath());
		singer.setDst(dst.getPath());
		assertTrue(singer.start());
		assertEquals(400, singer.getDuration());

		// Reads the private flag by reflection; each broadcast reaches the registered receiver
		// only after the main looper is idled.
		Field headset = FvAudiaoPlayRecorder.class.getDeclaredField("whileRecordingHeadsetIsConnectedFlag");
		headset.setAccessible(true);
		assertFalse(headset.getBoolean(singer));
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(headset.getBoolean(singer));
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(headset.getBoolean(singer));

		assertTrue(done.await(5, SECONDS));
		singer.stop();
		assertNull(singer.mPlayRecorder);
		// The file is complete only after stop, and on this host the recording holds the song's
		// own samples, as the check on sample 100 shows.
		assertEquals(400, Wav.millis(dst, 22050, 1));
		short[] recorded = Wav.samples(dst);
		assertEquals(Wav.samples(song)[100], recorded[100]);
		singer.reverbProcess();
		// The echo delay is 22050 / 5 = 4410 samples, 200 ms of mono, added at half gain.
		assertEquals((short) (recorded[22050 / 5 + 100] + recorded[100] / 2.0), Wav.samples(dst)[22050 / 5 + 100], 1);
		// stop must also unregister the headset receiver.
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
	}

	@Test
	public void mixAddsTwoWavsAsLongAsTheLonger() throws Exception {
		File a = Wav.sine(tmp.newFile("a.wav"), 300, 8000, 1);
		File b = Wav.sine(tmp.newFile("b.wav"), 500, 8000, 1);
		File dst = new File(tmp.getRoot(), "mix.wav");
		AudioMix mix = new AudioMix();
		mix.setSrc(a.getPath(), b.getPath());
		mix.setDst(dst.getPath());
		assertEquals(0, mix.run());
		assertEquals(100, mix.GetAudioMixProgressPercent());
		assertEquals(500, Wav.millis(dst, 8000, 1));
		short[] in = Wav.samples(b), out = Wav.samples(dst);
		// Both inputs come from the same generator, so at index 5 the mix is twice b, and
		// amplitude 8000 doubled stays below 32767, so nothing clips. Index 3000 is 375 ms, past
		// the 2400 samples of a, so only b remains there.
		assertEquals(2 * in[5], out[5]);
		assertEquals(in[3000], out[3000]);
	}

	@Test
	public void sessionsThatCannotStartRefuseControlsAndMixingAMissingFileFails() throws Exception {
		String missing = new File(tmp.getRoot(), "missing.wav").getPath();
		FvAudioPlayer player = new FvAudioPlayer(null);
		player.setSrc(missing);
		assertFalse(player.start());
		assertFalse(player.setVolume(0.5f));
		assertFalse(player.pause());
		assertEquals(0, player.getCurrentTime());

		FvAudiaoPlayRecorder singer = new FvAudiaoPlayRecorder(RuntimeEnvironment.getApplication(), null);
		singer.setSrc(missing);
		singer.setDst(new File(tmp.getRoot(), "rec.wav").getPath());
		assertFalse(singer.start());
		assertNull(singer.mPlayRecorder);
		assertFalse(singer.setVolume(0.5f));
		assertEquals(0, singer.getDuration());

		AudioMix mix = new AudioMix();
		mix.setSrc(missing, Wav.sine(tmp.newFile("b.wav"), 100, 8000, 1).getPath());
		mix.setDst(new File(tmp.getRoot(), "mix.wav").getPath());
		assertTrue(mix.run() < 0);
	}
}
