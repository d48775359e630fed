/*
 * An image banner: the base banner's priority, url and size, plus the image path in img.
 */
package ru.telbevex.xml.vo;

/**
 * Баннер-картинка
 */
public class BanerImageVO extends BanerXO {
	public String img;
	
	public BanerImageVO(int priority, String url, int width, int height, String img) {
		super(priority, url, width, height);
		this.img = img;
	}
}
