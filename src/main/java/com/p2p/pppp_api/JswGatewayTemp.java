package com.p2p.pppp_api;

/**
 * 8-byte temperature record (reply 52): temp 0-3 (tenths of a degree Celsius), humid 4-7 (tenths
 * of a percent relative humidity), signed ints. 235 reads as 23.5.
 */
public class JswGatewayTemp extends JswGatewayBase {

    public static final int LEN_HEAD = 8;
    private int temp;
    private int humid;

    public JswGatewayTemp() {
        super();
    }

    public boolean setData(byte[] data) {
        if (data == null || data.length < LEN_HEAD) {
            return false;
        }
        this.temp = bytesToInt(data, 0, 4);
        this.humid = bytesToInt(data, 4, 4);
        return true;
    }

    public double getTemp() {
        return temp / 10.0;
    }

    public double getHumid() {
        return humid / 10.0;
    }
}
