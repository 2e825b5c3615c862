package com.fenvarel.info;

import com.fenvarel.ifaces.IJswSubDevice;

/**
 * A scenario of the gateway: a main (trigger) device and the number of its actions. A scenario
 * without a main device serves as a section header in lists. Sun-triggered scenarios have sun
 * type 1 (sunrise) or 2 (sunset) and a time shift.
 */
public class JswScenario {

    private IJswSubDevice mainDevice;
    private boolean enabled;
    private boolean on;
    private int actionCount;
    private int timeShift;
    private int sunType;

    public IJswSubDevice getMainDevice() {
        return mainDevice;
    }

    public void setMainDevice(IJswSubDevice mainDevice) {
        this.mainDevice = mainDevice;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isON() {
        return on;
    }

    public void setON(boolean on) {
        this.on = on;
    }

    public int getActionCount() {
        return actionCount;
    }

    public void setActionCount(int actionCount) {
        this.actionCount = actionCount;
    }

    public int getTimeShift() {
        return timeShift;
    }

    public void setTimeShift(int timeShift) {
        this.timeShift = timeShift;
    }

    public int getSunType() {
        return sunType;
    }

    public void setSunType(int sunType) {
        this.sunType = sunType;
    }
}
