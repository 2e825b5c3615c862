/*
 * Decodes one arm table record from a reply buffer at a given offset. setData rejects a null or
 * too short buffer and leaves the fields unchanged. The getters return the raw id and the raw flag
 * bits.
 */
package com.p2p.pppp_api;

/**
 * 8-byte record (reply 23): id 0-3, flag 4-7 (bits: 1 arm, 2 part arm, 4 panic, 8 record).
 */
public class JswGatewayArmtable extends JswGatewayBase {

    public static final int LEN_HEAD = 8;
    private int id;
    private int flag;

    public JswGatewayArmtable() {
        super();
    }

    public boolean setData(byte[] data, int start) {
        if (data == null || data.length < start + LEN_HEAD) {
            return false;
        }
        this.id = bytesToInt(data, start, 4);
        this.flag = bytesToInt(data, start + 4, 4);
        return true;
    }

    public int getId() {
        return id;
    }

    public int getFlag() {
        return flag;
    }
}
