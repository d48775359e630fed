// Stand-in for the Fyber SDK (the offerwall service is not rebuilt): start() records the session that requesters use.
package com.fyber;

import android.app.Activity;
import android.util.Log;

public class Fyber {
	private static Fyber started;
	private final String appId;
	private String userId = "";

	private Fyber(String appId) {
		this.appId = appId;
	}

	public static Fyber with(String appId, Activity activity) {
		return new Fyber(appId);
	}

	public Fyber withUserId(String userId) {
		this.userId = userId;
		return this;
	}

	public Fyber withSecurityToken(String securityToken) {
		return this;
	}

	public void start() {
		started = this;
		Log.i("Fyber", "start appId=" + appId + " userId=" + userId);
	}

	/** The started session, or null before start(). */
	public static Fyber getStarted() {
		return started;
	}

	public String getAppId() {
		return appId;
	}

	public String getUserId() {
		return userId;
	}
}
