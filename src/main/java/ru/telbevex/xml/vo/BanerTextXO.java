/*
 * A text banner carrying a label and a font size; the tests show such a banner as the friend-game
 * button's text, hidden once the banner is visited.
 */
package ru.telbevex.xml.vo;

/**
 * Текстовый баннер дружественной игры
 */
public class BanerTextXO extends BanerXO {
	public String text;
	public int fontSize;
	
	public BanerTextXO(int priority, String url, int width, int height, String text, int fontSize) {
		super(priority, url, width, height);
		this.text = text;
		this.fontSize = fontSize;
	}
}
