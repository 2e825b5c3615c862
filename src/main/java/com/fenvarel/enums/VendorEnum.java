package com.fenvarel.enums;

/**
 * Maker of a sub-device to pair; the gateway pairs its own (JSW) devices only.
 */
public enum VendorEnum {
	JSW,
	;
}
