/*
 * Saves its init arguments in static fields, checks that Tap2_TestGL is declared in the manifest
 * and launches it with a random salt. When that activity reports the GL renderer string through
 * setOpenGL with the matching salt, every saved setting plus the renderer is passed to
 * Tap2_SDK.instance._init. _init must therefore run before setOpenGL.
 */
package com.velronix.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.Keep;

import com.velronix.library.Tap2_InternalListener;
import com.velronix.library.Tap2_SDK;

import java.util.Random;

public class Tap2Android {
	private static Tap2_InternalListener listener;
	private static Activity activity;
	private static String publisherID = "";
	private static String gameID;
	private static String appSecret = "";
	private static String appToken;
	private static String glRenderer = "";
	private static String userAgent = "";
	private static int mode;
	private static boolean enabled;
	private static String hostUrl;
	private static String region;
	private static String channel;
	private static String clientVersion;
	/**
	 * Random token sent to the test activity; setOpenGL only accepts a callback that carries this
	 * same value.
	 */
	private static int salt;
	
	@Keep
	public static void _init(Tap2_InternalListener _internalListener, Activity _activity, String _publisherID, String _appSecret,
		String _userAgent, int _mode, boolean _enabled, String _hostUrl, String _gameID, String _appToken, String _region, String _channel, String _clientVersion)
	{
		listener = _internalListener;
		activity = _activity;
		publisherID = _publisherID;
		appSecret = _appSecret;
		userAgent = _userAgent;
		mode = _mode;
		enabled = _enabled;
		hostUrl = _hostUrl;
		gameID = _gameID;
		appToken = _appToken;
		region = _region;
		channel = _channel;
		clientVersion = _clientVersion;
		Intent dummyActivityIntent = new Intent(activity, Tap2_TestGL.class);
		String err = "";
		// resolveActivity returns null when no manifest entry matches, and startActivity would
		// then throw ActivityNotFoundException, so that case is only logged.
		if(activity.getPackageManager().resolveActivity(dummyActivityIntent, PackageManager.MATCH_DEFAULT_ONLY) == null)
		{
			err = "need add activity to AndroidManifest.xml:\n<activity\n   android:name=\"com.velronix.android.Tap2_TestGL\"\n   android:label=\"@string/app_name\" >\n</activity>";
		}

		if(!err.equals(""))
		{
			// On this path Tap2_SDK._init is never reached.
			Tap2_SDK.instance._log(1, err+"\nTap2 SDK init() fail!");
		}
		else
		{
			// A fresh salt on each _init means an earlier test activity's late callback no longer
			// matches.
			salt = new Random().nextInt();
			dummyActivityIntent.putExtra("salt", salt);
			activity.startActivity(dummyActivityIntent);
		}
	}

	@Keep
	static public void setOpenGL(int _salt, String _gl)
	{
		Tap2_SDK.instance._log(2, "setOpenGL "+_salt+"/"+salt+" "+_gl);
		// A mismatched salt is logged above but otherwise ignored, leaving glRenderer unchanged.
		if(_salt == salt)
		{
			glRenderer = _gl;
			Tap2_SDK.instance._init(listener, activity, publisherID, appSecret, userAgent, glRenderer, mode, enabled, hostUrl, gameID, appToken, region, channel, clientVersion);
		}
	}
}
