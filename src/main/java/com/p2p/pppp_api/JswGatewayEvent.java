/*
 * Parses one 16-byte little-endian gateway event record: id, time, status, product type and
 * gateway state. All fields except product type are set only through setData, which leaves the
 * object unchanged when the buffer is too short.
 */
package com.p2p.pppp_api;

public class JswGatewayEvent extends JswGatewayBase {

    /**
     * 4 id + 4 time + 4 status + 2 prodtype + 2 gwstate = 16.
     */
    public static final int LEN_HEAD = 16;
    private int id;
    private long time;
    private int status;
    private short gwstate;
    private short prodtype;

    public JswGatewayEvent() {
        super();
    }

    public int getId() {
        return id;
    }

    public byte[] getIdBytes() {
        byte[] re = new byte[4];

        setBytesOfInt(re, 0, this.id);

        return re;
    }

    /**
     * Returns false for null or for fewer than LEN_HEAD bytes from start, otherwise true.
     */
    public boolean setData(byte[] data, int start) {
        if (data == null || data.length < start + LEN_HEAD) {
            return false;
        }

        int i = start;

        this.id = bytesToInt(data, i, 4);
        i += 4;

        // Time is four bytes read as an unsigned value into a long, so it is never negative.
        this.setTime(bytesToLong(data, i, 4));
        i += 4;

        this.setStatus(bytesToInt(data, i, 4));
        i += 4;

        // Product type comes before gateway state in the data, the reverse of the field
        // declaration order.
        this.setProdtype(bytesToShort(data, i, 2));
        i += 2;

        this.setGwstate(bytesToShort(data, i, 2));
        i += 2;

        return true;

    }

    public long getTime() {
        return time;
    }

    private void setTime(long time) {
        this.time = time;
    }

    public int getStatus() {
        return status;
    }

    private void setStatus(int status) {
        this.status = status;
    }

    public short getGwstate() {
        return gwstate;
    }

    private void setGwstate(short gwstate) {
        this.gwstate = gwstate;
    }

    public short getProdtype() {
        return prodtype;
    }

    public void setProdtype(short prodtype) {
        this.prodtype = prodtype;
    }

}
