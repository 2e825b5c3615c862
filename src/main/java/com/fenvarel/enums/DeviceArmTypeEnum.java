package com.fenvarel.enums;

/**
 * Arm state of the gateway.
 */
public enum DeviceArmTypeEnum {
	DISARM,
	ARM,
	PARTARM,
	;
	
	/**
	 * Code of the gateway state (reply 33; also the gateway's own status, model 14 in
	 * SubDeviceStatusEnum): 0 DISARM, 1 ARM, 2 PARTARM. An unlisted code gives DISARM.
	 */
	public static DeviceArmTypeEnum getInstance(int value) {
		switch (value) {
		case 1: return ARM;
		case 2: return PARTARM;
		default: return DISARM;
		}
	}
}
