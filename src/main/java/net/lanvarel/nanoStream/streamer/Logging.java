package net.lanvarel.nanoStream.streamer;

import android.util.Log;

/**
 * Logging of the SDK and the app. A message is written when its level is at least the application
 * log level; each level writes through its own Logger, by default android.util.Log with the
 * priority of the same name.
 */
public class Logging {

	private static LogLevel applicationLogLevel = LogLevel.VERBOSE;

	public enum LogLevel {
		VERBOSE(Log.VERBOSE), DEBUG(Log.DEBUG), INFO(Log.INFO), WARN(Log.WARN), ERROR(Log.ERROR);

		private Logger logger;

		LogLevel(int priority) {
			this.logger = new AndroidLogger(priority);
		}

		public void setLogger(Logger logger) {
			this.logger = logger;
		}

		public interface Logger {
			int log(String tag, String msg, Throwable ex);

			int log(String tag, String msg);
		}
	}

	private static class AndroidLogger implements LogLevel.Logger {
		private final int priority;

		AndroidLogger(int priority) {
			this.priority = priority;
		}

		public int log(String tag, String msg, Throwable ex) {
			return Log.println(priority, tag, msg + '\n' + Log.getStackTraceString(ex));
		}

		public int log(String tag, String msg) {
			return Log.println(priority, tag, msg);
		}
	}

	public static void setApplicationLogLevel(LogLevel level) {
		applicationLogLevel = level;
	}

	public static int log(LogLevel level, String tag, String msg) {
		if (level.ordinal() < applicationLogLevel.ordinal())
			return 0;
		return level.logger.log(tag, msg);
	}

	public static int log(LogLevel level, String tag, String msg, Throwable ex) {
		if (level.ordinal() < applicationLogLevel.ordinal())
			return 0;
		return level.logger.log(tag, msg, ex);
	}

	/**
	 * Settings of the native library's log file.
	 */
	public static class LogSettings {
		private String logPath = "";
		private String logFileName = "";
		private LogLevel logLevel = LogLevel.ERROR;
		private int maxLogFileCount = 0;
		private int logEnabled = 0;

		/**
		 * Logging to file disabled.
		 */
		public LogSettings() {
		}

		/**
		 * @param logEnabled 1 writes the log file, 0 does not
		 */
		public LogSettings(String logPath, String logFileName, LogLevel logLevel,
				int maxLogFileCount, int logEnabled) {
			this.logPath = logPath;
			this.logFileName = logFileName;
			this.logLevel = logLevel;
			this.maxLogFileCount = maxLogFileCount;
			this.logEnabled = logEnabled;
		}

		public LogLevel getLogLevel() {
			return logLevel;
		}

		public String getLogPath() {
			return logPath;
		}

		public String getLogFileName() {
			return logFileName;
		}

		/**
		 * The level for the native library: the ordinal of the LogLevel.
		 */
		public int getNativeLogLevel() {
			return logLevel.ordinal();
		}

		public int getLogEnabled() {
			return logEnabled;
		}
	}
}
