package com.fenvarel.info;

import com.p2p.pppp_api.JswGatewayBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The gateway's Nest link: what it does with Nest, its access token and the Nest devices.
 * Data of reply 176 and payload of command 177, little-endian:
 * bytes 0-3 action (int: 0 UNBIND, 1 BIND),
 * bytes 4-259 access token (256 bytes, zero-padded text),
 * bytes 260-263 device count n (int),
 * then n device ids of 64 bytes each (zero-padded text), from byte 264.
 */
public class JswNestInfo {

    public enum ACTION {
        UNBIND,
        BIND,
        ;

        /**
         * An unlisted code gives UNBIND.
         */
        public static ACTION getInstance(int code) {
            return code == 1 ? BIND : UNBIND;
        }
    }

    private static final int LEN_TOKEN = 256;
    private static final int LEN_DEVICE = 64;
    private static final int POS_COUNT = 4 + LEN_TOKEN;
    private static final int LEN_HEAD = POS_COUNT + 4;

    private ACTION action = ACTION.UNBIND;
    private String accessToken = "";
    private final List<String> nestDeviceList = new ArrayList<>();

    public static JswNestInfo newInstance(ACTION action, String accessToken, List<String> nestDeviceList) {
        JswNestInfo info = new JswNestInfo();
        info.action = action == null ? ACTION.UNBIND : action;
        info.accessToken = accessToken == null ? "" : accessToken;
        if (nestDeviceList != null) {
            info.nestDeviceList.addAll(nestDeviceList);
        }
        return info;
    }

    /**
     * Fields past the end of data read as UNBIND, "" and no devices; never returns null.
     */
    public static JswNestInfo parseData(byte[] data) {
        JswNestInfo info = new JswNestInfo();
        if (data == null) {
            return info;
        }
        info.action = ACTION.getInstance(JswGatewayBase.bytesToInt(data, 0, 4));
        info.accessToken = JswGatewayBase.bytesToString(data, 4, LEN_TOKEN);
        int count = JswGatewayBase.bytesToInt(data, POS_COUNT, 4);
        for (int i = 0; i < count && LEN_HEAD + (i + 1) * LEN_DEVICE <= data.length; i++) {
            info.nestDeviceList.add(JswGatewayBase.bytesToString(data, LEN_HEAD + i * LEN_DEVICE, LEN_DEVICE));
        }
        return info;
    }

    public static byte[] toData(JswNestInfo info) {
        int count = info.nestDeviceList.size();
        byte[] data = new byte[LEN_HEAD + count * LEN_DEVICE];
        JswGatewayBase.setBytesOfInt(data, 0, info.action.ordinal());
        JswGatewayBase.setBytesOfString(data, 4, info.accessToken, LEN_TOKEN);
        JswGatewayBase.setBytesOfInt(data, POS_COUNT, count);
        for (int i = 0; i < count; i++) {
            JswGatewayBase.setBytesOfString(data, LEN_HEAD + i * LEN_DEVICE, info.nestDeviceList.get(i), LEN_DEVICE);
        }
        return data;
    }

    public ACTION getAction() {
        return action;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public int getNestDeviceCount() {
        return nestDeviceList.size();
    }

    public List<String> getNestDeviceList() {
        return nestDeviceList;
    }
}
