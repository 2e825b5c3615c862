package com.p2p.pppp_api;

import static com.fenvarel.enums.JswSubDeviceModelEnum.*;
import static com.p2p.pppp_api.JswGatewayBase.*;
import static org.junit.Assert.*;

import com.fenvarel.device.JswP2PCmd;
import com.fenvarel.device.JswSubDevice;
import com.fenvarel.enums.WeekdayEnum;
import com.fenvarel.event.JswEventInfo;
import com.fenvarel.info.JswScenario;
import com.fenvarel.info.JswSchedule;
import com.fenvarel.info.JswZoneInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Replies built by the records (or their documented bytes), read as JswP2PGateway's handlers read them. */
@RunWith(RobolectricTestRunner.class) // JswGatewayLink logs with android.util.Log
public class JswGatewayRecordsTest {

    private static final byte[] KEY = "0123456789abcdef".getBytes();

    /** The records framed and encrypted by p2pcmd, then read back as the read loop does. */
    private static JswP2PGatewayReadResult reply(int cmd, int count, byte[]... recs) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] r : recs) out.write(r);
        byte[] data = out.toByteArray();
        byte[] frame = JswP2PCmd.buildFrame(true, KEY, cmd, count, 0, data, data.length);
        int[] pos = {0};
        JswP2PGatewayReadResult res = new JswP2PGatewayReadResult();
        JswP2PCmd.readFrame((buf, off, size, t) -> {
            System.arraycopy(frame, pos[0], buf, off, size);
            pos[0] += size;
            return size;
        }, KEY, res, 1000);
        assertEquals(data.length, res.getDataSize());
        return res;
    }

    private static ByteBuffer le(int len) {
        return ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void devTreeRecordsAreReadAtTheirOffsets() throws Exception {
        ByteBuffer doc = le(124).putInt(0x01020304).put("Front".getBytes());
        doc.position(36);
        doc.put("Hall".getBytes()).position(116);
        doc.putShort((short) 5).putShort((short) 2).putShort((short) 1).putShort((short) 7);
        JswSubDevice cam = new JswSubDevice(IPCAM, "0123456789abcdef0123456789ABCDEFtail", "Garage", 77);
        cam.setCamDid("CAM-DID-1");
        cam.setCamPassword("pw");
        cam.setRoomId(3);
        cam.setInArmList(true);
        cam.setInRecordList(true);
        // header count 3 but only two records: handleDevTree stops at the data size
        JswP2PGatewayReadResult r = reply(9, 3, doc.array(), new JswGatewayDev(cam).getData());
        StringBuilder sb = new StringBuilder();
        for (int i = 0, pos = 0; i < r.getHeader().getCount() && r.getDataSize() >= pos + JswGatewayDev.getLen(); i++, pos += JswGatewayDev.getLen()) {
            JswGatewayDev d = new JswGatewayDev();
            assertTrue(d.setData(r.getDataBuf(), pos));
            sb.append(d.getId()).append('|').append(d.getName()).append('|').append(d.getLocation()).append('|').append(d.getCamDid())
                    .append('|').append(d.getCamPwd()).append('|').append(getInstanceById(d.getModel())).append('|').append(d.getStatus())
                    .append('|').append(d.getArmStatus()).append('|').append(d.getExt1()).append(';');
        }
        // a name filling its 32 bytes is cut there and does not run into the location; arm 1 + record 8 = 9
        assertEquals("16909060|Front|Hall|||DOOR_SENSOR|2|1|7;77|0123456789abcdef0123456789ABCDEF|Garage|CAM-DID-1|pw|IPCAM|0|9|3;", sb.toString());
        assertFalse(new JswGatewayDev().setData(new byte[123], 0));
    }

    private static byte[] event(int id, int time, int status, int prodtype, int gwstate) {
        return le(16).putInt(id).putInt(time).putInt(status).putShort((short) prodtype).putShort((short) gwstate).array();
    }

    @Test
    public void eventRecordsBecomeNewestFirstEvents() throws Exception {
        JswP2PGatewayReadResult r = reply(16, 3, event(0, 1000, 1, 14, 1), event(5, 0xF0000000, 2, 5, 0), event(6, 5000, 1, 4, 2));
        List<JswEventInfo> list = new ArrayList<>();
        JswGatewayEvent e = new JswGatewayEvent();
        for (int pos = 0; pos < r.getHeader().getCount() * 16; pos += 16) {
            assertTrue(e.setData(r.getDataBuf(), pos));
            // as parseEvent
            JswEventInfo info = new JswEventInfo(getInstanceById(e.getProdtype()), "", "", "", new Date(e.getTime() * 1000L));
            info.setEventStatus(e.getStatus());
            info.setArmStatus(e.getGwstate());
            info.setSubDeviceId(e.getId());
            list.add(info);
        }
        Collections.sort(list);
        StringBuilder sb = new StringBuilder();
        for (JswEventInfo i : list) sb.append(i.getSubDeviceId()).append(i.getType()).append(i.getSubDeviceStatus()).append(' ');
        assertEquals("5DOOR_SENSORUNLOCK 6MOTION_SENSORMOTION 0GATEWAYARM ", sb.toString());
        assertEquals(0xF0000000L * 1000, list.get(0).getTime().getTime()); // time is unsigned
    }

    @Test
    public void zoneDataCarriesDeviceIdsAndCountMinusOneRemoves() throws Exception {
        JswZoneInfo info = new JswZoneInfo();
        info.setId(2);
        info.setName("Upstairs");
        info.getDevList().add(new JswSubDevice(DOOR_SENSOR, "a", "", 11));
        info.getDevList().add(new JswSubDevice(MOTION_SENSOR, "b", "", 12));
        byte[] empty = le(36).putShort((short) 5).putShort((short) 0).put("Empty".getBytes()).array();
        JswP2PGatewayReadResult r = reply(39, 2, JswGatewayZone.toFullZoneData(info), empty);
        StringBuilder sb = new StringBuilder();
        JswGatewayZone z = new JswGatewayZone();
        for (int i = 0, pos = 0; i < r.getHeader().getCount() && r.getDataSize() >= pos + 36; i++) {
            assertTrue(z.setData(r.getDataBuf(), pos));
            pos += 36;
            sb.append(z.getId()).append(z.getName());
            for (int j = 0; j < z.getCount(); j++, pos += 4) sb.append(',').append(bytesToInt(r.getDataBuf(), pos, 4));
            sb.append(';');
        }
        assertEquals("2Upstairs,11,12;5Empty;", sb.toString());
        // removeZoneInfo sends the header alone with count -1
        byte[] rm = new JswGatewayZone("Upstairs", (short) 2, (short) -1).getData();
        assertEquals(36, rm.length);
        assertTrue(z.setData(rm, 0));
        assertEquals("2Upstairs-1", z.getId() + z.getName() + z.getCount());
        assertFalse(z.setData(new byte[35], 0));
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
        assertArrayEquals(le(16).putInt(3).putInt(40).put(new byte[]{8, 30, 17, 45, 0x42, 1}).array(), enc);
        byte[] everyDayOff = le(16).putInt(4).putInt(41).put(new byte[]{0, 0, 23, 59, 0x7F, 0}).array();
        JswP2PGatewayReadResult r = reply(48, 2, enc, everyDayOff);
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
        JswP2PGatewayReadResult r = reply(19, 2, new JswGatewayLink(sun, GATEWAY).getData(), new JswGatewayLink(door, DOOR_SENSOR).getData());
        JswGatewayLink l = new JswGatewayLink();
        assertTrue(l.setData(r.getDataBuf(), 0));
        assertEquals("13572468 true 2 -30 1", l.getId() + " " + l.isEnable() + " " + l.getSunType() + " " + l.getTimeShift() + " " + l.getTargetCount());
        assertTrue(l.setData(r.getDataBuf(), 12));
        assertEquals("21 false true 2", l.getId() + " " + l.isEnable() + " " + l.isOn() + " " + l.getTargetCount());
    }

    @Test
    public void settingRecordsKeepTheirFieldsApart() {
        JswGatewayTemp temp = new JswGatewayTemp();
        assertTrue(temp.setData(le(8).putInt(-52).putInt(455).array()));
        assertEquals("-5.2 45.5", temp.getTemp() + " " + temp.getHumid());
        byte[] acct = JswGatewayAcct.getData("old", null, "adminOld", "adminNew");
        assertEquals("64 old  adminOld adminNew", acct.length + " " + bytesToString(acct, 0, 16) + " " + bytesToString(acct, 16, 16)
                + " " + bytesToString(acct, 32, 16) + " " + bytesToString(acct, 48, 16));
    }
}
