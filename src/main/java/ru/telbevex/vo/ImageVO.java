package ru.telbevex.vo;

import android.graphics.Bitmap;
import android.graphics.Point;

import ru.telbevex.xml.SettingsXMLLoader;

public class ImageVO {
	public String 	url;
	
	/** путь к кэшированному файлу изображения */
	public String 	cachedPath;
	
	/** Кэшированное изображение */
	public Bitmap	bitmap;
	
	public Point 	catPosition;
	public int 		catWidth, catHeight;
	
	public boolean 	isLocal;
	/** признак - изображение уже угадали */
	public boolean 	isComplete = false;
	/** признак - переполучить нельзя (изображение пропущено или произошла ошибка при получении) */
	public boolean  isErrorOnLoading = false;
	/** признак изображение загружается */
	public boolean  isLoading = false;
	/** изображение успешно загружено */
	public boolean  isLoaded = false;
	
	public boolean 	isSkipped = false;
	
	public String find;
	
	public ImageVO(String url, Point catPosition, int catWidth, int catHeight, String find, boolean isLocal) {
		this.url = url;
		this.catPosition = catPosition;
		this.catWidth = catWidth;
		this.catHeight = catHeight;
		this.find = find;
		
		this.isLocal = isLocal;
	}
	
	/** Возвращает content-путь к встроенному или кэшированному изображению */
	public String getLocalPath() {
		// Bundled images resolve by url, cached ones by cachedPath, which must be filled before
		// this is called.
		if (isLocal) return "content://ru.telbevex.content/" + url;
		else		 return "content://ru.telbevex.cache/" + cachedPath;
	}
	
	/** Возвращает публичный Url изображения */
	public String getPublicUrl() {
		// For bundled images only the file name is kept, so "x/a.jpg" becomes ".../embeded/a.jpg".
		// For remote ones the server prefix is swapped back for the public host.
		if (isLocal) return "http://catsite.example/img/embeded/" + url.substring(url.lastIndexOf("/")+1);
		else		 return url.replace(SettingsXMLLoader.getServerUrl(), "http://catsite.example/");
	}
}
