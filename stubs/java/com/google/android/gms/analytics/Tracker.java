// Stand-in for Google Analytics' Tracker: logs each hit at VERBOSE instead of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	private final String trackingId;
	private final Logger logger;

	Tracker(String trackingId, Logger logger) {
		this.trackingId = trackingId;
		this.logger = logger;
	}

	public void enableAutoActivityTracking(boolean enabled) {
		log("auto activity tracking " + enabled);
	}

	public void send(Map<String, String> hit) {
		log(hit.toString());
	}

	private void log(String message) {
		if (logger.logLevel <= Logger.LogLevel.VERBOSE) Log.v("GAv4", trackingId + " " + message);
	}
}
