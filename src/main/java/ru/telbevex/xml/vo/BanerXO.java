package ru.telbevex.xml.vo;

/**
 * Баннер из baners.xml
 */
public class BanerXO {
	public int priority;
	public String url;
	public int width, height;
	
	/** игру по баннеру уже открывали */
	public boolean isVisited = false;
	/** сколько раз подряд показан */
	public int showCount = 0;
	/** сколько раз запускали игру после открытия баннера */
	public int countOpenedGameAfterLastVisit = 0;
	
	public BanerXO(int priority, String url, int width, int height) {
		// Storage creates visited entries from the url alone, with priority and size 0.
		this.priority = priority;
		this.url = url;
		this.width = width;
		this.height = height;
	}
}
