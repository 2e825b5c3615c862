package com.fenvarel.ifaces;

public interface IJswSubDeviceIpCamObserver {

    /** Adding a listener that is already there changes nothing. */
    void addListener(OnCameraListener listener);

    void removeListener(OnCameraListener listener);
}
