package ru.telbevex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.telbevex.xml.BanerManager;
import ru.telbevex.xml.BanerXMLLoader;
import ru.telbevex.xml.SettingsXMLLoader;

/** The host's part for tests and the start: the server stand-in, Main as Android starts it, time, taps and the GL probe. */
public class Game {
	public static HttpServer server;

	/** Serves root (the stand-in's files, stubs/server) on 127.0.0.1 and points the game's server setting at it. */
	public static void serve(Path root) throws IOException {
		stopServer();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
			byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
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

	/** Starts Main as a fresh process would: the loaders' static state cleared, the stand-in up. */
	public static ActivityController<Main> start() throws IOException {
		if (server == null) serve(Paths.get("stubs/server"));
		SettingsXMLLoader.isLoaded = SettingsXMLLoader.isLoading = BanerXMLLoader.isLoaded = false;
		BanerManager.instance = new BanerManager();
		return Robolectric.buildActivity(Main.class).setup();
	}

	/** Lets the game run for the given seconds of its clock, giving the loader threads real time too. */
	public static void run(double seconds) {
		for (int i = 0; i < seconds * 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(15);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static ViewWork viewWork() {
		return (ViewWork) ((ViewGroup) Main.instance.findViewById(R.id.main_container)).getChildAt(0);
	}

	/** A finger put down at (x, y), moved to (toX, toY) and lifted. */
	public static void touch(float x, float y, float toX, float toY) {
		View view = viewWork();
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		if (x != toX || y != toY) view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, toY, 0));
		run(0.2);
	}

	public static void tap(float x, float y) {
		touch(x, y, x, y);
	}

	/** Presses a button of the dialog on screen. */
	public static void press(int buttonId) {
		CatDialog.instance.findViewById(buttonId).performClick();
		run(0.1);
	}

	/** The host's part of the GL probe that Tap2Android started: a surface whose renderer is named renderer. */
	public static Tap2_TestGL probe(Intent intent, String renderer) throws ReflectiveOperationException {
		Tap2_TestGL probe = Robolectric.buildActivity(Tap2_TestGL.class, intent).create().get();
		Field field = Tap2_TestGL.class.getDeclaredField("renderer");
		field.setAccessible(true);
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
				(proxy, method, args) -> method.getName().equals("glGetString") ? renderer : null);
		((GLSurfaceView.Renderer) field.get(probe)).onSurfaceCreated(gl, null);
		run(0.1);
		return probe;
	}
}
