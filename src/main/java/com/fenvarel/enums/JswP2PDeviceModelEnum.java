package com.fenvarel.enums;

/**
 * Kind of device behind a P2P session.
 */
public enum JswP2PDeviceModelEnum {
	JSW_P2P_DEVICE_GATEWAY,
	;
}
