package com.p2p.pppp_api;

/**
 * One gateway message read by p2pcmd: the header and the payload. The object is reused for every
 * message; setData keeps the given buffer (not a copy), of which the first size bytes are valid.
 */
public class JswP2PGatewayReadResult {

    private final JswP2PGatewayHeader header = new JswP2PGatewayHeader();
    private byte[] dataBuf = new byte[0];
    private int dataSize = 0;

    public JswP2PGatewayHeader getHeader() {
        return header;
    }

    public byte[] getDataBuf() {
        return dataBuf;
    }

    public int getDataSize() {
        return dataSize;
    }

    public void setData(byte[] buf, int size) {
        this.dataBuf = buf;
        this.dataSize = size;
    }
}
