package com.fenvarel.info;

import com.p2p.pppp_api.JswGatewayBase;

/**
 * The gateway's alarm: what kind of alarm and since when.
 * Data of the siren-on reply (command 31), 8 bytes, little-endian:
 * bytes 0-3 alarm type (int: 0 UNKNOWN, 1 SOS, 2 FIRE, 3 FLOOD, 4 WARNING, 5 INVASION),
 * bytes 4-7 active time (unsigned int, seconds since the epoch).
 * A new JswAlarmState (no alarm) is UNKNOWN with active time 0.
 */
public class JswAlarmState {

    public enum STATUS {
        UNKNOWN(0),
        SOS(1),
        FIRE(2),
        FLOOD(3),
        WARNING(4),
        INVASION(5),
        ;

        private final int type;

        STATUS(int t) {
            type = t;
        }

        /**
         * An unlisted code gives UNKNOWN.
         */
        public static STATUS getInstance(int type) {
            for (STATUS s : values()) {
                if (s.type == type) {
                    return s;
                }
            }
            return UNKNOWN;
        }
    }

    public static final int LEN = 8;

    private STATUS alarmType = STATUS.UNKNOWN;
    private long activeTime;

    /**
     * A null or short buffer gives the no-alarm state.
     */
    public static JswAlarmState parseData(byte[] data) {
        JswAlarmState state = new JswAlarmState();
        if (data != null && data.length >= LEN) {
            state.alarmType = STATUS.getInstance(JswGatewayBase.bytesToInt(data, 0, 4));
            state.activeTime = JswGatewayBase.bytesToLong(data, 4, 4);
        }
        return state;
    }

    public STATUS getAlarmType() {
        return alarmType;
    }

    /**
     * Seconds since the epoch.
     */
    public long getActiveTime() {
        return activeTime;
    }

    @Override
    public String toString() {
        return "JswAlarmState{" + alarmType + ", activeTime=" + activeTime + "}";
    }
}
