/*
 * Converts between the network record and JswGatewayNetInfo with two static methods; no state is
 * kept between calls.
 */
package com.p2p.pppp_api;

import com.fenvarel.info.JswGatewayNetInfo;

/**
 * 68-byte network record (reply 57, payload of command 56): dhcp 0-3 (1/0), then zero-padded
 * text: ip 4-19, mask 20-35, gateway 36-51, dns 52-67.
 */
public class JswGatewayNet extends JswGatewayBase {

    public static final int LEN_HEAD = 68;

    public static JswGatewayNetInfo setData(byte[] data) {
        if (data == null || data.length < LEN_HEAD) {
            return null;
        }
        JswGatewayNetInfo info = new JswGatewayNetInfo();
        // Any non-zero word means DHCP is on.
        info.setDHCP(bytesToInt(data, 0, 4) != 0);
        info.setIp(bytesToString(data, 4, 16));
        info.setMask(bytesToString(data, 20, 16));
        info.setGateway(bytesToString(data, 36, 16));
        info.setDns(bytesToString(data, 52, 16));
        return info;
    }

    /**
     * Each text field goes into 16 bytes at its offset, and unused bytes of the new buffer stay
     * zero. info must not be null.
     */
    public static byte[] getData(JswGatewayNetInfo info) {
        byte[] re = new byte[LEN_HEAD];
        setBytesOfInt(re, 0, info.isDHCP() ? 1 : 0);
        setBytesOfString(re, 4, info.getIp(), 16);
        setBytesOfString(re, 20, info.getMask(), 16);
        setBytesOfString(re, 36, info.getGateway(), 16);
        setBytesOfString(re, 52, info.getDns(), 16);
        return re;
    }
}
