package kernel.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Функции для отладки
 */
public class KrnDebug {
	
	/**
	 * Текст исключения вместе со стеком вызовов
	 */
	public static String getExceptionInfo(Exception e) {
		StringWriter writer = new StringWriter();
		// printStackTrace writes the exception text, its causes and every stack frame into the
		// buffer.
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
