/*
 * Tests the offerwall path through the Tap2 SDK and Fyber, starting Main with Game's helpers. The
 * SDK first starts a GL probe activity whose renderer name it logs. Sync answers then decide when
 * Fyber starts, and the valerian dialog's button launches the offer wall intent. Log entries under
 * the Tap2 and Fyber tags are read to tell whether init ran or Fyber started.
 */
package com.velronix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.fyber.Fyber;
import com.fyber.requesters.OfferWallRequester;
import com.velronix.android.Tap2Android;
import com.velronix.android.Tap2_TestGL;
import com.velronix.fyber.Tap2Fyber;
import com.velronix.library.Tap2_SDK;

import java.util.List;

import kernel.utils.Trace;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import ru.telbevex.CatDialog;
import ru.telbevex.Game;
import ru.telbevex.Main;
import ru.telbevex.R;

/** The offerwall: the Tap2 SDK bridge and Fyber, joined to the valerian dialog. */
public class OfferwallTest extends Game {
	/** A probe whose GL setup throws. */
	public static class FailingProbe extends Tap2_TestGL {
		/**
		 * Throwing here makes the probe fail while being created, to check that the SDK still logs
		 * an empty renderer.
		 */
		@Override
		public void setContentView(View view) {
			throw new IllegalStateException("no GL");
		}
	}

	/**
	 * The newest message under the "Tap2" tag; this throws if nothing has been logged yet.
	 */
	static String lastTap2Log() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Tap2");
		return logs.get(logs.size() - 1).msg;
	}

	/**
	 * Each Fyber log entry counts as one start, so tests compare the count before and after a
	 * step.
	 */
	static int fyberStarts() {
		return ShadowLog.getLogsForTag("Fyber").size();
	}

	@Test
	public void initProbesTheGlRendererAndHandsItToTheSdk() throws Exception {
		Main main = start().get();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Tap2_TestGL.class.getName(), intent.getComponent().getClassName());
		// A salt one off from the started intent's salt is ignored, so no init is logged from it.
		Tap2Android.setOpenGL(intent.getIntExtra("salt", 0) + 1, "Another GL");
		assertFalse(lastTap2Log().contains("init"));
		// The probe finishes itself once its renderer reports, and init then logs that renderer.
		assertTrue(probe(intent, "Test GL").isFinishing());
		assertTrue(lastTap2Log().endsWith("renderer=Test GL"));
		assertTrue(Trace.getSavedLog(5).contains("renderer=Test GL"));
		// A probe that fails with the same intent still lets init run, and the logged renderer is
		// empty.
		Robolectric.buildActivity(FailingProbe.class, intent).create();
		assertTrue(lastTap2Log().endsWith("renderer="));
	}

	@Test
	public void theSyncAnswerStartsFyberOnceActiveAndTheOfferwallButtonOpensIt() throws Exception {
		ActivityController<Main> game = start();
		Main main = game.get();
		probe(shadowOf(main).getNextStartedActivity(), "Test GL");
		// The count is taken after the first answer; the next two answers together add exactly one
		// start.
		Tap2_SDK.instance.listener.OnSyncChangeCheck("1;2");
		int starts = fyberStarts();
		Tap2_SDK.instance.listener.OnSyncChangeCheck("2;2");
		Tap2_SDK.instance.listener.OnSyncChangeCheck("1,2;2");
		assertEquals(starts + 1, fyberStarts());
		// The valerian dialog's offerwall button launches the offer wall action, carrying the
		// non-empty user id that Fyber started with.
		main.findViewById(R.id.main_tvValerian).performClick();
		press(R.id.dialogValerian_buttonOfferwall);
		Intent offerWall = shadowOf(main).getNextStartedActivity();
		assertEquals(OfferWallRequester.ACTION_OFFER_WALL, offerWall.getAction());
		assertFalse(offerWall.getStringExtra("userId").isEmpty());
		assertEquals(Fyber.getStarted().getUserId(), offerWall.getStringExtra("userId"));
		assertTrue(Trace.getSavedLog(5).contains("Offers are available"));

		// After these answers showOfferwall returns false and starts nothing, and a resume adds no
		// start until answer "2;1". After that each resume adds one start, while the offer wall
		// still does not open.
		Tap2_SDK.instance.listener.OnSyncChangeCheck("1;2");
		Tap2_SDK.instance.listener.OnSyncChangeCheck("2");
		assertFalse(Tap2Fyber.showOfferwall());
		assertNull(shadowOf(main).getNextStartedActivity());
		game.pause().resume();
		assertEquals(starts + 1, fyberStarts());
		Tap2_SDK.instance.listener.OnSyncChangeCheck("2;1");
		assertEquals(starts + 2, fyberStarts());
		assertFalse(Tap2Fyber.showOfferwall());
		game.pause().resume();
		assertEquals(starts + 3, fyberStarts());
	}

	@Test
	public void currencyFromTheOfferwallIsShownAndAdded() throws Exception {
		Main main = play();
		// Currency of 7 on top of the starting 30 shows 37 once OK is pressed; run(0.1) lets the
		// posted runnable show the dialog.
		main.OnCurrencyChanged(7);
		run(0.1);
		assertEquals(R.layout.dialog_valerian_get, dialog());
		press(R.id.dialogValerian_BtnOk);
		assertEquals("37", main.tvValerian.getText().toString());
	}

	@Test
	public void withoutTheProbeDeclaredInitLogsWhatToDeclareAndStartsNothing() throws Exception {
		Main main = start().get();
		// With the probe activity removed, init logs the manifest entry to declare and starts no
		// activity. The intent from Main's own start is drained first, so the null check below
		// sees only what init started.
		shadowOf(main.getPackageManager()).removeActivity(new ComponentName(main, Tap2_TestGL.class));
		shadowOf(main).getNextStartedActivity();
		Tap2Fyber.init(main, main, "", "", "", "", "");
		assertTrue(lastTap2Log().contains("android:name=\"com.velronix.android.Tap2_TestGL\""));
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
