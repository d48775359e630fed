/*
 * Holds the game's saved state in the private "storage" preferences. load() fills valerian,
 * lastGameSeconds, lastVisit and the list of visited friend games. save() writes the live values
 * from GameManager, ImageStorage and BanerManager back. Per-level flags are keyed by image url and
 * read per image through loadImageData. load() needs BanerManager.instance to exist, and save()
 * needs GameManager.instance and ImageStorage.instance as well.
 */
package ru.telbevex;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.telbevex.vo.ImageVO;
import ru.telbevex.xml.BanerManager;
import ru.telbevex.xml.vo.BanerXO;

/**
 * Сохранённое состояние игры (SharedPreferences)
 */
public class Storage {
	public static Storage instance;
	public Context context;
	private SharedPreferences preferences;
	
	/**
	 * The starting valerian for a first run, the same default that load() uses when nothing is
	 * saved.
	 */
	public int valerian = 30;
	/** секунды уровня, открытого при закрытии игры */
	public int lastGameSeconds = GameManager.MAP_TIME;
	public Calendar lastVisit = Calendar.getInstance();
	
	public Storage(Context context) {
		instance = this;
		this.context = context;
		preferences = context.getSharedPreferences("storage", Context.MODE_PRIVATE);
	}
	
	public void load() {
		valerian = preferences.getInt("valerian", 30);
		lastGameSeconds = preferences.getInt("lastGameSeconds", GameManager.MAP_TIME);
		lastVisit = Calendar.getInstance();
		// With no saved value the default is the current time, so a first run counts as a visit
		// made now.
		lastVisit.setTimeInMillis(preferences.getLong("lastVisit", lastVisit.getTimeInMillis()));
		
		BanerManager.instance.loadedVisitedFriends.clear();
		// Each stored line is the url and the count separated by a tab; an empty preference splits
		// into one empty line, which is skipped.
		for (String line : preferences.getString("visitedFriends", "").split("\n")) {
			if (line.isEmpty()) continue;
			String[] friend = line.split("\t");
			// Placeholder banners carry only the url, with priority and size 0, and are marked
			// visited so save() writes them back.
			BanerXO banerXO = new BanerXO(0, friend[0], 0, 0);
			banerXO.isVisited = true;
			banerXO.countOpenedGameAfterLastVisit = Integer.parseInt(friend[1]);
			BanerManager.instance.loadedVisitedFriends.add(banerXO);
		}
	}
	
	public void save() {
		// The values come from GameManager rather than from this object's fields, so those fields
		// hold only what load() read.
		SharedPreferences.Editor editor = preferences.edit()
				.putInt("valerian", GameManager.instance.valerian)
				.putInt("lastGameSeconds", GameManager.instance.seconds)
				.putLong("lastVisit", System.currentTimeMillis());
		// Each image's two flags are stored under "complete:" and "skipped:" followed by its url,
		// which loadImageData reads back.
		for (ImageVO imageVO : ImageStorage.instance.images) {
			editor.putBoolean("complete:" + imageVO.url, imageVO.isComplete);
			editor.putBoolean("skipped:" + imageVO.url, imageVO.isSkipped);
		}
		
		// посещённые игры из прошлых запусков остаются, даже если baners.xml ещё не загружен
		Map<String, Integer> friends = new LinkedHashMap<String, Integer>();
		// Keyed by url, banners loaded in this run overwrite counts read at start; for example, a
		// url saved with 3 and now visited with 4 is written once, with 4.
		for (BanerXO banerXO : BanerManager.instance.loadedVisitedFriends) friends.put(banerXO.url, banerXO.countOpenedGameAfterLastVisit);
		for (BanerXO banerXO : BanerManager.instance.baners)
			if (banerXO.isVisited) friends.put(banerXO.url, banerXO.countOpenedGameAfterLastVisit);
		StringBuilder visitedFriends = new StringBuilder();
		// Written in the same tab and newline format that load() parses.
		for (Map.Entry<String, Integer> friend : friends.entrySet()) visitedFriends.append(friend.getKey()).append('\t').append(friend.getValue()).append('\n');
		editor.putString("visitedFriends", visitedFriends.toString()).apply();
	}
	
	/**
	 * Writes only valerian and leaves every other key untouched.
	 */
	public void updateValerian() {
		preferences.edit().putInt("valerian", GameManager.instance.valerian).apply();
	}
	
	/**
	 * A url that was never saved reads both flags as false.
	 */
	public void loadImageData(ImageVO vo) {
		vo.isComplete = preferences.getBoolean("complete:" + vo.url, false);
		vo.isSkipped = preferences.getBoolean("skipped:" + vo.url, false);
	}
}
