// Stand-in for the Fyber SDK's OfferWallRequester: without a started session the request fails, otherwise
// the callback gets an intent naming the offer wall for that session's app and user.
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;

import com.fyber.Fyber;

public class OfferWallRequester {
	public static final String ACTION_OFFER_WALL = "com.fyber.action.OFFER_WALL";
	private final RequestCallback callback;

	private OfferWallRequester(RequestCallback callback) {
		this.callback = callback;
	}

	public static OfferWallRequester create(RequestCallback callback) {
		return new OfferWallRequester(callback);
	}

	/**
	 * Answers within request() rather than after a network reply.
	 */
	public void request(Context context) {
		Fyber session = Fyber.getStarted();
		if (session == null) {
			callback.onRequestError(new RequestError("Fyber SDK was not started"));
		} else {
			callback.onAdAvailable(new Intent(ACTION_OFFER_WALL)
					.putExtra("appId", session.getAppId())
					.putExtra("userId", session.getUserId()));
		}
	}
}
