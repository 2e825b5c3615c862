package com.fenvarel.enums;

/**
 * State of a camera event playback.
 */
public enum PlaybackStatusEnum {
	STOPPED,
	;
}
