/*
 * Downloads the game's image settings XML from the server on a background thread, caches it, and
 * turns each item into an ImageVO added to ImageStorage.instance. The static isLoading and
 * isLoaded flags allow one download at a time and send later calls to the cached file. After a
 * parse, the first run schedules ImageStorage.instance.loadFirstImages on tvTime's handler. Each
 * parse ends by calling Main.instance.invalidateProgress.
 */
package ru.telbevex.xml;

import android.content.res.XmlResourceParser;
import android.graphics.Point;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import kernel.utils.KrnDebug;
import kernel.utils.Trace;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import ru.telbevex.ImageStorage;
import ru.telbevex.Main;
import ru.telbevex.Storage;
import ru.telbevex.vo.ImageVO;

public class SettingsXMLLoader {
	public static SettingsXMLLoader instance;
	/**
	 * Set after a successful download and parse; reset when no cached file is found.
	 */
	public static boolean isLoaded = false;
	/**
	 * True while the download thread runs, which stops a second thread from starting.
	 */
	public static boolean isLoading = false;
	/**
	 * Static, so it is created at most once per process; once non-null, it is never scheduled
	 * again.
	 */
	private static Runnable loadFirstImagesTask;
	
	private final File cacheDir;
	
	public SettingsXMLLoader(File cacheDir) {
		this.cacheDir = cacheDir;
		instance = this;
	}
	
	/** Адрес сервера игры; запуск и тесты задают его свойством telbevex.server */
	public static String getServerUrl() {
		// readXML swaps the public image host prefix in the dir attribute for this value, and
		// ImageVO.getPublicUrl maps it back.
		return System.getProperty("telbevex.server", "http://203.0.113.10/app_FindCats_android/");
	}
	
	/** Загружает настроечный файл с сервера */
	public void loadSettingsXML() {
		Trace.log("XMLLoader.loadXML()", this);
		// Both flags are checked, so a call made during a running download reads the cache instead
		// of starting another thread.
		if (!isLoaded && !isLoading) {
			isLoading = true;
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						URL url = new URL(getServerUrl() + "settings.xml?antiCache=" + Math.random());
						HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
						urlConnection.connect();

						// Качаем рядом с кэшем: он заменяется, только когда файл пришёл целиком
						File file = new File(cacheDir, "settings.xml.part");
						FileOutputStream fileOutput = new FileOutputStream(file);
						InputStream inputStream = urlConnection.getInputStream();
						// Equals -1 when the server sends no length; it is only logged beside
						// downloadedSize.
						int totalSize = urlConnection.getContentLength();
						int downloadedSize = 0;
						byte[] buffer = new byte[1024];
						int bufferLength = 0;
						while ((bufferLength = inputStream.read(buffer)) > 0) {
							fileOutput.write(buffer, 0, bufferLength);
							downloadedSize += bufferLength;
						}

						fileOutput.close();
						file.renameTo(new File(cacheDir, "settings.xml"));
						Trace.log("XML load complete", totalSize, downloadedSize);
						
						// readXML is static and fills ImageStorage from this thread.
						readXML(cacheDir, null);			
						Trace.log("XMLLoader.loadXML()run - (Main.instance.tvTime=" + Main.instance.tvTime + ") loadFirstImagesTask=" + loadFirstImagesTask);
						if (loadFirstImagesTask == null) {
							loadFirstImagesTask = new Runnable() {
								@Override
								public void run() {
									ImageStorage.instance.loadFirstImages();
								}
							};
							// postDelayed runs the task on tvTime's UI thread after 1000 ms; when
							// tvTime is null, the task is never posted.
							if (Main.instance.tvTime != null) Main.instance.tvTime.postDelayed(loadFirstImagesTask, 1000);
						}
						isLoaded = true;
					} catch (MalformedURLException e) {
						// MalformedURLException extends IOException, so it is caught first; both
						// paths fall back to the cached file.
						tryLoadFromCacheXML();
						Trace.log("XMLLoader.loadXML().new Runnable() {...}.run() IOException" + KrnDebug.getExceptionInfo(e));
					} catch (final IOException e) {
						Trace.log("XMLLoader.loadXML().new Runnable() {...}.run() IOException" + KrnDebug.getExceptionInfo(e));
						tryLoadFromCacheXML();
					}
					// Cleared after success and after both caught failures, so the next call can
					// start a download.
					isLoading = false;
				}
			}, "loadXmlThread");

			t.start(); // Запустим его
		} else {
			Trace.log("XMLLoader.loadXML() isLoaded=", isLoaded, "; isLoading=" + isLoading);
			tryLoadFromCacheXML();
		}
	}
	
	private void tryLoadFromCacheXML() {
		Trace.log("XMLLoader.tryLoadFromCacheXML()");
		File file = new File(cacheDir, "settings.xml");
		// Without a cached file, isLoaded is forced false.
		if (file.exists()) readXML(cacheDir, null);
		else			   isLoaded = false;
	}
		
	// *****************************************************************************************************************************************
	public static void readXML(File cacheDir, XmlResourceParser settingsXML) {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(false);
			XmlPullParser xpp = factory.newPullParser();
			File file = new File(cacheDir, "settings.xml");
			if (settingsXML == null) try {xpp.setInput(new FileReader(file));} catch (XmlPullParserException e) {e.printStackTrace();}
			else					 xpp = settingsXML;
			
			int eventType = xpp.getEventType();
			Trace.log("XMLLoader.readXML()", file.length(), xpp.getLineNumber());
			
			// Items that come before any images tag get an empty prefix.
			String rootPath = "";
			String url = "";

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if (xpp.getName().compareTo("images") == 0) {
						// Example: dir "P/img/" with item name "a.jpg" gives the url
						// "P/img/a.jpg", after the public prefix has been replaced.
						rootPath = xpp.getAttributeValue(null, "dir").replace("http://catsite.example/", getServerUrl());
					} else if (xpp.getName().compareTo("item") == 0) {
						url = xpp.getAttributeValue(null, "name");
						String find = xpp.getAttributeValue(null, "find");
						int x = Integer.parseInt(xpp.getAttributeValue(null, "x"));
						int y = Integer.parseInt(xpp.getAttributeValue(null, "y"));
						int width = Integer.parseInt(xpp.getAttributeValue(null, "width"));
						int height = Integer.parseInt(xpp.getAttributeValue(null, "height"));
						
						// isLocal is true only when a resource parser was passed in, so
						// getLocalPath uses the built-in content path instead of the cache.
						ImageVO vo = new ImageVO(rootPath + url, new Point(x, y), width, height, find, settingsXML != null);
						Storage.instance.loadImageData(vo);
						// loadImageData runs for duplicates too, but only the first ImageVO for
						// each URL joins images.
						if (ImageStorage.instance.getImageVOByURL(vo.url) == null) ImageStorage.instance.images.add(vo);
						else																 Trace.log("XMLLoader.readXML - (vo.url=" + vo.url + ") exists!");
					}
				}

				eventType = xpp.next();
			}
			
			// Logs the name of the last item read.
			Trace.log("XMLLoader.readXML()", url);
		} catch (XmlPullParserException e) {
			// Every failure is only logged; items added before it remain in ImageStorage.
			Trace.logExceptionAndPrintStackTrace(e);
		} catch (ArrayIndexOutOfBoundsException e) {
			Trace.logExceptionAndPrintStackTrace(e);
		} catch (FileNotFoundException e) {
			Trace.logExceptionAndPrintStackTrace(e);
		} catch (IOException e) {
			Trace.logExceptionAndPrintStackTrace(e);
		} catch (Exception e) {
			Trace.logExceptionAndPrintStackTrace(e);
		}
		// Runs after success and failure alike.
		Main.instance.invalidateProgress();
	}

}
