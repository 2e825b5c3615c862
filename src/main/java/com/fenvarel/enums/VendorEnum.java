package com.fenvarel.enums;

/**
 * Maker of a sub-device to pair; the gateway pairs its own devices only, so no value is passed.
 */
public enum VendorEnum {
}
