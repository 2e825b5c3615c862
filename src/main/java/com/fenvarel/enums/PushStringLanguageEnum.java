package com.fenvarel.enums;

/**
 * Language of the push texts the gateway sends; the code is the gateway's language id
 * (commands 98/99).
 */
public enum PushStringLanguageEnum {
	LAN_ID_ENGLISH(0),
	LAN_ID_GERMAN(1),
	LAN_ID_FRENCH(2),
	LAN_ID_DUTCH(3),
	LAN_ID_SPANISH(4),
	LAN_ID_ITALIAN(5),
	;
	
	private final long type;
	
	PushStringLanguageEnum(long t) {
		type = t;
	}
	
	/**
	 * An unlisted id gives LAN_ID_ENGLISH.
	 */
	public static PushStringLanguageEnum getInstance(int id) {
		for (PushStringLanguageEnum lan : values()) {
			if (lan.type == id) {
				return lan;
			}
		}
		return LAN_ID_ENGLISH;
	}
}
