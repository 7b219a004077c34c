/*
 * Sends log messages either to Android Logcat or, once init has run, to a log4j file logger. Every
 * logging method checks mInitFlag: while it is false the method writes to Logcat with the given or
 * default tag, and when it is true it writes to the shared logger and puts a tag, if given, in
 * brackets before the message. The sv_ methods behave exactly like the untagged ones.
 */
package fs.media;

import android.util.Log;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class FsLog {

	protected static boolean mInitFlag = false;
	protected static Logger mLog = null;

	/**
	 * Configures log4j once; later calls return 0 without reconfiguring until clear resets the
	 * flag. The file is logPath joined to logFile with the platform separator, so "logs" and
	 * "app.log" give "logs/app.log", and file size is capped at 5 MiB (5,242,880 bytes).
	 */
	public static int init(String logPath, String logFile) {

		if (mInitFlag) {
			return 0;
		}

		LogConfigurator logConfigurator = new LogConfigurator();
		logConfigurator.setFileName(logPath + File.separator + logFile);
		logConfigurator.setRootLevel(Level.DEBUG);
		logConfigurator.setLevel("org.apache", Level.ERROR);
		logConfigurator.setFilePattern("%d %-5p [%c{2}]-[%L] %m%n");
		logConfigurator.setMaxFileSize(1024 * 1024 * 5);
		logConfigurator.setImmediateFlush(true);
		logConfigurator.configure();

		mLog = Logger.getLogger("FsKtv");

		mInitFlag = true;
		return 0;
	}

	/**
	 * An instance method that resets the static flag, so later messages go back to Logcat and the
	 * next init reconfigures log4j.
	 */
	public void clear() {
		mInitFlag = false;
	}

	public static void debug(String msg) {
		if (!mInitFlag) {
			Log.d("FsKtv", msg);
			return;
		}
		mLog.debug(msg);
	}

	public static void info(String msg) {
		if (!mInitFlag) {
			Log.i("FsKtv", msg);
			return;
		}
		mLog.info(msg);
	}

	public static void warn(String msg) {
		if (!mInitFlag) {
			Log.w("FsKtv", msg);
			return;
		}
		mLog.warn(msg);
	}

	public static void error(String msg) {
		if (!mInitFlag) {
			Log.e("FsKtv", msg);
			return;
		}

		mLog.error(msg);
	}

	public static void debug(String tag, String msg) {
		if (!mInitFlag) {
			Log.d(tag, msg);
			return;
		}
		mLog.debug("[" + tag + "] " + msg);
	}

	public static void info(String tag, String msg) {
		if (!mInitFlag) {
			Log.i(tag, msg);
			return;
		}
		mLog.info("[" + tag + "] " + msg);
	}

	public static void warn(String tag, String msg) {
		if (!mInitFlag) {
			Log.w(tag, msg);
			return;
		}
		mLog.warn("[" + tag + "] " + msg);
	}

	public static void error(String tag, String msg) {
		if (!mInitFlag) {
			Log.e(tag, msg);
			return;
		}
		mLog.error("[" + tag + "] " + msg);
	}

	public static void sv_debug(String msg) {
		if (!mInitFlag) {
			Log.d("FsKtv", msg);
			return;
		}
		mLog.debug(msg);
	}

	public static void sv_info(String msg) {
		if (!mInitFlag) {
			Log.i("FsKtv", msg);
			return;
		}

		mLog.info(msg);
	}

	public static void sv_warn(String msg) {
		if (!mInitFlag) {
			Log.w("FsKtv", msg);
			return;
		}
		mLog.warn(msg);
	}

	public static void sv_error(String msg) {
		if (!mInitFlag) {
			Log.e("FsKtv", msg);
			return;
		}
		mLog.error(msg);
	}
}
