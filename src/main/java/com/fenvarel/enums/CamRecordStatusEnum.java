package com.fenvarel.enums;

/**
 * SD-card recording state of a camera.
 */
public enum CamRecordStatusEnum {
	UNKNOWN(0),
	IDLE(1),
	RECORDING(2),
	FORMATING(3),
	NO_SDCARD(4),
	;
	
	private final long type;
	
	CamRecordStatusEnum(long t) {
		type = t;
	}
	
	public long getType() {
		return type;
	}
}
