package kernel.utils;

/**
 * Математические функции
 */
public class KrnMath {
	
	/**
	 * Лежит ли value между min и max, включая границы
	 */
	public static boolean isBetween(double value, double min, double max) {
		// Both bounds are inclusive. With min > max, or a NaN value, the result is always false.
		return value >= min && value <= max;
	}
}
