/*
 * Runs the game against a served directory of settings, banners and level images: serve(root)
 * serves a directory the test builds, stopServer() takes the server away, and play() starts the
 * game. Checks cover remote levels joining the image list and the cache, a missing image, cached
 * files read offline, the order of banners in the wait dialog, and a friend game's return after
 * many starts.
 */
package ru.telbevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

import ru.telbevex.xml.BanerManager;
import ru.telbevex.xml.SettingsXMLLoader;
import ru.telbevex.xml.vo.BanerXO;

/** Levels and banners from the game's web server (its stand-in on 127.0.0.1). */
public class ServerTest extends Game {
	/**
	 * Marks images 0 to index-1 complete; with index 3 that is 0, 1 and 2. The tests then expect
	 * next() to land on index, or beyond it if that image failed to load.
	 */
	static void completeLevelsBefore(int index) {
		for (int i = 0; i < index; i++) ImageStorage.instance.images.get(i).isComplete = true;
	}

	@Test
	public void remoteLevelsJoinTheLocalOnesAndTheirImagesLoadOneAfterAnother() throws Exception {
		play();
		File cache = Main.instance.getCacheDir();
		assertTrue(new File(cache, "settings.xml").exists());
		assertEquals(6, ImageStorage.instance.images.size());
		// Reading the cached settings again must not add the three remote levels a second time.
		SettingsXMLLoader.readXML(cache, null);
		assertEquals(6, ImageStorage.instance.images.size());
		// remote1 to remote3 sit at indices 3 to 5, behind the three local levels, so get(2 + i)
		// with i = 1 gives index 3.
		await(() -> ImageStorage.instance.images.get(5).isLoaded);
		for (int i = 1; i <= 3; i++) {
			assertTrue(new File(cache, "remote" + i + ".png").exists());
			assertTrue(ImageStorage.instance.images.get(2 + i).isLoaded);
		}
		completeLevelsBefore(3);
		GameManager.instance.next();
		run(9);
		assertEquals(SettingsXMLLoader.getServerUrl() + "img/remote/remote1.png", GameManager.instance.getCurrentImageVO().url);
		assertTrue(GameManager.instance.isCurrentImageLoaded);
		assertEquals(0, dialog());
	}

	@Test
	public void aMissingImageIsPassedOverAndWhenCurrentAsksToConnect() throws Exception {
		Path root = Files.createTempDirectory("server");
		// remote2.png is left out, so the level at index 4 fails to load.
		Files.copy(Paths.get("stubs/server/settings.xml"), root.resolve("settings.xml"));
		Files.copy(Paths.get("stubs/server/baners.xml"), root.resolve("baners.xml"));
		Files.createDirectories(root.resolve("img/remote"));
		Files.copy(Paths.get("stubs/server/img/remote/remote1.png"), root.resolve("img/remote/remote1.png"));
		Files.copy(Paths.get("stubs/server/img/remote/remote3.png"), root.resolve("img/remote/remote3.png"));
		serve(root);
		play();
		await(() -> ImageStorage.instance.images.get(4).isErrorOnLoading);
		completeLevelsBefore(4);
		GameManager.instance.next();
		// next() passes over the failed index 4 and lands on 5.
		assertEquals(5, GameManager.instance.currentImageIndex);
		// The failed level is forced back in as current; after restart the game shows dialog_hide
		// and then dialog_end_local_level.
		GameManager.instance.currentImageIndex = 4;
		GameManager.instance.restart();
		run(25);
		assertEquals(R.layout.dialog_hide, dialog());
		run(10);
		assertEquals(R.layout.dialog_end_local_level, dialog());
	}

	@Test
	public void offlineTheCachedSettingsAndBannersFromAnEarlierRunAreRead() throws Exception {
		play();
		await(() -> !BanerManager.instance.baners.isEmpty());
		// The second play() starts with the server stopped, so its 6 levels and 4 banners can only
		// come from what the first run cached.
		end();
		stopServer();
		play();
		assertEquals(6, ImageStorage.instance.images.size());
		await(() -> BanerManager.instance.baners.size() == 4);
		// a server answering with an error leaves the cached files whole
		serve(Files.createTempDirectory("empty"));
		play();
		assertEquals(6, ImageStorage.instance.images.size());
		await(() -> BanerManager.instance.baners.size() == 4);
	}

	/**
	 * Opens the wait dialog again and returns the banner view it put first in hideBanerLayout.
	 */
	static View banner() {
		CatDialog.instance.showWait();
		return ((ViewGroup) CatDialog.instance.findViewById(R.id.hideBanerLayout)).getChildAt(0);
	}

	@Test
	public void theWaitDialogShowsBannersByPriorityAndATextBannerPaysForItsVisit() throws Exception {
		play();
		await(() -> !BanerManager.instance.baners.isEmpty());
		// AdMob (priority 3) is shown until its count is used up, then the friend games by priority
		assertTrue(banner() instanceof AdView);
		View next;
		// Counting the show above as the first, a fifth AdView fails the assert at shows = 4, so
		// AdMob may fill at most four shows before a button appears.
		for (int shows = 1; (next = banner()) instanceof AdView; shows++) assertTrue(shows < 4);
		Button button = (Button) next;
		assertEquals("Play Find the Dog!\nFree", button.getText().toString());
		button.performClick();
		assertEquals("market://details?id=ru.telbevex.friend1", shadowOf(Main.instance).getNextStartedActivity().getDataString());
		// Visiting a friend game pays: the valerian counter reads 60 and the button hides.
		assertEquals("60", Main.instance.tvValerian.getText().toString());
		assertEquals(View.INVISIBLE, button.getVisibility());
		assertEquals("Try Spot the Mouse", ((Button) banner()).getText().toString());
	}

	@Test
	public void friendGamesInTheValerianDialogsAreRememberedAndReturnAfterTwentyStarts() throws Exception {
		play();
		await(() -> !BanerManager.instance.baners.isEmpty());
		GameManager.instance.showValerianEnd();
		press(R.id.dialogValerianEnd_btnInstallFriendGame);
		assertEquals("market://details?id=ru.telbevex.friend1", shadowOf(Main.instance).getNextStartedActivity().getDataString());
		assertEquals("60", Main.instance.tvValerian.getText().toString());
		// Twenty-one restarts: at i = 0 to 19 the remembered friend1 is passed over for Spot the
		// Mouse, and at i = 20 it is offered again.
		for (int i = 0; i <= 20; i++) {
			Main.close();
			start();
			await(() -> BanerManager.instance.baners.size() == 4);
			Main.instance.tvValerian.performClick();
			assertEquals(i < 20 ? "Try Spot the Mouse" : "Play Find the Dog!\nFree",
					((Button) CatDialog.instance.findViewById(R.id.dialogValerian_btnInstallFriendGame)).getText().toString());
		}
	}
}
