/*
 * Converts a JswSchedule to and from its record with two static methods. The four time fields take
 * a single byte each, while id and devId take four bytes each.
 */
package com.p2p.pppp_api;

import com.fenvarel.enums.WeekdayEnum;
import com.fenvarel.info.JswSchedule;

/**
 * 16-byte schedule record (reply 48, payload of commands 46 and 47): id 0-3, devId 4-7,
 * startHour 8, startMinute 9, endHour 10, endMinute 11 (one byte each), repeat 12 (bit i set when
 * WeekdayEnum.getInstance(i) repeats, i = 0..6), active 13 (1/0), 14-15 reserved (zero).
 */
public class JswGatewaySchedule extends JswGatewayBase {

    public static final int LEN_HEAD = 16;

    public static byte[] getData(JswSchedule schedule) {
        byte[] re = new byte[LEN_HEAD];
        setBytesOfInt(re, 0, schedule.getId());
        setBytesOfInt(re, 4, schedule.getDevId());
        // Each cast keeps only the low eight bits, which holds hours 0..23 and minutes 0..59
        // unchanged.
        re[8] = (byte) schedule.getStartHour();
        re[9] = (byte) schedule.getStartMinute();
        re[10] = (byte) schedule.getEndHour();
        re[11] = (byte) schedule.getEndMinute();
        int repeat = 0;
        // For example, a schedule that repeats on the days returned for 0 and 2 gets repeat = 1 |
        // 4 = 5.
        for (int i = 0; i < 7; i++) {
            if (schedule.getRepeat(WeekdayEnum.getInstance(i))) {
                repeat |= 1 << i;
            }
        }
        re[12] = (byte) repeat;
        re[13] = (byte) (schedule.isActive() ? 1 : 0);
        return re;
    }

    /**
     * Reads without a length check, so data must hold at least start + 14 bytes; indexing past the
     * end throws an ArrayIndexOutOfBoundsException.
     */
    public static JswSchedule parseData(byte[] data, int start) {
        JswSchedule sch = new JswSchedule();
        sch.setId(bytesToInt(data, start, 4));
        sch.setDevId(bytesToInt(data, start + 4, 4));
        // Java bytes are signed, so any byte above 127 would read back as negative; hour and
        // minute values come back unchanged.
        sch.setStartHour(data[start + 8]);
        sch.setStartMinute(data[start + 9]);
        sch.setEndHour(data[start + 10]);
        sch.setEndMinute(data[start + 11]);
        for (int i = 0; i < 7; i++) {
            sch.setRepeat(WeekdayEnum.getInstance(i), (data[start + 12] & (1 << i)) != 0);
        }
        sch.setActive(data[start + 13] != 0);
        return sch;
    }
}
