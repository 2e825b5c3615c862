package com.fenvarel.info;

/**
 * Gateway properties (reply 60, command 61), as JswGatewayProp reads and writes them.
 */
public class JswGatewayInfo {

    private int version;

    /**
     * Firmware version number.
     */
    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
