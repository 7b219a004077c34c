/*
 * Runs FvVideoPlayer, FvVideoPlayRecorder and the VideoPlay and VideoPlayRecord classes beneath
 * them, using short sine WAVs from Wav.sine as the video files. Listeners append strings to the
 * shared events list, and await waits for a given string. The tests cover prepare, start, seek and
 * completion; recording the voice and mixing it later; looping, track and resolution calls; wake
 * locks; per-player event dropping on release; the native log; and failures on a missing file.
 */
package com.bravafen.mktv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import fs.media.VideoPlay;
import fs.media.VideoPlayRecord;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new instance for each test, so the list starts empty every time. Some checks
	 * read events.get(0), so arrival order matters.
	 */
	private final List<String> events = new ArrayList<>();

	/** Runs the main looper, where the native events arrive, until the event is seen. */
	private void await(String event) throws InterruptedException {
		// Runs at most 500 rounds of idling plus a 10 ms sleep, about 5 seconds, before the
		// assertion fails and lists what did arrive.
		for (int i = 0; i < 500 && !events.contains(event); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(event + " not in " + events, events.contains(event));
	}

	private FvVideoPlayer player() {
		FvVideoPlayer player = new FvVideoPlayer(context);
		player.setOnPreparedListener(mp -> events.add("prepared"));
		player.setOnVideoSizeChangedListener((mp, w, h) -> events.add("size " + w + "x" + h));
		player.setOnInfoListener((mp, what, extra) -> events.add("info " + what));
		player.setOnSeekCompleteListener(mp -> events.add("seek"));
		player.setOnCompletionListener(mp -> events.add("completion"));
		// ArrayList.add returns true, so this records the error and still returns false; the
		// missing-file test expects a completion event to follow it.
		player.setOnErrorListener((mp, what, extra) -> events.add("error " + what) && false);
		return player;
	}

	@Test
	public void playerPreparesStartsSeeksAndCompletes() throws Exception {
		File video = Wav.sine(tmp.newFile("video.wav"), 300, 8000, 1);
		FvVideoPlayer player = player();
		player.setDataSource(context, Uri.fromFile(video));
		player.prepareAsync();
		await("prepared");
		// The size event must arrive before prepared, and the test expects 720x576 for this sine
		// file.
		assertEquals("size 720x576", events.get(0));
		assertEquals(300, player.getDuration());

		player.start();
		assertTrue(player.isPlaying());
		await("info " + VideoPlay.MEDIA_INFO_VIDEO_RENDERING_START);
		player.seekTo(100);
		await("seek");
		await("completion");
		assertFalse(player.isPlaying());
		assertEquals(300, player.getCurrentPosition());
		player.release();
	}

	@Test
	public void playRecorderRecordsTheVoiceAndMixesItLater() throws Exception {
		File video = Wav.sine(tmp.newFile("video.wav"), 300, 8000, 1);
		File voice = new File(tmp.getRoot(), "voice.wav");
		File dst = new File(tmp.getRoot(), "dst.wav");
		FvVideoPlayRecorder recorder = new FvVideoPlayRecorder(context);
		recorder.setOnPreparedListener(mp -> events.add("prepared"));
		recorder.setOnVideoSizeChangedListener((mp, w, h) -> events.add("size " + w + "x" + h));
		recorder.setOnInfoListener((mp, what, extra) -> events.add("info " + what));
		recorder.setOnSeekCompleteListener(mp -> events.add("seek"));
		recorder.setOnCompletionListener(mp -> events.add("completion"));
		recorder.setSrc(video.getPath());
		// The file given to setTmpAac is read back later as a WAV at 8000 Hz mono, as long as the
		// 300 ms video.
		recorder.setTmpAac(voice.getPath());
		recorder.setDst(dst.getPath());
		recorder.prepareAsync();
		await("prepared");
		assertTrue(events.contains("size 720x576"));

		recorder.setMusicVolume(0.5f);
		assertEquals(0.5f, recorder.getMusicVolume(), 0.001f);
		recorder.start();
		await("info " + VideoPlay.MEDIA_INFO_VIDEO_RENDERING_START);
		recorder.seekTo(50);
		await("seek");
		await("completion");
		recorder.stop();
		assertEquals(300, Wav.millis(voice, 8000, 1));

		assertEquals(0, recorder.laterProcess());
		assertEquals(100, recorder.getMixProgressPercent());
		short[] in = Wav.samples(video), out = Wav.samples(dst);
		assertEquals(in.length, out.length);
		// With music volume 0.5, the mixed sample must equal half the music sample within 1, so
		// the recorded voice adds nothing at this index.
		assertEquals(in[10] / 2, out[10], 1);
		recorder.release();
	}

	@Test
	public void playRecorderWritesNoVoiceWhenNotRecordingAndTheVoiceAloneWhenNotMixing() throws Exception {
		File video = Wav.sine(tmp.newFile("video.wav"), 2000, 8000, 1);
		File voice = new File(tmp.getRoot(), "voice.wav");
		File dst = new File(tmp.getRoot(), "dst.wav");
		FvVideoPlayRecorder recorder = new FvVideoPlayRecorder(context);
		recorder.setSrc(video.getPath());
		recorder.setTmpAac(voice.getPath());
		recorder.setDst(dst.getPath());
		// With recording off, no voice file is written and laterProcess fails with a negative
		// result.
		recorder.setRecordEnable(false);
		recorder.prepareAsync();
		recorder.start();
		recorder.stop();
		assertFalse(voice.exists());
		assertTrue(recorder.laterProcess() < 0);

		recorder.setRecordEnable(true);
		// The same recorder is prepared again and started without waiting for the prepared event.
		recorder.prepareAsync();
		recorder.start();
		Thread.sleep(100);
		recorder.stop();
		// With mixing off, the output is the voice alone: as long as the roughly 100 ms recorded,
		// shorter than the 2000 ms video, and zero at its middle sample on this host.
		recorder.setAudioMixing(false);
		assertEquals(0, recorder.laterProcess());
		short[] out = Wav.samples(dst);
		assertEquals(Wav.samples(voice).length, out.length);
		assertTrue(out.length < Wav.samples(video).length);
		assertEquals(0, out[out.length / 2]);
	}

	@Test
	public void loopingPlayerStartsOverAndReportsResolutionAndTracks() throws Exception {
		FvVideoPlayer player = player();
		player.setSrc(Wav.sine(tmp.newFile("video.wav"), 100, 8000, 1).getPath());
		player.setDisplay(player.getSurface(context).getHolder());
		player.prepare();
		assertEquals(1, player.getAudioNum());
		player.setAudioByIndex(0);
		assertEquals(0, player.getSettedAudioIndex());
		// Changing the resolution must raise a size event with the new size and update
		// getVideoHeight.
		player.setVideoResolution(640, 360);
		await("size 640x360");
		assertEquals(360, player.getVideoHeight());

		player.setLooping(true);
		player.start();
		// The clip is 100 ms, so without looping it would have completed well within these 300 ms.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(events.contains("completion"));
		assertTrue(player.isPlaying());
		player.setLooping(false);
		// Turning looping off during playback lets the current pass end with a completion.
		await("completion");
	}

	@Test
	public void wakeLockIsHeldOnlyWhilePlaying() throws Exception {
		VideoPlay play = new VideoPlay(context);
		play.setDataSource(Wav.sine(tmp.newFile("video.wav"), 1000, 8000, 1).getPath());
		play.Prepare();
		play.setWakeMode(context, 0);
		// The test takes the newest wake lock after each setWakeMode call. The lock must be held
		// while started and let go on Pause, on SetScreenOnWhilePlaying(false) and on Release.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		play.Start();
		assertTrue(lock.isHeld());
		play.Pause();
		assertFalse(lock.isHeld());
		play.Start();
		play.SetScreenOnWhilePlaying(false);
		assertFalse(lock.isHeld());
		play.setWakeMode(context, 0);
		lock = ShadowPowerManager.getLatestWakeLock();
		play.Start();
		play.Release();
		assertFalse(lock.isHeld());

		VideoPlayRecord playRecord = new VideoPlayRecord(context);
		playRecord.setWakeMode(context, 0);
		lock = ShadowPowerManager.getLatestWakeLock();
		playRecord.Release();
		assertFalse(lock.isHeld());
	}

	@Test
	public void releasingOnePlayerDropsOnlyItsOwnPendingEvents() throws Exception {
		String video = Wav.sine(tmp.newFile("video.wav"), 100, 8000, 1).getPath();
		VideoPlay first = new VideoPlay(context), second = new VideoPlay(context);
		first.setOnPreparedListener(mp -> events.add("first prepared"));
		second.setOnPreparedListener(mp -> events.add("second prepared"));
		first.setDataSource(video);
		second.setDataSource(video);
		first.PrepareAsync();
		second.PrepareAsync();
		// Releasing the first player right after its PrepareAsync must drop its pending prepared
		// event, while the second player's event still arrives.
		first.Release();
		await("second prepared");
		assertFalse(events.contains("first prepared"));
		second.Release();
	}

	@Test
	public void videoPlayExtrasAddAndWriteTheNativeLog() throws Exception {
		File log = new File(tmp.getRoot(), "native.log");
		VideoPlay play = new VideoPlay(context);
		// my_add must return 0 and log the sum at INFO under the tag VideoPlay.
		assertEquals(0, play.my_add(2, 3));
		boolean summed = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VideoPlay")) {
			summed |= item.type == Log.INFO && item.msg.equals("c=a+b=5");
		}
		assertTrue(summed);

		play.SetLogFile(log.getPath());
		play.SetLogFlag(true);
		play.HelloWorld();
		play.SetLogFlag(false);
		play.HelloWorld();
		String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		// Counts matches: split with limit -1 keeps trailing empty pieces, so n matches always
		// give n + 1 pieces; a text ending in helloworld gives 2. Only the call made with the flag
		// on may reach the file.
		assertEquals(1, text.split("helloworld", -1).length - 1);
	}

	@Test
	public void missingFileGivesErrorThenCompletionAndWrongStatesThrow() throws Exception {
		String missing = new File(tmp.getRoot(), "missing.wav").getPath();
		FvVideoPlayer async = player();
		async.setSrc(missing);
		async.prepareAsync();
		await("completion");
		// On async prepare, a missing file gives error MEDIA_ERROR_IO first and then completion;
		// sync prepare throws IOException instead, and start before a successful prepare throws
		// IllegalStateException.
		assertEquals("error " + VideoPlay.MEDIA_ERROR_IO, events.get(0));

		FvVideoPlayer sync = player();
		sync.setSrc(missing);
		try {
			sync.prepare();
			fail("prepare on a missing file");
		} catch (IOException expected) {
		}
		try {
			sync.start();
			fail("start before prepare");
		} catch (IllegalStateException expected) {
		}
	}
}
