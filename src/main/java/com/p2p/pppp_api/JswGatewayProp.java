/*
 * Maps the four-byte property record to and from JswGatewayInfo and carries only the version.
 * setData returns null when the buffer is null or shorter than four bytes.
 */
package com.p2p.pppp_api;

import com.fenvarel.info.JswGatewayInfo;

/**
 * 4-byte gateway property record (reply 60, payload of command 61): version 0-3.
 */
public class JswGatewayProp extends JswGatewayBase {

    public static final int LEN_HEAD = 4;

    public static JswGatewayInfo setData(byte[] data) {
        if (data == null || data.length < LEN_HEAD) {
            return null;
        }
        JswGatewayInfo info = new JswGatewayInfo();
        info.setVersion(bytesToInt(data, 0, 4));
        return info;
    }

    public static byte[] getData(JswGatewayInfo info) {
        byte[] re = new byte[LEN_HEAD];
        setBytesOfInt(re, 0, info.getVersion());
        return re;
    }
}
