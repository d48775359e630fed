// Stand-in for Google Analytics' Logger: the level below which hits are not logged.
package com.google.android.gms.analytics;

public class Logger {
	int logLevel = LogLevel.WARNING;

	public void setLogLevel(int level) {
		logLevel = level;
	}

	public static class LogLevel {
		public static final int VERBOSE = 0;
		public static final int WARNING = 2;
	}
}
