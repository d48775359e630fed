package kernel.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Класс для вывода и сохранения дебаг-сообщений
 */
public class Trace {
	private static String tag = "Trace";
	
	/**
	 * Инициализация: задаём tag
	 */
	public static void init(String tag) {
		Trace.tag = tag;
	}

	// --------------------------------------------------------------------------------------------------------
	// сохранённые лог-кэш
	// --------------------------------------------------------------------------------------------------------

	private static ArrayList<String> savedLogs = new ArrayList<String>();
	/**
	 * "hh" is the 12-hour clock with no AM/PM marker, so 01:00 and 13:00 print the same.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss:SS", Locale.US);
	
	/**
	 * Сохранить сообщение в память
	 */
	private static void saveLog(Object... msg) {
		// Arrays.deepToString wraps every entry in brackets, even a single message:
		// "03:15:42:07[hello]".
		savedLogs.add(dateFormat.format(new Date()) + Arrays.deepToString(msg));
		//выкидываем старые, чтобы не засорять память
		if (savedLogs.size() > 200) savedLogs.remove(0);
	}

	/**
	 * Получить сохранённые логи
	 * @param lastCount - количество логов, начиная с последних сохранённых
	 */
	public static String getSavedLog(int lastCount) {
		String result = "";
		
		int last = -1;
		// Asking for as many entries as are stored, or more, leaves last at -1 and returns the
		// whole cache. A lastCount of zero or less gives last >= size - 1, so the result is empty.
		if (lastCount < savedLogs.size()) {
			last = savedLogs.size() - lastCount - 1;
		}
		
		//проходимся по массиву с конца
		for (int i = savedLogs.size() - 1; i > last; i--) {
			// Newest first. With 5 entries and lastCount 2, last = 2, so indices 4 and 3 are
			// returned.
			result += savedLogs.get(i) + "\n";
		}
		
		return result;
	}

	// --------------------------------------------------------------------------------------------------------
	// вывод сообщений
	// --------------------------------------------------------------------------------------------------------

	public static void log(String msg) {
		Log.d(tag, msg);
		saveLog(msg);
	}

	public static void log(int msg) {
		Log.d(tag, String.valueOf(msg));
		saveLog(msg);
	}

	public static void log(double msg) {
		Log.d(tag, String.valueOf(msg));
		saveLog(msg);
	}

	public static void log(boolean msg) {
		Log.d(tag, String.valueOf(msg));
		saveLog(msg);
	}

	public static void log(Object... msg) {
		Log.d(tag, Arrays.deepToString(msg));
		saveLog(msg);
	}
	
	/**
	 * Вывод в консоль с сохранением в память
	 */
	public static void console(Object... msg) {
		System.out.println(Arrays.deepToString(msg));
		saveLog(msg);
	}

	public static void logExceptionAndPrintStackTrace(Exception e) {
		// Writes the exception info to logcat and to the in-memory cache, then prints the full
		// trace.
		log(KrnDebug.getExceptionInfo(e));
		e.printStackTrace();
	}
}
