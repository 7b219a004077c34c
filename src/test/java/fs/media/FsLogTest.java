/*
 * Checks that FsLog's static calls go to Android's log before init, to the named file in the given
 * folder after init, and back to Android's log after clear. Android's log is read through
 * Robolectric's ShadowLog. The first checks need FsLog to be uninitialized when the test starts.
 */
package fs.media;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FsLogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static boolean logged(int level, String tag, String msg) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.type == level && item.tag.equals(tag) && item.msg.equals(msg)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void logsToAndroidBeforeInitToTheFileAfterAndToAndroidAgainAfterClear() throws Exception {
		FsLog.warn("before init");
		FsLog.error("AudioPlay", "tagged before init");
		// One-argument calls use the default tag FsKtv and two-argument calls use the given tag,
		// which the file output writes as [tag] before the message.
		assertTrue(logged(Log.WARN, "FsKtv", "before init"));
		assertTrue(logged(Log.ERROR, "AudioPlay", "tagged before init"));

		File dir = tmp.newFolder("logs");
		FsLog.init(dir.getPath(), "ktv.log");
		FsLog.info("in the file");
		FsLog.debug("AudioPlay", "tagged");
		FsLog.sv_error("sv form");
		// clear is called on an instance even though the other calls are static; it ends file
		// logging, so the last line reaches only Android's log.
		new FsLog().clear();
		FsLog.info("after clear");

		String text = new String(Files.readAllBytes(new File(dir, "ktv.log").toPath()), "UTF-8");
		assertTrue(text.contains("in the file"));
		assertTrue(text.contains("[AudioPlay] tagged"));
		assertTrue(text.contains("sv form"));
		assertFalse(text.contains("before init"));
		assertFalse(text.contains("after clear"));
		assertTrue(logged(Log.INFO, "FsKtv", "after clear"));
	}
}
