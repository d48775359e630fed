package ru.telbevex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;
import com.velronix.android.Tap2_TestGL;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import ru.telbevex.xml.BanerManager;
import ru.telbevex.xml.BanerXMLLoader;
import ru.telbevex.xml.SettingsXMLLoader;

/** The host's part for tests and the start: the server stand-in, Main as Android starts it, time, taps and the GL probe. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class Game {
	static HttpServer server;
	static ActivityController<Main> main;

	/** Serves root (the stand-in's files, stubs/server) on 127.0.0.1 and points the game's server setting at it. */
	public static void serve(Path root) throws IOException {
		// Stops any earlier server, so that only one runs at a time.
		stopServer();
		// Port 0 lets the system pick a free port. The chosen port goes into the property below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The leading slash is dropped, so "/a/b.xml" resolves to root/a/b.xml.
			Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
			byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
			// A missing file gets 404 with no body. A length of -1 means an empty response.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("telbevex.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	public static void stopServer() {
		if (server != null) server.stop(0);
		server = null;
	}

	/** Each test begins with the server stand-in up. */
	@Before
	public void serveStubs() throws IOException {
		serve(Paths.get("stubs/server"));
	}

	/** Starts Main as a fresh process would: the earlier game ended, the loaders' static state cleared. */
	public static ActivityController<Main> start() throws IOException, ReflectiveOperationException, InterruptedException {
		end();
		// These static flags outlive an activity within one JVM. Resetting them makes the loaders
		// run again.
		SettingsXMLLoader.isLoaded = SettingsXMLLoader.isLoading = BanerXMLLoader.isLoaded = false;
		BanerManager.instance = new BanerManager();
		// The field is private static, so it is cleared through reflection.
		Field loadFirstImages = SettingsXMLLoader.class.getDeclaredField("loadFirstImagesTask");
		loadFirstImages.setAccessible(true);
		loadFirstImages.set(null, null);
		return main = Robolectric.buildActivity(Main.class).setup();
	}

	/** Ends the game started last, as Android ends an activity. */
	public static void end() throws InterruptedException {
		// Android's order. Pausing also makes Storage save.
		if (main != null) main.pause().stop().destroy();
		main = null;
		// a fresh process starts with no loader thread of an earlier one
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().matches("loadXmlThread|BanerXMLLoaderThread")) thread.join();
	}

	@After
	public void endGame() throws InterruptedException {
		end();
		stopServer();
	}

	/** Starts Main and runs it until the first level is loaded and the wait dialog has closed. */
	public static Main play() throws IOException, ReflectiveOperationException, InterruptedException {
		start();
		// Waits for the settings, then 9 seconds of game clock for the first level and the wait
		// dialog.
		await(() -> !SettingsXMLLoader.isLoading);
		run(9);
		return Main.instance;
	}

	/** Lets the game run for the given seconds of its clock, giving the loader threads real time too. */
	public static void run(double seconds) {
		// Ten steps per second of clock, each 100 ms on the main looper and 10 ms of real time.
		// run(2) is 20 steps.
		for (int i = 0; i < seconds * 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets the game run until done holds, failing after a minute. */
	public static void await(BooleanSupplier done) {
		for (int i = 0; !done.getAsBoolean(); i++) {
			// 600 steps of 0.1 s each is 60 seconds of game clock.
			if (i == 600) throw new AssertionError("timed out");
			run(0.1);
		}
	}

	public static ViewWork viewWork() {
		return (ViewWork) ((ViewGroup) Main.instance.findViewById(R.id.main_container)).getChildAt(0);
	}

	/** Taps the preview where it shows the point (x, y) of the level, which the zoom puts in the view's centre. */
	public static void zoom(int x, int y) throws InterruptedException {
		ViewWork view = viewWork();
		// Robolectric draws no frames: the host draws the preview the player sees
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		// Fit scale. A 960×1280 level in a 480×800 view gives min(0.5, 0.625) = 0.5.
		double rate = Math.min((double) view.getWidth() / view.bitmap.getWidth(), (double) view.getHeight() / view.bitmap.getHeight());
		// With that scale, (690, 930) maps to (0 + 345, 80 + 465) = (345, 545).
		tap((float) ((view.getWidth() - view.bitmap.getWidth() * rate) / 2 + x * rate),
				(float) ((view.getHeight() - view.bitmap.getHeight() * rate) / 2 + y * rate));
		// the zoomed picture takes answers after its 0.7 s guard
		Thread.sleep(750);
	}

	/** Taps the view's centre. */
	public static void tapCentre() {
		// Integer division: an odd width is rounded down.
		tap(viewWork().getWidth() / 2, viewWork().getHeight() / 2);
	}

	/** The layout of the dialog on screen, or 0. */
	public static int dialog() {
		return CatDialog.instance.isShowing() ? CatDialog.instance.currentLayoutResID : 0;
	}

	/** A finger put down at (x, y), moved to (toX, toY) and lifted. */
	public static void touch(float x, float y, float toX, float toY) {
		View view = viewWork();
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// A move is sent only when the point changes, so a tap is just down and up.
		if (x != toX || y != toY) view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, toY, 0));
		// Runs the work that the touch handlers posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void tap(float x, float y) {
		touch(x, y, x, y);
	}

	/** Presses a button of the dialog on screen. */
	public static void press(int buttonId) {
		CatDialog.instance.findViewById(buttonId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The host's part of the GL probe that Tap2Android started: a surface whose renderer is named renderer. */
	public static Tap2_TestGL probe(Intent intent, String renderer) throws ReflectiveOperationException {
		// Robolectric has no GL thread, so the renderer is driven by hand below.
		Tap2_TestGL probe = Robolectric.buildActivity(Tap2_TestGL.class, intent).create().get();
		Field field = Tap2_TestGL.class.getDeclaredField("renderer");
		field.setAccessible(true);
		// The proxy answers glGetString with renderer and returns null for every other call.
		// Methods that return a primitive would throw on that null.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
				(proxy, method, args) -> method.getName().equals("glGetString") ? renderer : null);
		((GLSurfaceView.Renderer) field.get(probe)).onSurfaceCreated(gl, null);
		shadowOf(Looper.getMainLooper()).idle();
		return probe;
	}
}
