/*
 * Encodes gateway records (events, schedules and scenario links) in fixed little-endian layouts
 * and reads them back, some through a framed and encrypted round trip. reply() joins the records,
 * frames them with JswP2PCmd.buildFrame under one fixed key and feeds that frame to readFrame
 * through a lambda reading from the array; the records are then parsed from the decrypted data
 * buffer at each record's offset. Schedule records take 16 bytes and links 12, so the second
 * record of a reply starts at that offset.
 */
package com.p2p.pppp_api;

import static com.fenvarel.enums.JswSubDeviceModelEnum.*;
import static org.junit.Assert.*;

import com.fenvarel.device.JswP2PCmd;
import com.fenvarel.device.JswSubDevice;
import com.fenvarel.enums.WeekdayEnum;
import com.fenvarel.info.JswScenario;
import com.fenvarel.info.JswSchedule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Rules of the records' own code that the gateway jobs (JswP2PGatewayEncryptedTest, through JswP2PGateway's
 * handlers and the stand-in) do not reach: documented bytes, and times the stand-in cannot send.
 */
@RunWith(RobolectricTestRunner.class) // JswGatewayLink logs with android.util.Log
public class JswGatewayRecordsTest {

    /**
     * Sixteen ASCII bytes, the size of an AES-128 key, used both to build and to read every frame.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes();

    /** The records framed and encrypted by p2pcmd, then read back as the read loop does. */
    private static JswP2PGatewayReadResult reply(int cmd, int count, byte[]... recs) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] r : recs) out.write(r);
        byte[] data = out.toByteArray();
        byte[] frame = JswP2PCmd.buildFrame(true, KEY, cmd, count, 0, data, data.length);
        // One-element array so the lambda can move the read position; each read copies exactly the
        // requested size from the frame and reports all of it read.
        int[] pos = {0};
        JswP2PGatewayReadResult res = new JswP2PGatewayReadResult();
        JswP2PCmd.readFrame((buf, off, size, t) -> {
            System.arraycopy(frame, pos[0], buf, off, size);
            pos[0] += size;
            return size;
        }, KEY, res, 1000);
        // The decrypted data must be exactly the joined records, with no padding counted in its
        // size.
        assertEquals(data.length, res.getDataSize());
        return res;
    }

    /**
     * The buffer starts zero-filled, so bytes left unwritten become zero padding up to len.
     */
    private static ByteBuffer le(int len) {
        return ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void eventTimeIsReadUnsigned() {
        JswGatewayEvent e = new JswGatewayEvent();
        // An int 5 and then the time 0xF0000000, which is negative as a Java int.
        assertTrue(e.setData(le(16).putInt(5).putInt(0xF0000000).array(), 0));
        // a time past 2038 stays positive
        assertEquals(0xF0000000L, e.getTime());
    }

    private static String days(JswSchedule s) {
        StringBuilder sb = new StringBuilder();
        for (WeekdayEnum d : WeekdayEnum.values()) if (s.getRepeat(d)) sb.append(d.getType());
        return sb.toString();
    }

    @Test
    public void scheduleRecordsKeepTimesAndRepeatBits() throws Exception {
        JswSchedule s = new JswSchedule();
        s.setId(3);
        s.setDevId(40);
        s.setStartHour(8);
        s.setStartMinute(30);
        s.setEndHour(17);
        s.setEndMinute(45);
        s.setRepeat(WeekdayEnum.MONDAY, true);
        s.setRepeat(WeekdayEnum.SATURDAY, true);
        s.setActive(true);
        byte[] enc = JswGatewaySchedule.getData(s);
        // Traced layout: id 3 and device 40 as ints, then 8, 30, 17, 45 for the times, 0x42 for
        // the repeat days and 1 for active, zero-padded to 16 bytes. 0x42 sets bits 1 and 6, which
        // days() reads back as Monday and Saturday, "16".
        assertArrayEquals(le(16).putInt(3).putInt(40).put(new byte[]{8, 30, 17, 45, 0x42, 1}).array(), enc);
        // 0x7F sets the low seven bits, so every day repeats, and the active byte is 0.
        byte[] everyDayOff = le(16).putInt(4).putInt(41).put(new byte[]{0, 0, 23, 59, 0x7F, 0}).array();
        JswP2PGatewayReadResult r = reply(48, 2, enc, everyDayOff);
        // The second record is read at offset 16, one schedule record after the first.
        JswSchedule a = JswGatewaySchedule.parseData(r.getDataBuf(), 0), b = JswGatewaySchedule.parseData(r.getDataBuf(), 16);
        assertEquals("3/40 8:30-17:45 16 true", a.getId() + "/" + a.getDevId() + " " + a.getStartHour() + ":" + a.getStartMinute()
                + "-" + a.getEndHour() + ":" + a.getEndMinute() + " " + days(a) + " " + a.isActive());
        assertEquals("4/41 0123456 false", b.getId() + "/" + b.getDevId() + " " + days(b) + " " + b.isActive());
    }

    @Test
    public void scenarioLinksReadSunLayoutOnlyForTheSunId() throws Exception {
        JswScenario sun = new JswScenario();
        sun.setMainDevice(new JswSubDevice(GATEWAY, "Sunset", "", 13572468));
        sun.setEnabled(true);
        sun.setTimeShift(-30);
        sun.setSunType(2);
        sun.setActionCount(1);
        JswScenario door = new JswScenario();
        door.setMainDevice(new JswSubDevice(DOOR_SENSOR, "d", "", 21));
        door.setON(true);
        door.setActionCount(2);
        // Both link records travel in one reply with command 19 and a count of 2.
        JswP2PGatewayReadResult r = reply(19, 2, new JswGatewayLink(sun, GATEWAY).getData(), new JswGatewayLink(door, DOOR_SENSOR).getData());
        JswGatewayLink l = new JswGatewayLink();
        assertTrue(l.setData(r.getDataBuf(), 0));
        // The gateway-model scenario brings back its id, enabled flag, sun type 2, time shift -30
        // and one target.
        assertEquals("13572468 true 2 -30 1", l.getId() + " " + l.isEnable() + " " + l.getSunType() + " " + l.getTimeShift() + " " + l.getTargetCount());
        // The door sensor's link is read at offset 12, right after the first link.
        assertTrue(l.setData(r.getDataBuf(), 12));
        assertEquals("21 false true 2", l.getId() + " " + l.isEnable() + " " + l.isOn() + " " + l.getTargetCount());
    }

    @Test
    public void recordsAtAnOffsetNeedAWholeRecordLeft() {
        // Each buffer holds less than one record after its offset: LEN_HEAD plus 10 bytes read
        // from offset 20 leaves only LEN_HEAD minus 10.
        assertFalse(new JswGatewayDev().setData(new byte[JswGatewayDev.LEN_HEAD + 10], 20));
        assertFalse(new JswGatewayLink().setData(new byte[JswGatewayLink.LEN_HEAD + 8], 12));
        assertFalse(new JswGatewayEvent().setData(new byte[JswGatewayEvent.LEN_HEAD + 4], 8));
    }
}
