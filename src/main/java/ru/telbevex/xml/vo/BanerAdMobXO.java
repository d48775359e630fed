/*
 * A banner that adds no fields to the base banner's priority, url and size; only its type tells it
 * apart.
 */
package ru.telbevex.xml.vo;

/**
 * Место баннера AdMob
 */
public class BanerAdMobXO extends BanerXO {
	public BanerAdMobXO(int priority, String url, int width, int height) {
		super(priority, url, width, height);
	}
}
