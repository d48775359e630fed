/*
 * Robolectric tests of two kernel utilities. The first is Trace's saved log, which keeps the
 * newest 200 messages and returns them newest first. The second is KrnNetwork.isOnline, which
 * answers from the active network's state.
 */
package kernel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The kernel library's own public calls. */
@RunWith(RobolectricTestRunner.class)
public class KernelTest {
	@Test
	public void theSavedLogGivesTheNewestFirstAndKeepsTwoHundred() {
		// 250 messages go into a log of 200, so m0 to m49 are dropped and m50 is the oldest kept,
		// at index 199.
		for (int i = 0; i < 250; i++) Trace.log("m" + i);
		String[] last = Trace.getSavedLog(3).split("\n");
		assertEquals(3, last.length);
		assertTrue(last[0].endsWith("[m249]"));
		assertTrue(last[2].endsWith("[m247]"));
		String[] all = Trace.getSavedLog(1000).split("\n");
		assertEquals(200, all.length);
		assertTrue(all[199].endsWith("[m50]"));
		// Asking for 0 entries gives an empty string.
		assertEquals("", Trace.getSavedLog(0));
	}

	@Test
	public void isOnlineAnswersFromTheActiveNetwork() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Under Robolectric's default active network isOnline is true; a network that is still
		// connecting, or no network at all, gives false.
		assertTrue(KrnNetwork.isOnline(activity));
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
		assertFalse(KrnNetwork.isOnline(activity));
		shadowOf(manager).setActiveNetworkInfo(null);
		assertFalse(KrnNetwork.isOnline(activity));
	}
}
