package com.fenvarel.info;

import com.p2p.pppp_api.JswGatewayBase;

/**
 * The gateway's entry delay: the time it ends.
 * Data of reply 28, 4 bytes, little-endian: bytes 0-3 target time (unsigned int, seconds since
 * the epoch). A new state has target time 0 (no delay running).
 */
public class JswEntryDelayState {

    public static final int LEN = 4;

    private long targetTime;

    public JswEntryDelayState() {
    }

    /**
     * Returns null for a null or short buffer.
     */
    public static JswEntryDelayState parseData(byte[] data) {
        if (data == null || data.length < LEN) {
            return null;
        }
        JswEntryDelayState state = new JswEntryDelayState();
        state.targetTime = JswGatewayBase.bytesToLong(data, 0, 4);
        return state;
    }

    /**
     * Seconds since the epoch.
     */
    public long getTargetTime() {
        return targetTime;
    }

    @Override
    public String toString() {
        return "JswEntryDelayState{targetTime=" + targetTime + "}";
    }
}
