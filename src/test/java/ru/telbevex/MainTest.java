/*
 * Robolectric tests of the whole game as Main joins it. Each test starts it with Game's start() or
 * play(), drives taps, dialogs and the clock, and reads results from the text views, CatDialog's
 * shown layout and the static GameManager and ImageStorage. Together they pin the economy: 30
 * valerian at start, +2 for a find, -9 for a wrong tap, 10 for four minutes, 20 for an hour and 30
 * for a skip. They also pin the level order across skips and restarts.
 */
package ru.telbevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;

import ru.telbevex.utils.CatUtils;
import ru.telbevex.vo.ImageVO;
import ru.telbevex.xml.BanerManager;
import ru.telbevex.xml.SettingsXMLLoader;
import ru.telbevex.xml.vo.BanerTextXO;
import ru.telbevex.xml.vo.BanerXO;

/** The game on the main screen, as Main joins it. */
public class MainTest extends Game {
	/**
	 * Looks in the main layout first and falls back to the dialog, so one helper reads both screen
	 * texts and dialog texts.
	 */
	static String text(int id) {
		View view = Main.instance.findViewById(id);
		return String.valueOf(((TextView) (view != null ? view : CatDialog.instance.findViewById(id))).getText());
	}

	@Test
	public void startShowsTheFirstLevelAndClosesTheWaitDialogOnceLoaded() throws Exception {
		start();
		// Right after start the wait dialog is up, the time shows the full 5:00, and valerian
		// shows the default 30.
		assertEquals(R.layout.dialog_hide, dialog());
		assertEquals("5:00", text(R.id.main_tvTime));
		assertEquals("30", text(R.id.main_tvValerian));
		await(() -> !SettingsXMLLoader.isLoading);
		run(9);
		assertEquals(0, dialog());
		// Once settings are loaded, the first embedded level opens at 960 pixels wide, with none
		// of the 6 levels done.
		assertEquals("img/embeded/level1.png", GameManager.instance.getCurrentImageVO().url);
		assertEquals(960, viewWork().bitmap.getWidth());
		assertEquals("0/6", text(R.id.main_tvProgress));
	}

	@Test
	public void theCatFoundEarnsTwoAndOpensTheNextLevel() throws Exception {
		play();
		// Zooming at (690, 930) of level one and then tapping the centre hits the cat; the first
		// zoom also starts the timer.
		zoom(690, 930);
		assertTrue(GameManager.instance.isTimerStarted());
		tapCentre();
		assertEquals(R.layout.dialog_confirm, dialog());
		press(R.id.dialogConfirm_btnOk);
		// A find adds its 2 at once, 30 to 32, and marks image 0 complete.
		assertEquals("+2", text(R.id.topView_tvAnswer));
		assertEquals("32", text(R.id.main_tvValerian));
		assertTrue(ImageStorage.instance.images.get(0).isComplete);
		// Two clock seconds bring the next level: index 1, the wait dialog shown, and progress
		// 1/6.
		run(2);
		assertEquals(1, GameManager.instance.currentImageIndex);
		assertEquals(R.layout.dialog_hide, dialog());
		assertEquals("1/6", text(R.id.main_tvProgress));
	}

	@Test
	public void aWrongTapCostsNineAfterTheAnimationAndCancelChangesNothing() throws Exception {
		play();
		// (100, 100) misses the cat, and Cancel leaves valerian at 30 and closes the dialog.
		zoom(100, 100);
		tapCentre();
		press(R.id.dialogConfirm_btnCancel);
		assertEquals("30", text(R.id.main_tvValerian));
		assertEquals(0, dialog());
		// Waits out real time before the second tap, as zoom() does after a zoom.
		Thread.sleep(800);
		tapCentre();
		// the animation runs on the clock: right after the press the penalty is still to come
		CatDialog.instance.findViewById(R.id.dialogConfirm_btnOk).performClick();
		assertEquals("-9", text(R.id.topView_tvAnswer));
		assertEquals("30", text(R.id.main_tvValerian));
		run(2);
		// After the fade, 30 minus 9 gives 21; the level stays open and the timer keeps running.
		assertEquals("21", text(R.id.main_tvValerian));
		assertFalse(ImageStorage.instance.images.get(0).isComplete);
		assertEquals(0, GameManager.instance.currentImageIndex);
		assertTrue(GameManager.instance.isTimerStarted());
	}

	@Test
	public void theZoomedImageFollowsTheFingerWithinTheViewAndADragIsNoTap() throws Exception {
		play();
		zoom(480, 640);
		// A drag moves the image by the finger's offset (50, 30) and opens no dialog. Far drags
		// are clamped to a 5-pixel margin: x and y become 5 at one end, and the view size minus
		// the 960 by 1280 image minus 5 at the other.
		float x = viewWork().x, y = viewWork().y;
		touch(100, 100, 150, 130);
		assertEquals(x + 50, viewWork().x, 0.01);
		assertEquals(y + 30, viewWork().y, 0.01);
		assertEquals(0, dialog());
		touch(100, 100, 2000, 2000);
		assertEquals(5, viewWork().x, 0.01);
		assertEquals(5, viewWork().y, 0.01);
		touch(300, 300, -2000, -2000);
		assertEquals(viewWork().getWidth() - 960 - 5, viewWork().x, 0.01);
		assertEquals(viewWork().getHeight() - 1280 - 5, viewWork().y, 0.01);
		assertEquals(0, dialog());
	}

	@Test
	public void theTimerCountsDownAndAtZeroSellsTimeForValerian() throws Exception {
		play();
		zoom(480, 640);
		run(2);
		// Two clock seconds take 5:00 to 4:58.
		assertEquals("4:58", text(R.id.main_tvTime));
		// Setting seconds to 1 and running one second reaches 0:00, opens the run dialog and stops
		// the timer.
		GameManager.instance.seconds = 1;
		run(1);
		assertEquals("0:00", text(R.id.main_tvTime));
		assertEquals(R.layout.dialog_run, dialog());
		assertFalse(GameManager.instance.isTimerStarted());
		// Four minutes cost 10, taking valerian from 30 to 20 and the time to 4:00.
		press(R.id.dialogRun_BtnBuy4Min);
		assertEquals("4:00", text(R.id.main_tvTime));
		assertEquals("20", text(R.id.main_tvValerian));
		GameManager.instance.seconds = 1;
		run(1);
		// An hour costs 20; with exactly 20 left valerian drops to 0, the end dialog shows, and
		// the timer stays stopped.
		press(R.id.dialogRun_BtnBuy1Hour);
		assertEquals("0", text(R.id.main_tvValerian));
		assertEquals(R.layout.dialog_valerian_end, dialog());
		assertFalse(GameManager.instance.isTimerStarted());
	}

	@Test
	public void anHourCostsTwentyAndTooLittleValerianEndsTheRun() throws Exception {
		play();
		// 25 minus 20 leaves 5 and sets 3600 seconds, shown as 60:00; with 5 left the four-minute
		// purchase ends the game.
		GameManager.instance.valerian = 25;
		GameManager.instance.timeOut();
		press(R.id.dialogRun_BtnBuy1Hour);
		assertEquals(3600, GameManager.instance.seconds);
		assertEquals("60:00", text(R.id.main_tvTime));
		assertEquals("5", text(R.id.main_tvValerian));
		GameManager.instance.timeOut();
		press(R.id.dialogRun_BtnBuy4Min);
		assertEquals(R.layout.dialog_valerian_end, dialog());
		// time bought with the last valerian ends the game, the timer stopped
		GameManager.instance.valerian = 10;
		GameManager.instance.timeOut();
		press(R.id.dialogRun_BtnBuy4Min);
		assertEquals(R.layout.dialog_valerian_end, dialog());
		assertFalse(GameManager.instance.isTimerStarted());
	}

	@Test
	public void skipCostsThirtyAndIsRefusedAtTenOrLess() throws Exception {
		play();
		// At 10 valerian a skip is refused with an alert showing the not-enough-valerian text.
		GameManager.instance.valerian = 10;
		Main.instance.findViewById(R.id.main_btnSkip).performClick();
		assertEquals(R.layout.dialog_alert, dialog());
		assertEquals(CatUtils.getString(R.string.gameManager_skip_haveNotValerian), text(R.id.dialog_tvText));
		press(R.id.dialogAlert_BtnOk);
		GameManager.instance.valerian = 50;
		Main.instance.findViewById(R.id.main_btnSkip).performClick();
		assertEquals(R.layout.dialog_skip, dialog());
		// 50 minus 30 leaves 20, level 0 is marked skipped, and level 1 starts loading.
		press(R.id.dialogSkip_BtnOk);
		assertEquals("20", text(R.id.main_tvValerian));
		assertTrue(ImageStorage.instance.images.get(0).isSkipped);
		assertEquals(1, GameManager.instance.currentImageIndex);
		assertEquals(R.layout.dialog_hide, dialog());
		// a skip that uses up the valerian ends the game
		GameManager.instance.valerian = 20;
		GameManager.instance.skip();
		press(R.id.dialogSkip_BtnOk);
		assertEquals(R.layout.dialog_valerian_end, dialog());
	}

	@Test
	public void pauseStopsTheTimerUntilOkAndCloseEndsTheGame() throws Exception {
		play();
		zoom(480, 640);
		Main.instance.findViewById(R.id.main_btnPause).performClick();
		assertEquals(R.layout.dialog_pause, dialog());
		// Three clock seconds under the pause dialog leave 5:00; after OK, one second gives 4:59.
		run(3);
		assertEquals("5:00", text(R.id.main_tvTime));
		press(R.id.dialogPause_BtnOk);
		run(1);
		assertEquals("4:59", text(R.id.main_tvTime));
		Main.instance.findViewById(R.id.main_btnPause).performClick();
		// Close on the pause dialog finishes the activity.
		press(R.id.dialogPause_btnClose);
		assertTrue(Main.instance.isFinishing());
	}

	@Test
	public void helpAndValerianButtonsOpenTheirDialogs() throws Exception {
		play();
		// Waits for the banners, so the valerian dialog can show the friend-game button with the
		// text banner's label.
		await(() -> !BanerManager.instance.baners.isEmpty());
		Main.instance.findViewById(R.id.main_btnHelp).performClick();
		assertEquals(R.layout.dialog_help, dialog());
		press(R.id.dialogHelp_BtnOk);
		Main.instance.tvValerian.performClick();
		assertEquals(R.layout.dialog_valerian, dialog());
		assertEquals(View.VISIBLE, CatDialog.instance.findViewById(R.id.dialogValerian_btnInstallFriendGame).getVisibility());
		assertEquals("Play Find the Dog!\nFree", text(R.id.dialogValerian_btnInstallFriendGame));
		press(R.id.dialogValerian_BtnOk);
		// every friend game with a text visited: the image banner is no friend-game button
		for (BanerXO baner : BanerManager.instance.baners) baner.isVisited = baner instanceof BanerTextXO;
		Main.instance.tvValerian.performClick();
		assertEquals(View.INVISIBLE, CatDialog.instance.findViewById(R.id.dialogValerian_btnInstallFriendGame).getVisibility());
	}

	@Test
	public void allLevelsDoneWithServerLevelsEndTheGame() throws Exception {
		play();
		// With all 6 levels done, next() shows the end-of-all-levels dialog, whose OK finishes the
		// game.
		for (ImageVO image : ImageStorage.instance.images) image.isComplete = true;
		GameManager.instance.next();
		assertEquals(R.layout.dialog_end_all_level, dialog());
		press(R.id.dialogEnd_BtnOk);
		assertTrue(Main.instance.isFinishing());
	}

	@Test
	public void skippedLevelsComeBackOnceTheOthersAreDone() throws Exception {
		play();
		// With only level 2 left and marked skipped, next() returns to it and clears its skipped
		// flag.
		for (ImageVO image : ImageStorage.instance.images) image.isComplete = true;
		ImageStorage.instance.images.get(2).isComplete = false;
		ImageStorage.instance.images.get(2).isSkipped = true;
		GameManager.instance.next();
		assertEquals(2, GameManager.instance.currentImageIndex);
		assertFalse(ImageStorage.instance.images.get(2).isSkipped);
		assertEquals(R.layout.dialog_hide, dialog());
	}

	@Test
	public void onlyLocalLevelsDoneAskToConnect() throws Exception {
		// Without the server only the 3 local levels exist; finishing them asks for more, and that
		// button opens the store page and finishes.
		stopServer();
		play();
		assertEquals(3, ImageStorage.instance.images.size());
		for (ImageVO image : ImageStorage.instance.images) image.isComplete = true;
		GameManager.instance.next();
		assertEquals(R.layout.dialog_end_local_level, dialog());
		press(R.id.dialogEndLocalLevel_BtnLoad);
		Intent market = shadowOf(Main.instance).getNextStartedActivity();
		assertEquals("market://details?id=ru.telbevex", market.getDataString());
		assertTrue(Main.instance.isFinishing());
	}

	@Test
	public void valerianAtZeroOrPastFiveThousandEndsTheGame() throws Exception {
		play();
		// Adding 5000 to 30 passes 5000 and ends the game, with valerian shown as 0.
		GameManager.instance.incValerian(5000);
		assertEquals(R.layout.dialog_valerian_end, dialog());
		assertEquals("0", text(R.id.main_tvValerian));
		press(R.id.dialogValerianEnd_btnExit);
		assertTrue(Main.instance.isFinishing());
	}

	@Test
	public void backKeyAsksToRateAndBothButtonsClose() throws Exception {
		play();
		// Rate opens the store page and finishes; play() starts again to check that Skip also
		// finishes.
		Main.instance.onBackPressed();
		assertEquals(R.layout.dialog_rate, dialog());
		press(R.id.dialogRate_btnRate);
		assertEquals("market://details?id=ru.telbevex", shadowOf(Main.instance).getNextStartedActivity().getDataString());
		assertTrue(Main.instance.isFinishing());
		play();
		Main.instance.onBackPressed();
		press(R.id.dialogRate_btnSkip);
		assertTrue(Main.instance.isFinishing());
	}

	@Test
	public void aNewDayBringsItsBonusOnceAndFridayOrTuesdayTheirOwn() throws Exception {
		start();
		// close() saves the visit as now; the stored time is then moved back 24 hours so the next
		// start counts as a new day.
		Main.close();
		end();
		// commit() writes synchronously, so the following start() reads the older visit.
		Storage.instance.context.getSharedPreferences("storage", 0).edit()
				.putLong("lastVisit", System.currentTimeMillis() - 24 * 3600 * 1000).commit();
		start();
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		// yesterday's visit: Friday and Tuesday give 30, every other day 20
		int bonus = today == Calendar.FRIDAY || today == Calendar.TUESDAY ? 30 : 20;
		assertEquals(R.layout.dialog_bonus, dialog());
		assertTrue(text(R.id.dialog_tvText).contains("+" + bonus + " "));
		press(R.id.dialogBonus_BtnOk);
		// 30 plus a bonus of 20 gives 50 on most days, and 30 plus 30 gives 60 on Friday or
		// Tuesday.
		assertEquals(String.valueOf(30 + bonus), text(R.id.main_tvValerian));
		assertEquals(R.layout.dialog_hide, dialog());
		// Closing saves the visit as now, so the next start shows no bonus.
		Main.close();
		start();
		assertEquals(R.layout.dialog_hide, dialog());
	}

	@Test
	public void aRestartResumesValerianTheOpenLevelsTimeAndDoneLevels() throws Exception {
		// Level 0 is found (30 to 32), level 1 is skipped after setting valerian to 50 (leaving
		// 20), and level 2 plays for 20 seconds. The restart must restore 20 valerian, index 2,
		// the same seconds, progress 1/6 and both flags.
		play();
		zoom(690, 930);
		tapCentre();
		press(R.id.dialogConfirm_btnOk);
		run(9);
		zoom(480, 640);
		run(10);
		GameManager.instance.valerian = 50;
		Main.instance.findViewById(R.id.main_btnSkip).performClick();
		press(R.id.dialogSkip_BtnOk);
		run(9);
		zoom(480, 640);
		run(20);
		int seconds = GameManager.instance.seconds;
		Main.close();
		play();
		assertEquals("20", text(R.id.main_tvValerian));
		assertEquals(2, GameManager.instance.currentImageIndex);
		assertEquals(seconds, GameManager.instance.seconds);
		assertTrue(seconds < GameManager.MAP_TIME);
		assertEquals("1/6", text(R.id.main_tvProgress));
		assertTrue(ImageStorage.instance.images.get(0).isComplete);
		assertTrue(ImageStorage.instance.images.get(1).isSkipped);
		zoom(480, 640);
		run(2);
		GameManager.instance.valerian = 50;
		GameManager.instance.skip();
		press(R.id.dialogSkip_BtnOk);
		// Skipping the resumed level resets the timer to the full MAP_TIME, so the saved seconds
		// apply only to the level that was open at close.
		assertEquals(GameManager.MAP_TIME, GameManager.instance.seconds);
	}
}
