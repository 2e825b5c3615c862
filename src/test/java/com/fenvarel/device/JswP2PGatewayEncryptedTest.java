/*
 * Checks JswP2PGateway through IJswGatewayApi against a GatewayStandIn under the encrypted login.
 * Each test gets a new gateway under a random DID and a client logged in with PWD; setUp waits for
 * OnAuthSuccess before the test body runs. Every listener is a proxy from rec that appends its
 * calls to one shared queue. await takes calls from that queue in order and drops the ones that do
 * not match, so a test must wait for events in the order they arrive or an earlier one is lost.
 * tearDown closes the gateway and disconnects every client in opened.
 */
package com.fenvarel.device;

import android.content.Context;

import com.fenvarel.enums.DeviceArmTypeEnum;
import com.fenvarel.enums.GatewayCmdEnum;
import com.fenvarel.enums.GeneralResultEnum;
import com.fenvarel.enums.JswSubDeviceModelEnum;
import com.fenvarel.enums.PushStringLanguageEnum;
import com.fenvarel.enums.SubDeviceStatusEnum;
import com.fenvarel.enums.WeekdayEnum;
import com.fenvarel.event.JswEventInfo;
import com.fenvarel.ifaces.IJswGatewayApi;
import com.fenvarel.ifaces.IJswSubDevice;
import com.fenvarel.ifaces.OnDeviceConnectListener;
import com.fenvarel.ifaces.OnEventListListener;
import com.fenvarel.ifaces.OnGatewayCityInfoListener;
import com.fenvarel.ifaces.OnGatewayExtraSettingListener;
import com.fenvarel.ifaces.OnGatewayListener;
import com.fenvarel.ifaces.OnGatewayNetInfoListener;
import com.fenvarel.ifaces.OnGatewayNotificationListener;
import com.fenvarel.ifaces.OnGatewayPropListener;
import com.fenvarel.ifaces.OnGatewayScheduleListener;
import com.fenvarel.ifaces.OnGatewaySettingListener;
import com.fenvarel.ifaces.OnGatewaySirenPropListener;
import com.fenvarel.ifaces.OnGatewayTempHumidListener;
import com.fenvarel.ifaces.OnJswGatewayUpdate;
import com.fenvarel.info.JswAlarmState;
import com.fenvarel.info.JswGatewayInfo;
import com.fenvarel.info.JswGatewayNetInfo;
import com.fenvarel.info.JswNestInfo;
import com.fenvarel.info.JswNotificationInfo;
import com.fenvarel.info.JswScenario;
import com.fenvarel.info.JswScenarioAction;
import com.fenvarel.info.JswSchedule;
import com.fenvarel.info.JswSirenInfo;
import com.fenvarel.info.JswZoneInfo;
import com.p2p.pppp_api.JswGatewayBase;
import com.p2p.pppp_api.JswGatewayCityInfo;
import com.p2p.pppp_api.JswGatewayExtraSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.gateway.GatewayStandIn;

import static com.fenvarel.enums.GatewayCmdEnum.*;
import static org.junit.Assert.*;
import static standin.gateway.GatewayStandIn.*;

/**
 * The gateway SDK calls, driven through IJswGatewayApi against the gateway stand-in over the
 * P2P replacement, under the encrypted login (commands 87/88, then session-key payloads, which every
 * command passes through). The plain login and its errors are in JswP2PGatewayPlainTest.
 */
@RunWith(RobolectricTestRunner.class)
public class JswP2PGatewayEncryptedTest {
    /**
     * PWD is the login password and ADMIN the admin password the gateway starts with;
     * passwordsClockModes changes both.
     */
    static final String PWD = "1234", ADMIN = "4321";

    /**
     * Shared by all recording listeners of one test; each entry is the method name followed by its
     * arguments.
     */
    private final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();
    /**
     * Holds every client made by open or added by hand, so tearDown can disconnect each one.
     */
    private final List<JswP2PGateway> opened = new ArrayList<>();
    GatewayStandIn gw;
    IJswGatewayApi api;
    private String did;

    @Before
    public void setUp() throws Exception {
        // A new random DID for each test, so each test connects only to the gateway it created.
        did = "GW-" + UUID.randomUUID();
        gw = new GatewayStandIn(did, PWD, ADMIN, true);
        api = open(PWD);
        await("OnAuthSuccess");
    }

    @After
    public void tearDown() {
        // The gateway is closed first, then each client is disconnected, including clients opened
        // inside a test.
        gw.close();
        for (JswP2PGateway g : opened) {
            g.disconnect();
        }
    }

    IJswGatewayApi open(String password) {
        // open can be called again inside a test: the new client uses the same DID and joins
        // opened, while api keeps pointing at the first client.
        JswP2PGateway g = new JswP2PGateway(did, "Home", password);
        opened.add(g);
        g.setListener(rec(OnGatewayListener.class));
        g.connect(rec(OnDeviceConnectListener.class));
        return g;
    }

    /** A listener that records every call (method name, then arguments). */
    @SuppressWarnings("unchecked")
    <T> T rec(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            // Object methods are answered here, so the proxy can be compared, hashed and printed:
            // equals is identity, hashCode is always 0, and toString gives the interface name.
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? 0 : type.getSimpleName();
            }
            List<Object> c = new ArrayList<>(Collections.singletonList(m.getName()));
            // Calls without arguments arrive with a null array and record only the name.
            c.addAll(a == null ? Collections.emptyList() : Arrays.asList(a));
            calls.add(c.toArray());
            // Every recorded method returns null, so listener methods must return void or an
            // object type; a primitive return would fail on unboxing.
            return null;
        });
    }

    /** Waits for a call of that name (or names, "a|b") whose first arguments equal args (null matches anything). */
    Object[] await(String name, Object... args) throws InterruptedException {
        // One 15-second budget covers the whole wait, not each poll.
        long end = System.currentTimeMillis() + 15000;
        Object[] c;
        // Each call that does not match is taken off the queue for good, so a later await cannot
        // find it.
        while ((c = calls.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            // The name is split on |, so "a|b" accepts either. The call must also carry at least
            // as many arguments as args: [onCmdFail, ADD_SUBDEVICE, TIMEOUT] has length 3 > 2 for
            // two expected values.
            boolean same = Arrays.asList(name.split("\\|")).contains(c[0]) && c.length > args.length;
            for (int i = 0; same && i < args.length; i++) {
                // A null in args skips that place; the comparison uses equals, so 90 matches a
                // boxed Integer 90.
                same = args[i] == null || Objects.equals(args[i], c[i + 1]);
            }
            if (same) {
                return c;
            }
        }
        // fail throws, so the return below only completes the method.
        fail("no " + name + Arrays.toString(args));
        return null;
    }

    void ok(GatewayCmdEnum cmd) throws InterruptedException {
        await("onCmdSuccess", cmd);
    }

    /**
     * The device list counts as loaded once both commands succeed, the list first and the battery
     * status after, as the two awaits require.
     */
    void devices() throws InterruptedException {
        api.fetchSubDeviceList();
        ok(FETCH_SUBDEVICE);
        ok(FETCH_SUBDEVICE_BATTERY_STATUS);
    }

    JswSubDevice dev(int id) {
        // Null for an unknown id; the cast keeps it null.
        return (JswSubDevice) api.getSubDeviceById(id);
    }

    /**
     * Gives the list position that the index-based calls need, or -1 when the serial id is absent.
     */
    int index(int id) {
        for (int i = 0; i < api.getSubDeviceListCount(); i++) {
            if (api.getSubDevice(i).getSerialId() == id) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void lostSession() throws Exception {
        gw.dropSessions();
        await("onDisconnect", GeneralResultEnum.DISCONNECTED);
    }

    @Test
    public void autoConnectCameraKeepsOneThread() throws Exception {
        // A stop followed by a start before the thread's first pass must keep the running thread
        // instead of starting a second one.
        JswP2PGateway g = (JswP2PGateway) api;
        g.startAutoConnectCamera();
        Thread first = g.autoCameraThread;
        g.stopAutoConnectCamera();
        g.startAutoConnectCamera(); // before the first pass: the same thread goes on
        Thread.sleep(21500); // 5 s, a pass and its 15 s sleep
        g.startAutoConnectCamera();
        // Even after a full pass, another start must not replace the thread.
        assertSame(first, g.autoCameraThread);
        assertTrue(first.isAlive());
        g.stopAutoConnectCamera();
    }

    @Test
    public void subDevicePairing() throws Exception {
        devices();
        // The gateway starts with five sub-devices, so the paired one lands at index 5.
        assertEquals(5, api.getSubDeviceListCount());
        JswSubDevice door = new JswSubDevice(JswSubDeviceModelEnum.DOOR_SENSOR, "Back Door", "Kitchen", 0);
        // Each pair reply maps to one result, in turn: TIMEOUT, DEVICE_EXIST, then success with a
        // new device.
        gw.setPairReply(PAIR_TIMEOUT);
        api.pairSubDevice(door, null);
        await("onCmdFail", ADD_SUBDEVICE, GeneralResultEnum.TIMEOUT);
        gw.setPairReply(PAIR_EXISTS);
        api.pairSubDevice(door, null);
        await("onCmdFail", ADD_SUBDEVICE, GeneralResultEnum.DEVICE_EXIST);
        gw.setPairReply(PAIR_NEW);
        api.pairSubDevice(door, null);
        ok(ADD_SUBDEVICE);
        // The count change comes after the success, so it is awaited second.
        await("onSubDeviceCountChanged");
        assertEquals("Back Door", api.getSubDevice(5).getName());
        assertEquals(JswSubDeviceModelEnum.DOOR_SENSOR, api.getSubDevice(5).getType());
        // With a 3 s pair delay, the stop request ends the pending pairing as TIMEOUT, and the
        // list stays at six devices.
        gw.setPairDelay(3000);
        api.pairSubDevice(door, null);
        api.stopPairSubDevice();
        await("onCmdFail", ADD_SUBDEVICE, GeneralResultEnum.TIMEOUT);
        assertEquals(6, api.getSubDeviceListCount());
    }

    @Test
    public void subDeviceUpdateRemoveBattery() throws Exception {
        devices();
        // MOTION_ID starts low on battery. Clearing it triggers a battery refetch, and both
        // successes are awaited before the flag is read again.
        assertTrue(dev(MOTION_ID).isLowBattery());
        api.clearLowBattery(index(MOTION_ID));
        ok(CLEAR_SUBDEVICE_LOW_BATTERY);
        ok(FETCH_SUBDEVICE_BATTERY_STATUS);
        assertFalse(dev(MOTION_ID).isLowBattery());

        // Setting the camera's DID and password on the gateway is reported as an UNKNOWN status
        // change on the same device.
        assertTrue(dev(CAMERA_ID) instanceof JswSubDeviceIpCamV2);
        gw.setCamera("CAM-1", "campw");
        await("onDeviceStatusChanged", dev(CAMERA_ID), SubDeviceStatusEnum.UNKNOWN);
        assertEquals("CAM-1", dev(CAMERA_ID).getCamDid());
        assertEquals("campw", dev(CAMERA_ID).getCamPassword());

        // the update sends the whole record, which the stand-in keeps as sent: a name longer than its
        // 32 bytes is cut there and the other fields keep their places (the camera is in the arm list)
        String name = "Porch Camera above the garden gate";
        // A clone is edited and sent, and dev is read again afterwards, so the check sees the
        // record that came back from the gateway, not the edited object.
        JswSubDevice camera = dev(CAMERA_ID).clone();
        camera.setName(name);
        camera.setRoomId(3);
        camera.setInRecordList(true);
        api.updateSubDevice(camera);
        await("onDeviceStatusChanged", dev(CAMERA_ID), SubDeviceStatusEnum.UNKNOWN);
        camera = dev(CAMERA_ID);
        assertEquals(name.substring(0, 32) + "|Porch|CAM-1|campw|3|arm true part false panic false record true",
                camera.getName() + "|" + camera.getLocation() + "|" + camera.getCamDid() + "|" + camera.getCamPassword()
                        + "|" + camera.getRoomId() + "|arm " + camera.isInArmList() + " part " + camera.isInPartArmList()
                        + " panic " + camera.isInPanicList() + " record " + camera.isInRecordList());

        // index is taken before removal; afterwards the door is gone and four devices remain.
        api.removeSubDevice(index(DOOR_ID));
        ok(REMOVE_SUBDEVICE);
        await("onSubDeviceCountChanged");
        assertNull(api.getSubDeviceById(DOOR_ID));
        assertEquals(4, api.getSubDeviceListCount());
    }

    @Test
    public void switchesAndSirens() throws Exception {
        devices();
        // Each on/off request is confirmed by a status change on the same device: ON for the
        // switch, OFF for the siren.
        api.setSubDeviceOnOff(dev(SWITCH_ID), true);
        await("onDeviceStatusChanged", dev(SWITCH_ID), SubDeviceStatusEnum.ON);
        api.setSubDeviceOnOff(dev(SIREN_ID), false);
        await("onDeviceStatusChanged", dev(SIREN_ID), SubDeviceStatusEnum.OFF);
        api.setPowerAdapterAutoOffTime(dev(SWITCH_ID), 90);
        // The auto-off time set just before is read back through a new recording listener.
        api.getPowerAdapterAutoOffTime(dev(SWITCH_ID), rec(OnGatewaySettingListener.class));
        await("onAutoOffTime", 90);

        OnGatewaySirenPropListener sirenListener = rec(OnGatewaySirenPropListener.class);
        api.getSirenProp(dev(SIREN_ID), sirenListener);
        // Element 1 is the first argument of the recorded call, the siren record.
        JswSirenInfo siren = (JswSirenInfo) await("onGatewaySirenProp")[1];
        assertEquals(SIREN_ID, siren.getId());
        siren.setVolume(7);
        // The edited record is written back and read again, to check that the volume was kept.
        api.setSirenProp(dev(SIREN_ID), siren);
        await("onSetGatewaySirenSuccess");
        api.getSirenProp(dev(SIREN_ID), sirenListener);
        assertEquals(7, ((JswSirenInfo) await("onGatewaySirenProp")[1]).getVolume());
    }

    @Test
    public void armingAndAlarm() throws Exception {
        devices();
        // Both delays are set before arming. Arming then reports onArmStatusChanged and then
        // onDelayExit, in the order they are awaited.
        api.setExitDelay((short) 30);
        ok(SET_EXITDELAY);
        api.setEntryDelay((short) 20);
        ok(SET_ENTRYDELAY);
        api.setArmType(DeviceArmTypeEnum.ARM);
        await("onArmStatusChanged", DeviceArmTypeEnum.ARM);
        await("onDelayExit");
        assertEquals(DeviceArmTypeEnum.ARM, api.getArmType());
        api.fetchExitDelayState();
        await("onDelayExit");
        // The target time is in epoch seconds, so it is compared with the current milliseconds
        // divided by 1000.
        assertTrue(api.getExitDelayState().getTargetTime() > System.currentTimeMillis() / 1000);

        // Opening the door while armed reports onDoorOpen and then onDelayEntry.
        gw.doorOpen();
        await("onDoorOpen");
        await("onDelayEntry");
        gw.reportSensor(DOOR_ID, 2);
        await("onDeviceStatusChanged", dev(DOOR_ID), SubDeviceStatusEnum.UNLOCK);
        // The alarm type reads back as INVASION; panic follows as an event of its own.
        gw.alarmOn(5);
        await("onAlarmOn");
        assertEquals(JswAlarmState.STATUS.INVASION, api.getAlarmState().getAlarmType());
        gw.panic();
        await("onPanic");

        // Disarming reports alarm off, disarm and the DISARM status in that order, and resets the
        // alarm type to UNKNOWN.
        api.setArmType(DeviceArmTypeEnum.DISARM);
        await("onAlarmOff");
        await("onDisArm");
        await("onArmStatusChanged", DeviceArmTypeEnum.DISARM);
        assertEquals(JswAlarmState.STATUS.UNKNOWN, api.getAlarmState().getAlarmType());
    }

    /**
     * Counts events from fromSecondsAgo seconds before now up to one second after now. A negative
     * value sends null as the start date.
     */
    int search(long fromSecondsAgo) throws InterruptedException {
        long now = System.currentTimeMillis();
        api.getEventList(fromSecondsAgo < 0 ? null : new Date(now - fromSecondsAgo * 1000), new Date(now + 1000), false,
                rec(OnEventListListener.class));
        int n = 0;
        // Results may come in several batches. The loop adds up each batch until the finish call,
        // and every event must have a known status.
        for (Object[] c; (c = await("OnEventSearchResult|OnEventSearchFinish"))[0].equals("OnEventSearchResult"); ) {
            for (Object e : (List<?>) c[1]) {
                assertNotEquals(SubDeviceStatusEnum.UNKNOWN, ((JswEventInfo) e).getSubDeviceStatus());
                n++;
            }
        }
        return n;
    }

    @Test
    public void eventSearch() throws Exception {
        devices();
        // There are four events in all, two within the last 2700 s (45 minutes); after clearing,
        // only the new motion report is listed.
        assertEquals(4, search(-1));
        assertEquals(2, search(2700));
        api.clearEventList();
        assertEquals(0, search(-1));
        gw.reportSensor(MOTION_ID, 1);
        await("onDeviceStatusChanged", dev(MOTION_ID), SubDeviceStatusEnum.MOTION);
        assertEquals(1, search(-1));
    }

    @SuppressWarnings("unchecked")
    List<JswScenario> menu() throws InterruptedException {
        // The menu arrives before the FETCH_SCENARIO_MENU success, so both are awaited in that
        // order. updateScenario, setScenarioEnable and removeScenario are each followed by a fresh
        // menu.
        List<JswScenario> list = (List<JswScenario>) await("onScenarioMenu")[1];
        ok(FETCH_SCENARIO_MENU);
        return list;
    }

    /**
     * Finds a scenario by the serial id of its main device, or returns null when none matches.
     */
    JswScenario scenarioOf(List<JswScenario> menu, int id) {
        for (JswScenario s : menu) {
            if (s.getMainDevice().getSerialId() == id) {
                return s;
            }
        }
        return null;
    }

    @Test
    public void scenarios() throws Exception {
        devices();
        api.fetchScenarioMenu();
        List<JswScenario> menu = menu();
        // There are three scenarios at first; the door scenario has one action, the siren switched
        // on.
        assertEquals(3, menu.size());
        assertEquals("Sunrise", scenarioOf(menu, SUN_ID).getMainDevice().getName());
        JswScenario door = scenarioOf(menu, DOOR_ID);
        api.fetchScenarioActions(door);
        List<?> actions = (List<?>) await("onScenarioActions")[1];
        assertEquals(1, actions.size());
        assertEquals(SIREN_ID, ((JswScenarioAction) actions.get(0)).getSerialId());
        assertTrue(((JswScenarioAction) actions.get(0)).isOn());

        JswScenarioAction lamp = new JswScenarioAction(dev(SWITCH_ID));
        lamp.setOn(true);
        lamp.setRecord(true);
        // The update sends the full action list: the existing siren action plus the new lamp
        // action.
        api.updateScenario(door, Arrays.asList((JswScenarioAction) actions.get(0), lamp));
        assertEquals(2, scenarioOf(menu(), DOOR_ID).getActionCount());
        api.setScenarioEnable(door, false);
        assertFalse(scenarioOf(menu(), DOOR_ID).isEnabled());
        api.setScenarioEnable(new JswScenario(), false); // no main device: nothing is sent
        api.fetchScenarioActions(door);
        JswScenarioAction back = (JswScenarioAction) ((List<?>) await("onScenarioActions")[1]).get(1);
        // The lamp action comes back second, with on and record set and preview unset.
        assertTrue(back.isOn() && back.isRecord() && !back.isPreview());
        api.removeScenario(door);
        menu = menu();
        assertEquals(2, menu.size());
        assertNull(scenarioOf(menu, DOOR_ID));
    }

    /**
     * Builds an active schedule that repeats on one weekday, from h1:m1 to h2:m2.
     */
    JswSchedule schedule(int id, int h1, int m1, int h2, int m2, int day) {
        JswSchedule s = new JswSchedule();
        s.setId(id);
        s.setStartHour(h1);
        s.setStartMinute(m1);
        s.setEndHour(h2);
        s.setEndMinute(m2);
        s.setRepeat(WeekdayEnum.getInstance(day), true);
        s.setActive(true);
        return s;
    }

    @Test
    public void schedules() throws Exception {
        devices();
        IJswSubDevice lamp = dev(SWITCH_ID);
        api.fetchScheduleList(lamp, rec(OnGatewayScheduleListener.class));
        assertEquals(0, ((List<?>) await("onScheduleList")[1]).size());
        JswSchedule first = api.createNewSchedule(lamp);
        // createNewSchedule proposes the next free id: 1 on an empty list, 2 once schedule 1
        // exists.
        assertEquals(1, first.getId());
        first = schedule(1, 8, 0, 9, 0, 1);
        api.addSchedule(lamp, first);
        assertEquals(1, ((List<?>) await("onScheduleList")[1]).size());
        assertEquals(2, api.createNewSchedule(lamp).getId());

        // Traced rejections: 10:00 to 9:00 ends before it starts, so WRONG_TIMERANGE. 8:30–10:00
        // and 7:00–10:00 both overlap 8:00–9:00 on the same day, so DUPLICATE_SCHEDULE. Reusing id
        // 1 on another day gives ALREADY_EXIST.
        api.addSchedule(lamp, schedule(2, 10, 0, 9, 0, 1));
        await("onCmdFail", ADD_SCHEDULE, GeneralResultEnum.WRONG_TIMERANGE);
        api.addSchedule(lamp, schedule(2, 8, 30, 10, 0, 1));
        await("onCmdFail", ADD_SCHEDULE, GeneralResultEnum.DUPLICATE_SCHEDULE);
        api.addSchedule(lamp, schedule(2, 7, 0, 10, 0, 1));
        await("onCmdFail", ADD_SCHEDULE, GeneralResultEnum.DUPLICATE_SCHEDULE);
        api.addSchedule(lamp, schedule(1, 12, 0, 13, 0, 2));
        await("onCmdFail", ADD_SCHEDULE, GeneralResultEnum.ALREADY_EXIST);

        // Moving the end to 9:30 and updating returns the list with the new minute and the lamp's
        // id as owner.
        first.setEndMinute(30);
        api.updateSchedule(lamp, first);
        List<?> list = (List<?>) await("onScheduleList")[1];
        assertEquals(30, ((JswSchedule) list.get(0)).getEndMinute());
        assertEquals(SWITCH_ID, ((JswSchedule) list.get(0)).getDevId());
        api.removeSchedule(lamp, first);
        assertEquals(0, ((List<?>) await("onScheduleList")[1]).size());
    }

    @Test
    public void scheduleNotSentIsNoSuccess() throws Exception {
        // A client for a DID that no gateway serves fails to connect, so its schedule calls cannot
        // be sent.
        JswP2PGateway offline = new JswP2PGateway("GW-" + UUID.randomUUID(), "Home", PWD);
        opened.add(offline);
        offline.setListener(rec(OnGatewayListener.class));
        offline.connect(rec(OnDeviceConnectListener.class));
        await("OnConnectFail");
        JswSubDevice lamp = new JswSubDevice(JswSubDeviceModelEnum.POWER_SWITCH, "Lamp", "Hall", SWITCH_ID);
        offline.addSchedule(lamp, schedule(1, 8, 0, 9, 0, 1));
        offline.updateSchedule(lamp, schedule(1, 8, 0, 9, 0, 1));
        // After a second, the queue must hold only two reports naming the schedule commands, both
        // onCmdFail with DISCONNECTED.
        Thread.sleep(1000);
        List<String> told = new ArrayList<>();
        for (Object[] c : calls) {
            // The queue is read without being drained; == works here because enum constants are
            // single instances.
            if (c.length > 1 && (c[1] == ADD_SCHEDULE || c[1] == UPDATE_SCHEDULE)) told.add(Arrays.toString(c));
        }
        assertEquals(Arrays.asList("[onCmdFail, ADD_SCHEDULE, DISCONNECTED]", "[onCmdFail, UPDATE_SCHEDULE, DISCONNECTED]"), told);
    }

    @Test
    public void zones() throws Exception {
        devices();
        api.fetchZoneList();
        ok(FETCH_ZONE);
        // There are no zones at first. createNewZoneInfo names the first one Zone 1 and, once that
        // zone is added, proposes id 2.
        assertEquals(0, api.getZoneCount());
        JswZoneInfo zone = api.createNewZoneInfo();
        assertEquals("Zone 1", zone.getName());
        zone.getDevList().add(dev(DOOR_ID));
        zone.getDevList().add(dev(MOTION_ID));
        api.addZoneInfo(zone);
        // Adding, updating and removing a zone are each confirmed by a FETCH_ZONE success rather
        // than by a command of their own.
        ok(FETCH_ZONE);
        assertEquals(1, api.getZoneCount());
        assertEquals(2, api.getZoneInfo(0).getDevList().size());
        assertEquals(2, api.createNewZoneInfo().getId());

        // The update matches zone id 1 and replaces both the name and the device list, from two
        // devices to one.
        JswZoneInfo renamed = new JswZoneInfo();
        renamed.setId(1);
        renamed.setName("Upstairs");
        renamed.getDevList().add(dev(MOTION_ID));
        api.updateZoneInfo(renamed);
        ok(FETCH_ZONE);
        assertEquals("Upstairs", api.getZoneInfo(0).getName());
        assertEquals(1, api.getZoneInfo(0).getDevList().size());
        api.startZone(api.getZoneInfo(0));
        ok(START_ZONE);
        api.stopZone(api.getZoneInfo(0));
        ok(STOP_ZONE);
        api.removeZoneInfo(0);
        ok(FETCH_ZONE);
        assertEquals(0, api.getZoneCount());
    }

    @Test
    public void notificationNetworkProperties() throws Exception {
        OnGatewayNotificationListener notifications = rec(OnGatewayNotificationListener.class);
        api.fetchNotificationInfo(notifications);
        // Notifications start enabled; a default JswNotificationInfo written back reads as
        // disabled.
        assertTrue(((JswNotificationInfo) await("onNotificationInfo")[1]).isEnabled());
        api.setNotificationInfo(new JswNotificationInfo());
        ok(SET_NOTIFICATION);
        api.fetchNotificationInfo(notifications);
        assertFalse(((JswNotificationInfo) await("onNotificationInfo")[1]).isEnabled());

        OnGatewayNetInfoListener net = rec(OnGatewayNetInfoListener.class);
        api.getGatewayNetInfo(net);
        JswGatewayNetInfo info = (JswGatewayNetInfo) await("OnGatewayNetInfo")[1];
        assertTrue(info.isDHCP());
        // After setGatewayNetInfo, the caller's own object has an empty IP even though static-ip
        // was set on it; the info reports DHCP.
        info.setIp("static-ip");
        api.setGatewayNetInfo(info);
        assertEquals("", info.getIp());
        ok(SET_NETWORK);

        OnGatewayPropListener props = rec(OnGatewayPropListener.class);
        api.getGatewayProp(props);
        JswGatewayInfo prop = (JswGatewayInfo) await("onGatewayProp")[1];
        // The gateway reports version 23, then its MCU version string.
        assertEquals(23, prop.getVersion());
        await("onMcuVersion", "1.0.2.3");
        prop.setVersion(24);
        api.setGatewayProp(prop);
        await("onSetGatewayPropSuccess");
        api.getTempAndHumid(rec(OnGatewayTempHumidListener.class));
        // Temperature and humidity arrive as doubles, so the expected values are written 23.5 and
        // 55.0 for equals to match.
        await("OnTempAndHumid", 23.5, 55.0);
    }

    @Test
    public void passwordsClockModes() throws Exception {
        // The first call changes only the login password, to 5678, and reports ONLY_SERCURITY_SET
        // because the admin password is wrong. The second call starts from 5678 and sets login
        // 9999 and admin 8765, so the old ADMIN then fails.
        api.changePassword(PWD, "5678", "bad", "x");
        await("onCmdFail", CHANGE_PASSWORD, GeneralResultEnum.ONLY_SERCURITY_SET);
        api.changePassword("5678", "9999", ADMIN, "8765");
        ok(CHANGE_PASSWORD);
        api.checkAdminPassword("8765");
        ok(CHECK_ADMIN_PWD);
        api.checkAdminPassword(ADMIN);
        await("onCmdFail", CHECK_ADMIN_PWD, GeneralResultEnum.WRONG_PASSWORD);
        // A second client logs in with the new password 9999 to confirm the change.
        open("9999");
        await("OnAuthSuccess");

        // These settings are checked only through the extra-setting reply and the bytes the
        // gateway stored, which are read with the SDK's own decoders.
        api.setTimezone((short) -5);
        api.setTime(1700000000L);
        api.setMaintainMode(true);
        api.setTestMode(true);
        api.setExtraSetting(true);
        api.fetchExtraSetting(rec(OnGatewayExtraSettingListener.class));
        assertEquals(1, ((JswGatewayExtraSetting) await("onExtraSettingEvent")[1]).getData()[0]);
        // bytesToShort and bytesToInt read 2 and 4 bytes from offset 0, giving -5 and 1700000000.
        assertEquals(-5, JswGatewayBase.bytesToShort(gw.getSetting(55), 0, 2));
        assertEquals(1700000000, JswGatewayBase.bytesToInt(gw.getSetting(67), 0, 4));
        assertEquals(1, gw.getSetting(35)[0]);
        assertEquals(1, gw.getSetting(34)[0]);
    }

    @Test
    public void languageCityNestReset() throws Exception {
        // Language 2 reads back as LAN_ID_FRENCH after the fetch.
        api.setPushStringLanguage(2);
        ok(SET_PUSH_STRING_LANGUAGE);
        api.fetchPushStringLanguage();
        ok(GET_PUSH_STRING_LANGUAGE);
        assertEquals(PushStringLanguageEnum.LAN_ID_FRENCH, ((JswP2PGateway) api).getPushStringLanguageID());
        api.setPushSelection(new int[]{1, 0, 1});
        ok(SET_PUSH_SELECTION);
        // entries 0 and 2 on: bits 0 and 2 (the stand-in starts with 0x0F)
        assertEquals(5, JswGatewayBase.bytesToInt(gw.getSetting(100), 0, 4));
        api.fetchPushSelection();
        ok(GET_PUSH_SELECTION);
        assertEquals(5, ((JswP2PGateway) api).getPushSelectionType());

        JswGatewayCityInfo city = new JswGatewayCityInfo();
        city.setLatitude(40.7);
        city.setLongitude(-74.0);
        // setCityInfo has no reply to wait for. The fetch returns the same bytes, and the fetched
        // object is the one getCityInfo returns afterwards.
        api.setCityInfo(city);
        api.fetchCityInfo(rec(OnGatewayCityInfoListener.class));
        JswGatewayCityInfo got = (JswGatewayCityInfo) await("onGatewayCityInfo")[1];
        assertArrayEquals(city.getDatabyte(), got.getDatabyte());
        assertSame(got, api.getCityInfo());

        // Binding with a token reports success, then the token, action and device-list changes in
        // that order.
        api.setNestProp(JswNestInfo.newInstance(JswNestInfo.ACTION.BIND, "token", Arrays.asList("smoke-1")));
        ok(SET_NEST_PROP);
        await("onNestTokenChanged", "token");
        await("onNestActionChanged", JswNestInfo.ACTION.BIND);
        await("onNestDeviceCountChanged", Arrays.asList("smoke-1"));
        assertEquals("token", api.getNestProp().getAccessToken());

        api.addZoneInfo(api.createNewZoneInfo());
        ok(FETCH_ZONE);
        assertEquals(1, api.getZoneCount());
        // factionReset clears the zones: the zone added just before is gone after the refetch.
        api.factionReset();
        api.fetchZoneList();
        ok(FETCH_ZONE);
        assertEquals(0, api.getZoneCount());
    }

    @Test
    public void firmwareUpdate() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A 2500-byte image from a fixed seed is written as gw.bin in the app's private fw
        // directory, and updateFirmware is given that file name.
        byte[] image = new byte[2500];
        new java.util.Random(1).nextBytes(image);
        try (FileOutputStream out = new FileOutputStream(new File(context.getDir("fw", Context.MODE_PRIVATE), "gw.bin"))) {
            out.write(image);
        }
        api.updateFirmware(context, 31, "gw.bin", rec(OnJswGatewayUpdate.class));
        // onStart carries the file size; after onFinish the gateway reports the new version 31.
        await("onStart", 2500);
        await("onProgress", 2028);
        await("onFinish");
        api.getGatewayProp(rec(OnGatewayPropListener.class));
        assertEquals(31, ((JswGatewayInfo) await("onGatewayProp")[1]).getVersion());

        // A name with no file in that directory fails with FW_UPDATE_FAIL_FILE.
        api.updateFirmware(context, 32, "missing.bin", rec(OnJswGatewayUpdate.class));
        await("onFail", GeneralResultEnum.FW_UPDATE_FAIL_FILE);
    }
}
