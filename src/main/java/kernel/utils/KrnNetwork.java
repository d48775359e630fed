package kernel.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Функции для работы с сетью
 */
public class KrnNetwork {
	
	/**
	 * Проверка, есть ли соединение с интернетом
	 * @param activity activity
	 */
	public static boolean isOnline(Activity activity) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = cm.getActiveNetworkInfo();
		// A null active network counts as offline, so devices with no network at all answer false.
		return nInfo != null && nInfo.isConnected();
	}
}
