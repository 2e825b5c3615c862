/*
 * Decodes a raw status byte reported by a gateway sub-device into a status constant, each constant
 * also carrying a numeric code through getType. getInstance reads the status in the context of the
 * device model, given as a P2PGatewayCmdType model code, because the same byte means different
 * things on different devices.
 */
package com.fenvarel.enums;

import com.p2p.pppp_api.P2PGatewayCmdType;

public enum SubDeviceStatusEnum {
	UNKNOWN(0),
	ON(1),
	OFF(2),
	LOCK(3),
	UNLOCK(4),
	MOTION(5),
	TEMPER(6),
	CAMERA(7),
	LOW_BATTERY(9),
	OUT_OF_RANGE(10),
	CONNECTED(80),
	DISCONNECTED(81),
	STREAMING(82),
	RECORD(83),
	SUPERVISION(84),
	
	DISARM(256),
	ARM(257),
	PARTARM(258),
	
	EXITDELAY(259),
	ENTRYDELAY(260),
	
	SERVICE_MODE(261),
	TEST_MODE(262),
	
	PANIC(273),
	MAX(0xFF),
	
	;
	
	private final long type;
	
	SubDeviceStatusEnum(long t) {
		type = t;
	}
	
	public long getType() {
		return type;
	}

	/**
	 * Status 0xAF and 0xA2 are checked before the model, so they mean low battery and supervision
	 * for every model. Otherwise the byte is matched per model: 0x03 is TEMPER on sirens and door
	 * contacts, RECORD on remotes and keypads, and CAMERA on the gateway. Pairs not listed, and
	 * unlisted models, return UNKNOWN.
	 */
	public static SubDeviceStatusEnum getInstance(int model, int status) {
		SubDeviceStatusEnum ret = UNKNOWN;
		
		if (0xAF == status) {
			ret = LOW_BATTERY;
		}
		else if (0xA2 == status) {
			ret = SUPERVISION;
		}
		else {
			switch (model) {
			case P2PGatewayCmdType.TYPE_SIREN_INDOOR:
			case P2PGatewayCmdType.TYPE_SIREN_OUTDOOR: {
				if (0x01 == status) {
					ret = ON;
				}
				else if (0x02 == status) {
					ret = OFF;
				}
				else if (0x03 == status) {
					ret = TEMPER;
				}
				break;
			}
			
			case P2PGatewayCmdType.TYPE_POWER_ADAPTER: {
				if (0x01 == status) {
					ret = ON;
				}
				else if (0x02 == status || 0x00 == status) {
					ret = OFF;
				}
				break;
			}
			
			case P2PGatewayCmdType.TYPE_PIR: {
				if (0x01 == status) {
					ret = MOTION;
				}
				else if (0x02 == status) {
					ret = TEMPER;
				}
				break;
			}
			
			case P2PGatewayCmdType.TYPE_DOORMAG: {
				if (0x01 == status) {
					ret = LOCK;
				}
				else if (0x02 == status) {
					ret = UNLOCK;
				}
				else if (0x03 == status) {
					ret = TEMPER;
				}
				break;
			}
			
			case P2PGatewayCmdType.TYPE_REMOTE_CONTOL:
			case P2PGatewayCmdType.TYPE_KEYPAD_JSW: {
				if (0x01 == status) {
					ret = ARM;
				}
				else if (0x02 == status) {
					ret = DISARM;
				}
				else if (0x03 == status) {
					ret = RECORD;
				}
				else if (0x04 == status) {
					ret = PANIC;
				}
				else if (0x05 == status) {
					ret = TEMPER;
				}
				else if (0x06 == status) {
					ret = PARTARM;
				}
				break;
			}
			
			case P2PGatewayCmdType.TYPE_SMOKE: {
				if (0x01 == status || 0x02 == status) {
					ret = MOTION;
				}
				break;
			}
			
			case P2PGatewayCmdType.TYPE_WATERLEVEL: {
				if (0x02 == status || 0x03 == status) {
					ret = MOTION;
				}
				break;
			}
			
			case P2PGatewayCmdType.TYPE_IPCAM: {
				// Any status other than 1 or 18, including 0, is reported as RECORD.
				ret = ((0x01 == status || 18 == status) ? MOTION : RECORD);
				break;
			}
			
			case P2PGatewayCmdType.TYPE_GATEWAY: {
				// On the gateway, zero is a real state, disarmed, not an unknown value.
				if (0 == status) {
					ret = DISARM;
				}
				else if (0x01 == status) {
					ret = ARM;
				}
				else if (0x02 == status) {
					ret = PARTARM;
				}
				else if (0x03 == status) {
					ret = CAMERA;
				}
				else if (0x05 == status) { // service mode
					ret = SERVICE_MODE;
				}
				else if (0x06 == status) { // test mode
					ret = TEST_MODE;
				}
				else if (0x11 == status) {
					ret = PANIC;
				}
				break;
			}
			
			case P2PGatewayCmdType.TYPE_NEST_SMOKE:
			case P2PGatewayCmdType.TYPE_NEST_THERMOSTAT: {
				// Nest devices report MOTION whatever the status byte.
				ret = MOTION;
				break;
			}
			
			default: {
				break;
			}
			}
		}
		
		
		return ret;
	}
}
