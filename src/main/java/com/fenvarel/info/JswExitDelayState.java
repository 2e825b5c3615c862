package com.fenvarel.info;

import com.p2p.pppp_api.JswGatewayBase;

/**
 * The gateway's exit delay: the time it ends.
 * Data of reply 27, 4 bytes, little-endian: bytes 0-3 target time (unsigned int, seconds since
 * the epoch). A new state has target time 0 (no delay running).
 */
public class JswExitDelayState {

    public static final int LEN = 4;

    private long targetTime;

    public JswExitDelayState() {
    }

    /**
     * Returns null for a null or short buffer.
     */
    public static JswExitDelayState parseData(byte[] data) {
        if (data == null || data.length < LEN) {
            return null;
        }
        JswExitDelayState state = new JswExitDelayState();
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
        return "JswExitDelayState{targetTime=" + targetTime + "}";
    }
}
