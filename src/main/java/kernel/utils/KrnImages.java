package kernel.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Функции для работы с изображениями
 */
public class KrnImages {
	
	/**
	 * Returns null when the asset cannot be opened; a stream that cannot be decoded also yields
	 * null. The stream is closed once decoded.
	 */
	public static Bitmap getBitmapFromAsset(Context context, String strName) {
		Bitmap bitmap = null;
		AssetManager assetManager = context.getAssets();
	 
		InputStream istr;
		try {
			istr = assetManager.open(strName);
			BitmapFactory.Options decodingOptions = new BitmapFactory.Options();
			decodingOptions.inDither = false;
			decodingOptions.inPurgeable = true;
			decodingOptions.inInputShareable = true;
			// A 32 KB scratch buffer for the decoder, so it does not have to allocate its own.
			decodingOptions.inTempStorage = new byte[32 * 1024];
			
			bitmap = BitmapFactory.decodeStream(istr, null, decodingOptions);
			istr.close();
			
		} catch (IOException e) {
			// nothing
		}
	 
		return bitmap;
	}
}
