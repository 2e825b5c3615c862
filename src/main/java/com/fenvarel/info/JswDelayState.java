package com.fenvarel.info;

import com.p2p.pppp_api.JswGatewayBase;

/**
 * A delay of the gateway: the time it ends. Data of its reply, 4 bytes, little-endian: target
 * time (unsigned int, seconds since the epoch). A new state has target time 0 (no delay running).
 */
class JswDelayState {

    long targetTime;

    /**
     * Returns null for a null or short buffer.
     */
    static <T extends JswDelayState> T parse(byte[] data, T state) {
        if (data == null || data.length < 4) {
            return null;
        }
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
        return getClass().getSimpleName() + "{targetTime=" + targetTime + "}";
    }
}
