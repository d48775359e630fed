// Stand-in for the Tap2 offerwall SDK core (the offerwall service is not rebuilt): it logs, and on _init
// gives the listener a user id of its own and the sync answer "2;2" (network 2 = Fyber on, offerwall on).
package com.velronix.library;

import android.app.Activity;
import android.util.Log;

import java.util.UUID;

public class Tap2_SDK {
	public static Tap2_SDK instance = new Tap2_SDK();
	/** The listener given to _init, through which the service's answers arrive. */
	public Tap2_InternalListener listener;

	public void _log(int level, String message) {
		Log.d("Tap2", level + " " + message);
		if (listener != null) listener.OnAddLog(message);
	}

	public void _init(Tap2_InternalListener _listener, Activity activity, String publisherID, String appSecret, String userAgent,
			String glRenderer, int mode, boolean enabled, String hostUrl, String gameID, String appToken, String region,
			String channel, String clientVersion) {
		listener = _listener;
		_log(2, "init publisher=" + publisherID + " renderer=" + glRenderer);
		listener.OnUIDReady(UUID.randomUUID().toString());
		listener.OnSyncChangeCheck("2;2");
	}
}
