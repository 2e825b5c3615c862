package com.fenvarel.camera.p2p.extend;

/**
 * One PTZ preset slot of a camera: whether a position is stored in it.
 */
public class SensorInfo {

    private boolean enable;

    public SensorInfo(boolean enable) {
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }

    public void enablePosition(boolean enable) {
        this.enable = enable;
    }
}
