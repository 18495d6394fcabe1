/*
 * Points the streamer library's Logging levels at Crashlytics logs. setup() gives each of the five
 * levels, VERBOSE to ERROR, its own logger that passes the matching android.util.Log priority, tag
 * and message to Crashlytics.log and returns 0. When a throwable is given, its frames from
 * stackTraceToString follow the message after a CRLF.
 */
package com.selsania.util;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import net.lanvarel.nanoStream.streamer.Logging;

public class CrashlyticsLogging extends Logging {

	/**
	 * Only logs made through these levels after setup() runs go to Crashlytics; calling it again
	 * installs new but identical loggers.
	 */
	public static void setup() {
		Logging.LogLevel.VERBOSE.setLogger(new LogLevel.Logger() {
			
	            public int log(String tag, String msg, Throwable ex) {
	                    // Appends frames only, not the exception's class or message, so msg must
	                    // describe the failure; ex has to be non-null, as stackTraceToString
	                    // dereferences it.
	                    Crashlytics.log(Log.VERBOSE, tag, msg+"\r\n"+ CrashlyticsLogging.stackTraceToString(ex));
	                    return 0;
	            }
	            
	            public int log(String tag, String msg) {
	                    Crashlytics.log(Log.VERBOSE, tag, msg);
	                    return 0;
	            }
		});
		Logging.LogLevel.DEBUG.setLogger(new LogLevel.Logger() {
			
	            public int log(String tag, String msg, Throwable ex) {
	                    Crashlytics.log(Log.DEBUG, tag, msg+"\r\n"+ CrashlyticsLogging.stackTraceToString(ex));
	                    return 0;
	            }
	            
	            public int log(String tag, String msg) {
	                    Crashlytics.log(Log.DEBUG, tag, msg);
	                    return 0;
	            }
		});
		Logging.LogLevel.INFO.setLogger(new LogLevel.Logger() {
			
	            public int log(String tag, String msg, Throwable ex) {
	                    Crashlytics.log(Log.INFO, tag, msg+"\r\n"+ CrashlyticsLogging.stackTraceToString(ex));
	                    return 0;
	            }
	            
	            public int log(String tag, String msg) {
	                    Crashlytics.log(Log.INFO, tag, msg);
	                    return 0;
	            }
		});
		Logging.LogLevel.WARN.setLogger(new LogLevel.Logger() {
			
	            public int log(String tag, String msg, Throwable ex) {
	                    Crashlytics.log(Log.WARN, tag, msg+"\r\n"+ CrashlyticsLogging.stackTraceToString(ex));
	                    return 0;
	            }
	            
	            public int log(String tag, String msg) {
	                    Crashlytics.log(Log.WARN, tag, msg);
	                    return 0;
	            }
		});
		Logging.LogLevel.ERROR.setLogger(new LogLevel.Logger() {
			
	            public int log(String tag, String msg, Throwable ex) {
	                    Crashlytics.log(Log.ERROR, tag, msg+"\r\n"+ CrashlyticsLogging.stackTraceToString(ex));
	                    return 0;
	            }
	            
	            public int log(String tag, String msg) {
	                    Crashlytics.log(Log.ERROR, tag, msg);
	                    return 0;
	            }
		});
	}
	
	/**
	 * Puts a CRLF after each frame, so three frames give three lines and a trailing CRLF, and an
	 * empty trace gives an empty string; causes are not followed.
	 */
	public static String stackTraceToString(Throwable ex) {
		StringBuilder sb = new StringBuilder();
		for(StackTraceElement ste : ex.getStackTrace()) {
			sb.append(ste.toString());
			sb.append("\r\n");
		}
		return sb.toString();
	}
	
}
