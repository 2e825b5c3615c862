package com.p2p.pppp_api;

/**
 * 16-byte city record (reply 103, payload of command 104): latitude 0-7, longitude 8-15, each the
 * IEEE 754 bits of a double, low byte first (as setBytesOfDouble writes them).
 */
public class JswGatewayCityInfo extends JswGatewayBase {

    public static final int LEN_HEAD = 16;
    private double latitude;
    private double longitude;

    public JswGatewayCityInfo() {
        super();
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public byte[] getDatabyte() {
        byte[] re = new byte[LEN_HEAD];
        setBytesOfDouble(re, 0, this.latitude);
        setBytesOfDouble(re, 8, this.longitude);
        return re;
    }

    public boolean setData(byte[] data) {
        if (data == null || data.length < LEN_HEAD) {
            return false;
        }
        this.latitude = bytesToDouble(data, 0, 8);
        this.longitude = bytesToDouble(data, 8, 8);
        return true;
    }
}
