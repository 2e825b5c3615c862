package com.fenvarel.enums;

/**
 * Session state of a P2P device: NULL before login and after a disconnect, READY once logged in.
 */
public enum DeviceStatusEnum {
	NULL,
	READY,
	;
}
