package com.fenvarel.enums;

/**
 * Arm state of the gateway. The codes are those of the gateway state (reply 33) and of the
 * gateway's own status (model 14 in SubDeviceStatusEnum): 0 disarm, 1 arm, 2 part-arm.
 */
public enum DeviceArmTypeEnum {
	DISARM(0),
	ARM(1),
	PARTARM(2),
	;
	
	private final long type;
	
	DeviceArmTypeEnum(long t) {
		type = t;
	}
	
	public long getType() {
		return type;
	}
	
	/**
	 * An unlisted value gives DISARM.
	 */
	public static DeviceArmTypeEnum getInstance(int value) {
		switch (value) {
		case 1: return ARM;
		case 2: return PARTARM;
		default: return DISARM;
		}
	}
}
