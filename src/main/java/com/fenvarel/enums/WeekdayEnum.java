package com.fenvarel.enums;

/**
 * Days of the week as schedules number them: 0 Sunday .. 6 Saturday.
 */
public enum WeekdayEnum {
	SUNDAY(0),
	MONDAY(1),
	TUESDAY(2),
	WEDNESDAY(3),
	THURSDAY(4),
	FRIDAY(5),
	SATURDAY(6),
	;
	
	private final long type;
	
	WeekdayEnum(long t) {
		type = t;
	}
	
	public long getType() {
		return type;
	}
	
	/**
	 * index 0..6; any other value gives null.
	 */
	public static WeekdayEnum getInstance(int index) {
		return (index >= 0 && index < 7) ? values()[index] : null;
	}
}
