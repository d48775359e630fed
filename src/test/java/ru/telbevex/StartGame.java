/*
 * Starts Main, prints the server property and probes the next started activity, then after run(3)
 * saves PNGs of the main window and any showing dialog under target and prints the time, valerian,
 * progress and wait-dialog state.
 */
package ru.telbevex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** README's start: Main under Robolectric with the server stand-in, until the first level is on screen. */
public class StartGame extends Game {
	@Test
	public void startGame() throws Exception {
		Main main = start().get();
		System.out.println("server stand-in: " + System.getProperty("telbevex.server"));
		probe(shadowOf(main).getNextStartedActivity(), "Robolectric GL");
		run(3);
		screenshot(main.getWindow().getDecorView(), "main.png");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) screenshot(dialog.getWindow().getDecorView(), "dialog.png");
		System.out.println("time: " + main.tvTime.getText() + ", valerian: " + main.tvValerian.getText()
				+ ", progress: " + ((android.widget.TextView) main.findViewById(R.id.main_tvProgress)).getText()
				+ ", wait dialog open: " + CatDialog.instance.isWaitOpened());
	}

	/**
	 * Draws the view into an ARGB_8888 bitmap of its current size, so the view must already be
	 * laid out: a zero width or height makes createBitmap throw.
	 */
	static void screenshot(View view, String name) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/" + name);
	}
}
