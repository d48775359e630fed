/*
 * Value object for one bonus: a type id, its amount, and message and notify texts that act as
 * format patterns filled with the amount.
 */
package ru.telbevex.vo;

public class BonusVO {
	public static final int NONE = -1;
	public static final int EVERY_DAY = 1;
	public static final int VALUE_EVERY_DAY = 20;
	public static final int EVERY_HOUR = 2;
	public static final int VALUE_EVERY_HOUR = 10;
	public static final int EVERY_FRIDAY = 3;
	public static final int VALUE_EVERY_FRIDAY = 30;
	public static final int EVERY_TUESDAY = 4;
	public static final int VALUE_EVERY_TUESDAY = 30;
	
	public int id = NONE;
	public int value = 0;
	public String message = "";
	public String notify = "";

	public BonusVO(int id, int value, String message, String notify) {
		this.id = id;
		this.value = value;
		this.message = message;
		this.notify = notify;
	}

	/** возвращает сообщение в нужно формате */
	public String getFormatMessage() {
		// The message is a format pattern; for example "Get %d" with value 30 gives "Get 30", and
		// an empty message stays empty.
		return String.format(message, value);
	}
	
	/** возвращает сообщение в нужно формате */
	public String getFormatNotify() {
		return String.format(notify, value);
	}

}
