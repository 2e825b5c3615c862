/*
 * Translates the push on/off flag between a four-byte record and JswNotificationInfo. Parsing
 * returns null for a short or null buffer. Any non-zero word reads as enabled, while writing uses
 * 1 or 0.
 */
package com.p2p.pppp_api;

import com.fenvarel.info.JswNotificationInfo;

/**
 * 4-byte notification record (reply 50, payload of command 49): enabled 0-3 (1/0).
 */
public class JswGatewayPush extends JswGatewayBase {

    public static final int LEN_HEAD = 4;

    public static JswNotificationInfo parseData(byte[] data) {
        if (data == null || data.length < LEN_HEAD) {
            return null;
        }
        JswNotificationInfo info = new JswNotificationInfo();
        info.setEnabled(bytesToInt(data, 0, 4) != 0);
        return info;
    }

    public static byte[] getData(JswNotificationInfo info) {
        byte[] re = new byte[LEN_HEAD];
        setBytesOfInt(re, 0, info.isEnabled() ? 1 : 0);
        return re;
    }
}
