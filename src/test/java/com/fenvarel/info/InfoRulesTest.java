/*
 * Checks two record rules on their own: a schedule accepts only real clock times with the start
 * strictly before the end, and an alarm state is read from a little-endian buffer as a type code
 * followed by an unsigned 32-bit active time.
 */
package com.fenvarel.info;

import static org.junit.Assert.*;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class InfoRulesTest {

    /**
     * Builds a schedule from a start and an end hour and minute, and returns whether it reports a
     * correct time range.
     */
    private static boolean range(int sh, int sm, int eh, int em) {
        JswSchedule s = new JswSchedule();
        s.setStartHour(sh);
        s.setStartMinute(sm);
        s.setEndHour(eh);
        s.setEndMinute(em);
        return s.isCorrectTimeRange();
    }

    @Test
    public void scheduleTimeRangeNeedsValidTimesStartBeforeEnd() {
        assertTrue(range(8, 30, 17, 45));
        assertTrue(range(0, 0, 23, 59));
        // The first two cases fail because start equals end or comes after it; the last three fail
        // on an hour of 24, a minute of 60 and a negative hour.
        assertFalse(range(8, 30, 8, 30));
        assertFalse(range(17, 0, 8, 0));
        assertFalse(range(8, 0, 24, 0));
        assertFalse(range(8, 0, 9, 60));
        assertFalse(range(-1, 0, 9, 0));
    }

    /**
     * Writes type and then time as little-endian ints into a 16-byte buffer and keeps the first
     * len bytes: 8 gives the bare pair, 16 adds eight zero bytes, and 7 cuts the time short.
     */
    private static byte[] siren(int type, int time, int len) {
        ByteBuffer b = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(type).putInt(time);
        byte[] out = new byte[len];
        System.arraycopy(b.array(), 0, out, 0, len);
        return out;
    }

    @Test
    public void alarmStateReadsTypeAndUnsignedActiveTime() {
        JswAlarmState s = JswAlarmState.parseData(siren(5, 0x80000001, 16)); // padded reply buffer
        assertSame(JswAlarmState.STATUS.INVASION, s.getAlarmType());
        // 0x80000001 is negative as a Java int, so expecting the long 2147483649 shows the time is
        // read unsigned.
        assertEquals(0x80000001L, s.getActiveTime());
        s = JswAlarmState.parseData(siren(2, 1700000000, 8));
        assertSame(JswAlarmState.STATUS.FIRE, s.getAlarmType());
        assertEquals(1700000000L, s.getActiveTime());
        s = JswAlarmState.parseData(siren(9, 60, 8));
        assertSame(JswAlarmState.STATUS.UNKNOWN, s.getAlarmType());
        assertEquals(60, s.getActiveTime());
        // A 7-byte buffer, one byte short of type plus time, and null both give UNKNOWN with a
        // time of 0.
        for (byte[] none : new byte[][]{siren(1, 60, 7), null}) {
            s = JswAlarmState.parseData(none);
            assertSame(JswAlarmState.STATUS.UNKNOWN, s.getAlarmType());
            assertEquals(0, s.getActiveTime());
        }
    }
}
