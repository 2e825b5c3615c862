/*
 * Maps the siren record to and from JswSirenInfo with two static methods. setData returns a new
 * info, or null when the buffer is null or shorter than 12 bytes. getData writes id, volume and
 * duration into a fresh buffer.
 */
package com.p2p.pppp_api;

import com.fenvarel.info.JswSirenInfo;

/**
 * 12-byte siren property record (reply 63, payload of command 62): id 0-3, volume 4-7,
 * duration 8-11 (seconds).
 */
public class JswGatewaySirenProp extends JswGatewayBase {

    public static final int LEN_HEAD = 12;

    public static JswSirenInfo setData(byte[] data) {
        if (data == null || data.length < LEN_HEAD) {
            return null;
        }
        JswSirenInfo info = new JswSirenInfo();
        info.setId(bytesToInt(data, 0, 4));
        info.setVolume(bytesToInt(data, 4, 4));
        info.setDuration(bytesToInt(data, 8, 4));
        return info;
    }

    public static byte[] getData(JswSirenInfo info) {
        byte[] re = new byte[LEN_HEAD];
        setBytesOfInt(re, 0, info.getId());
        setBytesOfInt(re, 4, info.getVolume());
        setBytesOfInt(re, 8, info.getDuration());
        return re;
    }
}
