package com.fenvarel.info;

/**
 * Gateway properties (reply 60, command 61): the firmware version.
 */
public class JswGatewayInfo {

    private int version;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
