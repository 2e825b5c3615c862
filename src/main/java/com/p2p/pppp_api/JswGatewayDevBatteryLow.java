/*
 * Converts a battery-low record in both directions. getData writes id, time and status into a
 * fresh zeroed buffer, so the reserved tail stays zero. setData reads the three values back from
 * an offset.
 */
package com.p2p.pppp_api;

/**
 * 28-byte record (reply 96, payload of command 97): id 0-3, time 4-7 (seconds), status 8-11
 * (1 low, 0 cleared), 12-27 reserved (zero).
 */
public class JswGatewayDevBatteryLow extends JswGatewayBase {

    public static final int LEN_HEAD = 28;
    private int id;
    private int time;
    private int status;

    public JswGatewayDevBatteryLow() {
        super();
    }

    public JswGatewayDevBatteryLow(int id, int time, int status) {
        super();
        this.id = id;
        this.time = time;
        this.status = status;
    }

    public byte[] getData() {
        byte[] re = new byte[LEN_HEAD];
        setBytesOfInt(re, 0, this.id);
        setBytesOfInt(re, 4, this.time);
        setBytesOfInt(re, 8, this.status);
        return re;
    }

    /**
     * Returns false for a null buffer or one with fewer than 28 bytes after start, and keeps the
     * old fields; a record at offset 28 needs 56 bytes.
     */
    public boolean setData(byte[] data, int start) {
        if (data == null || data.length < start + LEN_HEAD) {
            return false;
        }
        this.id = bytesToInt(data, start, 4);
        this.time = bytesToInt(data, start + 4, 4);
        this.status = bytesToInt(data, start + 8, 4);
        return true;
    }

    public int getId() {
        return id;
    }
}
