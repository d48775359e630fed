/*
 * Fetches the banner list XML from the game server on a background thread, keeps a copy in the
 * cache directory, and parses it into BanerManager.instance. A failed download falls back to the
 * cached copy, and after a successful download later calls only re-read the cache. Parsing
 * rebuilds the manager's list, restores visited state by URL from loadedVisitedFriends, and sorts
 * the result by priority.
 */
package ru.telbevex.xml;

import android.content.res.XmlResourceParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kernel.utils.KrnDebug;
import kernel.utils.Trace;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import ru.telbevex.xml.vo.BanerAdMobXO;
import ru.telbevex.xml.vo.BanerImageVO;
import ru.telbevex.xml.vo.BanerTextXO;
import ru.telbevex.xml.vo.BanerXO;

public class BanerXMLLoader {
	private final File cacheDir;
	/**
	 * Static, so it is shared by all instances; it is set only after a download and parse both
	 * complete.
	 */
	public static boolean isLoaded = false;
	public static BanerXMLLoader instance;
	
	public BanerXMLLoader(File cacheDir) {
		this.cacheDir = cacheDir;
		instance = this;
	}
	
	public void loadXML() {
		Trace.log("BanerXMLLoader.loadXML()", this);
		if (!isLoaded) {
			// Network and file work run off the calling thread, so readXML fills BanerManager from
			// this thread.
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						// A random query value makes each request URL distinct, so no HTTP cache
						// can answer it.
						URL url = new URL(SettingsXMLLoader.getServerUrl() + "baners.xml?antiCache=" + Math.random());
						HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
						urlConnection.connect();

						// Качаем рядом с кэшем: он заменяется, только когда файл пришёл целиком
						File file = new File(cacheDir, "baners.xml.part");
						FileOutputStream fileOutput = new FileOutputStream(file);
						InputStream inputStream = urlConnection.getInputStream();
						byte[] buffer = new byte[1024];
						int bufferLength = 0;
						// read returns -1 at the end of the stream, which ends the copy.
						while ((bufferLength = inputStream.read(buffer)) > 0) {
							fileOutput.write(buffer, 0, bufferLength);
						}

						fileOutput.close();
						file.renameTo(new File(cacheDir, "baners.xml"));
						
						readXML(cacheDir, null);
						// Set only after parsing, so a failed run leaves the next call downloading
						// again.
						isLoaded = true;
					} catch (final IOException e) {
						Trace.log("XMLLoader.loadXML().new Runnable() {...}.run() IOException" + KrnDebug.getExceptionInfo(e));
						// Covers connection, read and write failures; a cached file from an
						// earlier run is used if present.
						tryLoadFromCacheXML();
					}
				}
			}, "BanerXMLLoaderThread");

			t.start(); // Запустим его
		} else {
			Trace.log("BanerXMLLoader.loadXML() isLoaded=", isLoaded);
			tryLoadFromCacheXML();
		}
	}
	
	private void tryLoadFromCacheXML() {
		Trace.log("BanerXMLLoader.tryLoadFromCacheXML()");
		File file = new File(cacheDir, "baners.xml");
		// Without a cached file, isLoaded is forced false so the next loadXML goes to the network.
		if (file.exists()) readXML(cacheDir, null);
		else			   isLoaded = false;
	}
	
	// *****************************************************************************************************************************************
	public void readXML(File cacheDir, XmlResourceParser settingsXML) {
		BanerManager manager = BanerManager.instance;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(false);
			XmlPullParser xpp = factory.newPullParser();
			File file = new File(cacheDir, "baners.xml");
			// A null parser means the cached baners.xml is read; a missing file throws
			// FileNotFoundException, which is caught below. Otherwise the supplied resource parser
			// replaces the new one.
			if (settingsXML == null) try {xpp.setInput(new FileReader(file));} catch (XmlPullParserException e) {e.printStackTrace();}
			else					 xpp = settingsXML;
			
			int eventType = xpp.getEventType();
			Trace.log("BanerXMLLoader.readXML()", file.length(), xpp.getLineNumber());

			BanerXO banerXO = null;
			// The list is cleared before parsing, so banners from an earlier load never mix with
			// these.
			manager.clear();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if (xpp.getName().compareTo("baners") == 0) {
						// The root tag carries admobPriority and adds one AdMob entry with that
						// priority to the rotation.
						manager.admobPriority = Integer.parseInt(xpp.getAttributeValue(null, "admobPriority"));
						banerXO = new BanerAdMobXO(manager.admobPriority, "", 0, 0); 
						manager.baners.add(banerXO);
					} else if (xpp.getName().compareTo("text") == 0 || xpp.getName().compareTo("image") == 0) {
						String url = xpp.getAttributeValue(null, "url");
						// A missing or non-numeric attribute throws NumberFormatException, caught
						// below; banners added before it stay in the list.
						int priority = Integer.parseInt(xpp.getAttributeValue(null, "priority"));
						int width = Integer.parseInt(xpp.getAttributeValue(null, "width"));
						int height = Integer.parseInt(xpp.getAttributeValue(null, "height"));
						
						if (xpp.getName().compareTo("text") == 0) {
							// A literal backslash-n in the attribute becomes a real line break.
							String text = xpp.getAttributeValue(null, "text").replace("\\n", "\n");
							int fontSize = Integer.parseInt(xpp.getAttributeValue(null, "fontSize"));
							banerXO = new BanerTextXO(priority, url, width, height, text, fontSize);
						} else if (xpp.getName().compareTo("image") == 0) {
							String img = xpp.getAttributeValue(null, "img");
							banerXO = new BanerImageVO(priority, url, width, height, img); 
						}
						
						manager.baners.add(banerXO);
						
						// Copies the visited flag and the games-since-visit counter from a stored
						// visited entry with the same URL, so they survive the list being rebuilt.
						for (int i = 0; i < manager.loadedVisitedFriends.size(); i++) {
							BanerXO loadedFriendXO = manager.loadedVisitedFriends.get(i);
							if (loadedFriendXO.url.equals(banerXO.url) && loadedFriendXO.isVisited) {
								banerXO.isVisited = true;
								banerXO.countOpenedGameAfterLastVisit = loadedFriendXO.countOpenedGameAfterLastVisit;
							}
						}
					}
				}
	
				eventType = xpp.next();
			}
		} catch (Exception e) {
			try { Trace.logExceptionAndPrintStackTrace(e);} catch (Exception e1) { Trace.logExceptionAndPrintStackTrace(e1); }
		}
		
		// Sorting runs even after a parse error and orders whatever was read.
		manager.sort();
	}

}
