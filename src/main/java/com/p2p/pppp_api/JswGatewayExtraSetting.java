/*
 * Reads and writes the daylight saving flag. parseData builds a new object from a reply and
 * returns null when fewer than four bytes arrive. getData encodes the current flag for sending.
 */
package com.p2p.pppp_api;

/**
 * 4-byte extra setting record (reply 94, payload of command 95): daylightSaving 0-3 (1/0).
 */
public class JswGatewayExtraSetting extends JswGatewayBase {

    public static final int LEN_HEAD = 4;
    private boolean daylightSaving;

    public JswGatewayExtraSetting() {
        super();
    }

    public static JswGatewayExtraSetting parseData(byte[] data) {
        if (data == null || data.length < LEN_HEAD) {
            return null;
        }
        JswGatewayExtraSetting re = new JswGatewayExtraSetting();
        // Any non-zero value reads as on, not only 1.
        re.daylightSaving = bytesToInt(data, 0, 4) != 0;
        return re;
    }

    public void setDaylightSaving(boolean daylightSaving) {
        this.daylightSaving = daylightSaving;
    }

    public byte[] getData() {
        byte[] re = new byte[LEN_HEAD];
        setBytesOfInt(re, 0, this.daylightSaving ? 1 : 0);
        return re;
    }
}
