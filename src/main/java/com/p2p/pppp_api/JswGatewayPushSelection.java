package com.p2p.pppp_api;

/**
 * 4-byte push selection record (reply 100, payload of command 101): type 0-3, a bit mask in which
 * bit i is set when entry i of the setting array is non-zero.
 */
public class JswGatewayPushSelection extends JswGatewayBase {

    public static final int LEN_HEAD = 4;

    private int pushSelectionType;

    public JswGatewayPushSelection() {
        super();
    }

    public static int fetchPushSelectionSettingType(int[] pushSelectionSettingArray) {
        int type = 0;
        for (int i = 0; i < pushSelectionSettingArray.length && i < 32; i++) {
            if (pushSelectionSettingArray[i] != 0) {
                type |= 1 << i;
            }
        }
        return type;
    }

    public static byte[] getBytes(int pushSelectionType) {
        byte[] re = new byte[LEN_HEAD];
        setBytesOfInt(re, 0, pushSelectionType);
        return re;
    }

    public int getPushSelectionType() {
        return pushSelectionType;
    }

    public boolean setData(byte[] data) {
        if (data == null || data.length < LEN_HEAD) {
            return false;
        }
        pushSelectionType = bytesToInt(data, 0, 4);
        return true;
    }
}
