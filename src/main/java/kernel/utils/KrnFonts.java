package kernel.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Функции для работы со шрифтами
 */
public class KrnFonts {
	/**
	 * Cache keyed by asset path. HashMap is not synchronized, so call this from one thread only.
	 */
	private static HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();
	
	/**
	 * Шрифт из assets; каждый путь загружается один раз
	 */
	public static Typeface getTypeface(AssetManager assets, String path) {
		Typeface typeface = typefaces.get(path);
		if (typeface == null) {
			typeface = Typeface.createFromAsset(assets, path);
			typefaces.put(path, typeface);
		}
		return typeface;
	}
	
	/**
	 * Задаёт шрифт всем текстовым элементам внутри parent
	 */
	public static void setFont(ViewGroup parent, Typeface typeface) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			// Nested groups are walked recursively. Only TextView leaves get the typeface,
			// including subclasses such as Button.
			if (child instanceof ViewGroup) setFont((ViewGroup) child, typeface);
			else if (child instanceof TextView) ((TextView) child).setTypeface(typeface);
		}
	}
}
