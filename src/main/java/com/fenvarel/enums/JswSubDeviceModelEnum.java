/*
 * Lists gateway sub-device models with numeric codes and converts a received short id into a
 * constant with getInstanceById. Four predicates then say which models can trigger or respond to
 * scenarios, record, or be armed.
 */
package com.fenvarel.enums;

/**
 * JSW GATEWAY 子设备型号枚举
 */
public enum JswSubDeviceModelEnum {
	UNKNOWN(0),
	
	SIREN_INDOOR (1),
	SIREN_OUTDOOR (2),
	POWER_SWITCH (3),
	
	MOTION_SENSOR (4),
	DOOR_SENSOR (5),
	TEMPERATURE (7),
	REMOTE_KEY (8),
	
	SMOKE_SENSOR (9),
	ACCELERO_METER (10),
	WATER_LEVEL (11),
	KEYPAD_JSW (12),
	
	IPCAM (13),
	GATEWAY (14),
	
	NEST_SMOKE (200),
	NEST_THERMOSTAT (201),
	
	MCU(256),
	;
	
	private final long type;
	
	JswSubDeviceModelEnum(long t) {
		type = t;
	}
	
	public long getType() {
		return type;
	}
	
	/**
	 * Only ids 1-5, 7-14, 200 and 201 map to a model. Id 6, MCU's 256, negative values and every
	 * other id give UNKNOWN, so the method never returns null.
	 */
	public static JswSubDeviceModelEnum getInstanceById(short id) {
		JswSubDeviceModelEnum ret = UNKNOWN;
		
		switch (id) {
		case 1: { ret = SIREN_INDOOR; break; }
		case 2: { ret = SIREN_OUTDOOR; break; }
		case 3: { ret = POWER_SWITCH; break; }
		case 4: { ret = MOTION_SENSOR; break; }
		case 5: { ret = DOOR_SENSOR; break; }
		case 7: { ret = TEMPERATURE; break; }
		case 8: { ret = REMOTE_KEY; break; }
		case 9: { ret = SMOKE_SENSOR; break; }
		case 10: { ret = ACCELERO_METER; break; }
		case 11: { ret = WATER_LEVEL; break; }
		case 12: { ret = KEYPAD_JSW; break; }
		case 13: { ret = IPCAM; break; }
		case 14: { ret = GATEWAY; break; }
		case 200: { ret = NEST_SMOKE; break; }
		case 201: { ret = NEST_THERMOSTAT; break; }
		default: { ret = UNKNOWN; break; }
		}
		
		return ret;
	}
	
	/**
	 * Triggers are motion sensors and IP cameras. The responders in the next method are the two
	 * sirens, IP cameras and power switches, so an IP camera counts as both.
	 */
	public static boolean isSupportScenarioTrigger(JswSubDeviceModelEnum type) {
		return MOTION_SENSOR == type || IPCAM == type;
	}
	
	public static boolean isSupportScenarioResponser(JswSubDeviceModelEnum type) {
		return SIREN_INDOOR == type || SIREN_OUTDOOR == type || IPCAM == type || POWER_SWITCH == type;
	}
	
	public static boolean isSupportRecord(JswSubDeviceModelEnum type) {
		return IPCAM == type; 
	}
	
	public static boolean isSupportArm(JswSubDeviceModelEnum type) {
		return (SIREN_INDOOR == type || SIREN_OUTDOOR == type || DOOR_SENSOR == type || POWER_SWITCH == type);
	}
}
