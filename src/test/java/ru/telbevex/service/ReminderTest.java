/*
 * Checks the bonus reminder under Robolectric: a boot broadcast to CatBroadReceiv must start
 * CatService. The service, driven by the lastVisit time in the storage preferences, must post at
 * most one notification a day and only on a Friday or a Tuesday. Its checks run on java.util.Timer
 * threads, counted by name before the service starts and after it is destroyed.
 */
package ru.telbevex.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import ru.telbevex.Main;
import ru.telbevex.R;

/** The bonus reminder: the receiver starts CatService, which notifies of a waiting Friday or Tuesday bonus. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
	@Test
	public void aBroadcastStartsTheService() {
		Application app = RuntimeEnvironment.getApplication();
		new CatBroadReceiv().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(CatService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	/**
	 * Counts live threads named Timer-, the name java.util.Timer gives its threads by default, so
	 * the test can see a timer appear and go away.
	 */
	static long timers() {
		return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
	}

	@Test
	public void aWaitingFridayOrTuesdayBonusIsNotifiedOnceADay() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A visit just now means no bonus waits, so starting the service posts nothing.
		app.getSharedPreferences("storage", 0).edit().putLong("lastVisit", System.currentTimeMillis()).commit();
		long timers = timers();
		ServiceController<CatService> controller = Robolectric.buildService(CatService.class).create().startCommand(0, 1);
		CatService service = controller.get();
		assertEquals(0, shadowOf(notifications).size());
		// the next check waits on a timer of its own
		assertEquals(timers + 1, timers());

		// visited yesterday: a bonus waits today; only a Friday or a Tuesday one is notified
		app.getSharedPreferences("storage", 0).edit().putLong("lastVisit", System.currentTimeMillis() - 24 * 3600 * 1000).commit();
		// Two checks on the same day must still give at most one notification.
		service.sendNotif();
		service.sendNotif();
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		boolean notified = today == Calendar.FRIDAY || today == Calendar.TUESDAY;
		assertEquals(notified ? 1 : 0, shadowOf(notifications).size());
		if (notified) {
			Notification notification = shadowOf(notifications).getAllNotifications().get(0);
			assertEquals(R.drawable.icon, notification.icon);
			assertEquals(app.getString(R.string.app_title), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			// The text is the notify string filled with 30, and the notification's intent opens
			// Main.
			assertEquals(String.format(app.getString(R.string.dialog_bonus_every_friday_thuesday_notify), 30),
					notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			assertEquals(Main.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		}
		// each check replaced the pending one, and destroy cancels the last
		controller.destroy();
		// Waits up to 50 × 100 ms = 5 s for the cancelled timer thread to end.
		for (int i = 0; i < 50 && timers() > timers; i++) Thread.sleep(100);
		assertEquals(timers, timers());
	}
}
