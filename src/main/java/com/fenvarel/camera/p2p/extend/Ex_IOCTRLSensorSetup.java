package com.fenvarel.camera.p2p.extend;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the camera's FETCH_SENSOR_LIST reply: one byte per preset slot, non-zero when a position
 * is stored there.
 */
public class Ex_IOCTRLSensorSetup {

    public List<SensorInfo> getStoredPositionList(byte[] data) {
        List<SensorInfo> list = new ArrayList<>();
        for (byte b : data) {
            list.add(new SensorInfo(b != 0));
        }
        return list;
    }
}
