/*
 * Starts the Tap2 SDK through Tap2Android with an internal listener, and keeps the Fyber app ID,
 * token and activity for later calls. The listener forwards log and currency events to the app's
 * listener and records the user ID. It also parses sync info to switch Fyber and the offer wall on
 * or off. onResume starts a Fyber session only while Fyber is active, and showOfferwall requests
 * an offer wall that opens as soon as one is available. init must run first, since listener and
 * activity are null until then.
 */
package com.velronix.fyber;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.Keep;

import com.fyber.Fyber;
import com.fyber.ads.AdFormat;
import com.fyber.requesters.OfferWallRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.velronix.android.Tap2Android;
import com.velronix.library.Tap2_InternalListener;
import com.velronix.library.Tap2_Listener;
import com.velronix.library.Tap2_SDK;

public class Tap2Fyber
{
	private static Activity activity;
	private static Tap2_Listener listener;
	private static String appId;
	private static String securityToken;
	private static String userId = "";
	private static boolean uidReady = false;
	private static boolean fyberActive = false;
	private static boolean offerwallEnabled = false;

	private static Tap2_InternalListener internalListener = new Tap2_InternalListener()
	{
		@Override
		public void OnCurrencyChanged(int currency)
		{
			listener.OnCurrencyChanged(currency);
		}

		@Override
		public void OnAddLog(String _s)
		{
			listener.OnAddLog(_s);
		}

		@Override
		public void OnUIDReady(String _uid)
		{
			userId = _uid;
			uidReady = true;
		}

		@Override
		public void OnSyncChangeCheck(String _syncInfo)
		{
			boolean oldFyber = fyberActive;
			// Expected form is "networks;offerwall", e.g. "1,2;2" gives fyberActive and
			// offerwallEnabled true, "1,2;0" gives only fyberActive, "1;2" gives both false; any
			// other shape leaves both flags unchanged.
			String[] sync = _syncInfo.split(";");
			if(sync.length == 2) {

				fyberActive = false;
				offerwallEnabled = false;
				String[] network = sync[0].split(",");
				for (int i=0; i<network.length; i++){
					if(network[i].equals("2")){
						fyberActive = true;
						if(sync[1].equals("2")){
							offerwallEnabled = true;
						}
					}
				}

				// Only the switch from inactive to active starts Fyber here; later syncs that keep
				// it active do not restart it.
				if(!oldFyber && fyberActive) {
					onResume();
				}
			}
		}
	};

	@Keep
	public static void init(Tap2_Listener _listener, Activity _activity, String publisherId, String appSecret, String userAgent, String _appId, String _securityToken)
	{
		// Short form with mode 0, disabled and empty strings for every server setting.
		init(_listener, _activity, publisherId, appSecret, userAgent, _appId, _securityToken, 0, false, "", "", "", "", "", "");
	}

	@Keep
	public static void init(Tap2_Listener _listener, Activity _activity, String publisherId, String appSecret, String userAgent, String _appId, String _securityToken, int mode, boolean enabled, String hostUrl, String gameID, String appToken, String region, String channel, String clientVersion)
	{
		appId = _appId;
        securityToken = _securityToken;
		listener = _listener;
		activity = _activity;
		Tap2Android._init(internalListener, activity, publisherId, appSecret, userAgent, mode, enabled, hostUrl, gameID, appToken, region, channel, clientVersion);
	}

	@Keep
	public static void onResume()
	{
		if(fyberActive) {
			// userId is empty until OnUIDReady has set it.
			Fyber.with(appId, activity).withUserId(userId).withSecurityToken(securityToken).start();
		}
	}

	private static Intent offerIntent = null;
	@Keep
	public static boolean showOfferwall(){
		if(offerwallEnabled) {
			OfferWallRequester.create(offerCallback).request(activity.getApplicationContext());
		}

		// Reports only that a request was made; the result arrives later in offerCallback.
		return offerwallEnabled;
	}


	private static RequestCallback offerCallback = new RequestCallback() {
		@Override
		public void onAdAvailable(Intent intent) {
			// The offer wall is shown at once, over the activity given to init.
			offerIntent = intent;
			Tap2_SDK.instance._log(10, "Offers are available");
			activity.startActivity(offerIntent);
		}

		@Override
		public void onAdNotAvailable(AdFormat adFormat) {
			offerIntent = null;
			Tap2_SDK.instance._log(10, "No ad available");
		}

		@Override
		public void onRequestError(RequestError requestError) {
			offerIntent = null;
			Tap2_SDK.instance._log(1, "Something went wrong with the request: " + requestError.getDescription());
		}
	};
}
