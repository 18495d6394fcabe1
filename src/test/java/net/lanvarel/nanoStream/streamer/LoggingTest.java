/*
 * Robolectric tests of Logging. Before each test the application level is reset to VERBOSE. One
 * test then raises it to ERROR and checks what reaches ShadowLog. The other puts its own Logger on
 * INFO and restores the saved one by reflection afterwards.
 */
package net.lanvarel.nanoStream.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoggingTest {

	@Before
	public void allLevels() {
		// Tests change the application level, so it is reset to let every level through at the
		// start of each test.
		Logging.setApplicationLogLevel(Logging.LogLevel.VERBOSE);
	}

	@Test
	public void levelsBelowTheApplicationLevelAreDroppedOthersGoToAndroidLog() {
		Logging.setApplicationLogLevel(Logging.LogLevel.ERROR);
		Logging.log(Logging.LogLevel.WARN, "tag", "dropped");
		Logging.log(Logging.LogLevel.ERROR, "tag", "failed", new IllegalStateException("cause"));

		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("tag");
		// Only the ERROR line arrives: WARN is below the ERROR application level and is dropped.
		assertEquals(1, logs.size());
		assertEquals(Log.ERROR, logs.get(0).type);
		// with the stack trace; the app's Crashlytics loggers (set up by earlier tests' application)
		// write to Log as well, in a format of their own
		assertTrue(logs.get(0).msg.startsWith("failed"));
		// The test class name appears only through the stack trace of the exception created here,
		// so this shows the throwable is written with the message.
		assertTrue(logs.get(0).msg.contains("LoggingTest"));
	}

	@Test
	public void aLevelWritesThroughTheLoggerSetOnIt() {
		// LogLevel gives no getter for its logger, so the current one is read by reflection and
		// put back in the finally block for later tests.
		Object androidLogger = ReflectionHelpers.getField(Logging.LogLevel.INFO, "logger");
		final List<String> lines = new ArrayList<String>();
		try {
			Logging.LogLevel.INFO.setLogger(new Logging.LogLevel.Logger() {
				public int log(String tag, String msg, Throwable ex) {
					lines.add(tag + ":" + msg + ":" + ex.getMessage());
					return 2;
				}

				public int log(String tag, String msg) {
					lines.add(tag + ":" + msg);
					return 1;
				}
			});
			// Logging.log returns what the level's logger returns: 1 from the two-argument log and
			// 2 from the one with a throwable.
			assertEquals(1, Logging.log(Logging.LogLevel.INFO, "t", "a"));
			assertEquals(2, Logging.log(Logging.LogLevel.INFO, "t", "b", new Error("e")));
			assertEquals(0, ShadowLog.getLogsForTag("t").size());
			assertEquals("[t:a, t:b:e]", lines.toString());
		} finally {
			ReflectionHelpers.setField(Logging.LogLevel.INFO, "logger", androidLogger);
		}
	}
}
