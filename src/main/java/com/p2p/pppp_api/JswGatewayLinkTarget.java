/*
 * Packs a scenario target into eight bytes and reads it back from an offset inside a larger link
 * buffer. The enable value is kept as raw flag bits, so callers combine or test bits such as 2 for
 * record.
 */
package com.p2p.pppp_api;

/**
 * 8-byte scenario target, following the 12-byte JswGatewayLink header: id 0-3, enable 4-7 (the
 * action flag bits: 1 on, 2 record, 4 preview, 8/16/32 preset 1/2/3, 64 doorbell ring).
 */
public class JswGatewayLinkTarget extends JswGatewayBase {

    public static final int LEN_HEAD = 8;
    private int id;
    private int enable;

    public JswGatewayLinkTarget() {
        super();
    }

    public JswGatewayLinkTarget(int id, int enable) {
        super();
        this.id = id;
        this.enable = enable;
    }

    public byte[] getData() {
        byte[] re = new byte[LEN_HEAD];
        setBytesOfInt(re, 0, this.id);
        setBytesOfInt(re, 4, this.enable);
        return re;
    }

    /**
     * A null or short buffer returns false and keeps the previous id and enable.
     */
    public boolean setData(byte[] data, int start) {
        if (data == null || data.length < start + LEN_HEAD) {
            return false;
        }
        this.id = bytesToInt(data, start, 4);
        this.enable = bytesToInt(data, start + 4, 4);
        return true;
    }

    public int getId() {
        return id;
    }

    public int getEnable() {
        return enable;
    }
}
