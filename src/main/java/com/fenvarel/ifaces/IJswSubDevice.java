package com.fenvarel.ifaces;

import com.fenvarel.enums.JswSubDeviceModelEnum;
import com.fenvarel.event.JswEventInfo;

/**
 * A device paired to the gateway (sensor, siren, power adapter, camera, or the gateway itself).
 */
public interface IJswSubDevice {
    JswSubDeviceModelEnum getType();
    String getName();
    String getLocation();
    int getSerialId();
    int getRoomId();
    String getCamDid();
    String getCamPassword();
    boolean isInArmList();
    boolean isInPartArmList();
    boolean isInPanicList();
    boolean isInRecordList();
    boolean isConnected();
    boolean isStreaming();
    JswEventInfo toJswEventInfo();
}
