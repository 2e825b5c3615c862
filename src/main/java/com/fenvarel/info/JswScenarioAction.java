/*
 * Holds the settings of one scenario action as plain fields. Only the target device is fixed at
 * construction. The serial id is read from that device on each call. The flags start false and the
 * preset starts at 0 until callers set them one by one.
 */
package com.fenvarel.info;

import com.fenvarel.ifaces.IJswSubDevice;

/**
 * What a scenario does to one target device: switch on, record, preview, go to preset 1..3
 * (0 none), ring the doorbell.
 */
public class JswScenarioAction {

    /**
     * Final and never null-checked: a null target passes the constructor, but getSerialId then
     * throws a NullPointerException.
     */
    private final IJswSubDevice targetDevice;
    private boolean on;
    private boolean preview;
    private boolean record;
    private int preset;
    private boolean doorbellRing;

    public JswScenarioAction(IJswSubDevice targetDevice) {
        this.targetDevice = targetDevice;
    }

    /**
     * Serial id of the target device.
     */
    public int getSerialId() {
        return targetDevice.getSerialId();
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
    }

    public boolean isPreview() {
        return preview;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    public boolean isRecord() {
        return record;
    }

    public void setRecord(boolean record) {
        this.record = record;
    }

    public int getPreset() {
        return preset;
    }

    /**
     * No range check is made; the value is stored exactly as given.
     */
    public void setPreset(int preset) {
        this.preset = preset;
    }

    public boolean getIsDoorbellRing() {
        return doorbellRing;
    }

    public void setIsDoorbellRing(boolean doorbellRing) {
        this.doorbellRing = doorbellRing;
    }
}
