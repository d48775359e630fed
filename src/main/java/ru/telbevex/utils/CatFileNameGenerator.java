/*
 * Names an image loader disk-cache file after the last path segment of the image URI.
 */
package ru.telbevex.utils;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

import kernel.utils.Trace;

/**
 * Name image file by URL
 */
public class CatFileNameGenerator implements FileNameGenerator {
	@Override
	public String generate(String imageUri) {
		int index = imageUri.lastIndexOf("/");
		if (index == -1) {
			Trace.log("CatFileNameGenerator.generate - (imageUri=" + imageUri + ")");
		}
		// With no slash the whole URI becomes the name; otherwise "a/b.png" gives "/b.png", with
		// the slash kept.
		if(index == -1) index = 0;
		
		return imageUri.substring(index);
	}
}
