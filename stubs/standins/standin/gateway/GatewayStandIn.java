/*
 * Stand-in for the real gateway device (a plain stand-in, not the device's firmware). It listens for
 * P2P sessions to its DID (com.p2p.net.P2PDeviceServer), runs the plain (6/7/8) or the encrypted
 * (87/88) login, keeps its devices, events, scenarios, schedules, zones and settings in memory and
 * answers the gateway commands of JswP2PGateway, framed by JswP2PCmd. Tests and the launcher can
 * make it report sensor changes, a door opening, panic and the alarm.
 */
package standin.gateway;

import com.fenvarel.device.JswP2PCmd;
import com.fenvarel.enums.GeneralResultEnum;
import com.fenvarel.exception.JswGeneralException;
import com.fenvarel.info.JswGatewayNetInfo;
import com.fenvarel.info.JswNestInfo;
import com.fenvarel.info.JswSirenInfo;
import com.p2p.net.P2PDeviceServer;
import com.p2p.net.P2PLink;
import com.p2p.pppp_api.JswGatewayCityInfo;
import com.p2p.pppp_api.JswGatewayDev;
import com.p2p.pppp_api.JswGatewayDevBatteryLow;
import com.p2p.pppp_api.JswGatewayNet;
import com.p2p.pppp_api.JswGatewaySirenProp;
import com.p2p.pppp_api.JswP2PGatewayReadResult;
import com.syrevio.util.AESCodec;
import com.syrevio.util.AESUtils;
import com.syrevio.util.PwdHashCode;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import static com.p2p.pppp_api.JswGatewayBase.bytesToInt;
import static com.p2p.pppp_api.JswGatewayBase.bytesToLong;
import static com.p2p.pppp_api.JswGatewayBase.bytesToShort;
import static com.p2p.pppp_api.JswGatewayBase.bytesToString;
import static com.p2p.pppp_api.JswGatewayBase.setBytesOfInt;
import static com.p2p.pppp_api.JswGatewayBase.setBytesOfShort;
import static com.p2p.pppp_api.JswGatewayBase.setBytesOfString;
import static com.p2p.pppp_api.P2PGatewayCmdType.*;

public class GatewayStandIn implements Closeable {

    /** Serial ids of the devices it starts with. */
    public static final int DOOR_ID = 101, MOTION_ID = 102, SIREN_ID = 103, SWITCH_ID = 104, CAMERA_ID = 105;
    /** Id of the gateway's own sunrise/sunset scenarios. */
    public static final int SUN_ID = 13572468;
    /** Replies to a pairing request (setPairReply). */
    public static final int PAIR_NEW = CMD_NEWDEVICE, PAIR_TIMEOUT = CMD_DISCARDPAIRING, PAIR_EXISTS = CMD_PAIRINGEXIST;
    /** Set commands whose value a get command (second column) returns; the set is answered with its own code. */
    private static final int[][] SET_GET = {{CMD_SETPUSHMESSAGE, CMD_GETPUSHMESSAGE}, {CMD_SETNETWORK, CMD_GETNETWORK},
            {CMD_SETGWPROP, CMD_GETGWPROP}, {CM_SET_EXTRASETTING, CM_GET_EXTRASETTING}, {CM_SET_PUSH_STR_LANG, CM_GET_PUSH_STR_LANG},
            {CM_SET_PUSH_SELECTION1, CM_GET_PUSH_SELECTION1}, {CM_SET_CITY_LATLNG, CM_GET_CITY_LATLNG}, {CM_SET_NEST_PARM, CM_GET_NEST_PARM}};
    /** Set commands kept as they came (read back with getSetting); 64/65 are answered, the rest acknowledged. */
    private static final int[] KEPT = {CMD_TESTMODE, CMD_SERVICEMODE, CMD_SETTIMEZONE, CMD_SETENTRYDELAY, CMD_SETEXITDELAY, CMD_SETTIME};

    private final String did;
    private String password;
    private String adminPassword;
    private final boolean encryptedLogin;
    private final P2PDeviceServer server;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "GatewayStandIn-pairing");
        t.setDaemon(true);
        return t;
    });
    private final SecureRandom random = new SecureRandom();
    private int maxUsers = 4;
    private int pairDelayMs = 300;
    private int pairReply = PAIR_NEW;
    private ScheduledFuture<?> pairing;

    private final Map<Integer, byte[]> devices = new LinkedHashMap<>();
    private final List<byte[]> events = new ArrayList<>();
    private final Set<Integer> lowBattery = new LinkedHashSet<>();
    private final List<byte[]> scenarios = new ArrayList<>();
    private final List<byte[]> schedules = new ArrayList<>();
    private final Map<Integer, byte[]> zones = new TreeMap<>();
    private final Map<Integer, byte[]> settings = new HashMap<>();
    private final Map<Integer, byte[]> sirenProps = new HashMap<>();
    private final Map<Integer, Integer> autoOff = new HashMap<>();
    private String camDid = "", camPwd = "";
    private int nextId;
    private int armState;
    private boolean alarmOn;
    private long exitTarget, entryTarget;
    private int fwVersion, fwChecksum;
    private ByteArrayOutputStream firmware = new ByteArrayOutputStream();

    public GatewayStandIn(String did, String password, String adminPassword, boolean encryptedLogin) throws IOException {
        this.did = did;
        this.password = password;
        this.adminPassword = adminPassword;
        this.encryptedLogin = encryptedLogin;
        reset();
        server = new P2PDeviceServer(did, this::serve);
    }

    /** Factory state: five devices (one camera, model 13), a few events, scenarios and settings. */
    private synchronized void reset() {
        devices.clear();
        events.clear();
        lowBattery.clear();
        scenarios.clear();
        schedules.clear();
        zones.clear();
        settings.clear();
        sirenProps.clear();
        autoOff.clear();
        nextId = 200;
        armState = 0;
        addDev(dev(DOOR_ID, TYPE_DOORMAG, "Front Door", "Hall", 1));
        addDev(dev(MOTION_ID, TYPE_PIR, "Hall Motion", "Hall", 0));
        addDev(dev(SIREN_ID, TYPE_SIREN_INDOOR, "Siren", "Hall", 2));
        addDev(dev(SWITCH_ID, TYPE_POWER_ADAPTER, "Lamp", "Living", 2));
        addDev(dev(CAMERA_ID, TYPE_IPCAM, "Porch Camera", "Porch", 0));
        setBytesOfString(devices.get(CAMERA_ID), 68, camDid, 32);
        setBytesOfString(devices.get(CAMERA_ID), 100, camPwd, 16);
        lowBattery.add(MOTION_ID);
        long now = now();
        events.add(event(0, now - 7200, 1, TYPE_GATEWAY));
        events.add(event(DOOR_ID, now - 3600, 2, TYPE_DOORMAG));
        events.add(event(MOTION_ID, now - 1800, 1, TYPE_PIR));
        events.add(event(0, now - 600, 0, TYPE_GATEWAY));
        scenarios.add(concat(link(DOOR_ID, 1, 1, 1), target(SIREN_ID, FLAG_SCENARIO_ON)));
        scenarios.add(concat(link(SUN_ID, 1, 1, 1), target(SWITCH_ID, 0)));
        scenarios.add(concat(link(SUN_ID, 1, 2, 1), target(SWITCH_ID, FLAG_SCENARIO_ON)));
        settings.put(CMD_GETPUSHMESSAGE, ints(1));
        JswGatewayNetInfo net = new JswGatewayNetInfo();
        net.setDHCP(true);
        settings.put(CMD_GETNETWORK, JswGatewayNet.getData(net));
        settings.put(CMD_GETGWPROP, ints(23));
        settings.put(CM_MCU_VERSION, "1023".getBytes());
        // The temperature reply is this fixed pair, set at reset and never changed afterwards,
        // whereas a real gateway reports what its sensor measures.
        settings.put(CMD_GETTEMP, ints(235, 550));
        settings.put(CM_GET_EXTRASETTING, ints(0));
        settings.put(CM_GET_PUSH_STR_LANG, ints(0));
        settings.put(CM_GET_PUSH_SELECTION1, ints(0x0F));
        JswGatewayCityInfo city = new JswGatewayCityInfo();
        city.setLatitude(52.37);
        city.setLongitude(4.89);
        settings.put(CM_GET_CITY_LATLNG, city.getDatabyte());
        settings.put(CM_GET_NEST_PARM, JswNestInfo.toData(JswNestInfo.newInstance(JswNestInfo.ACTION.UNBIND, "", null)));
    }

    // ---- settings a test or the launcher may change ----

    public synchronized void setMaxUsers(int maxUsers) {
        this.maxUsers = maxUsers;
    }

    public synchronized void setPairDelay(int ms) {
        pairDelayMs = ms;
    }

    /** PAIR_NEW (reply 10 with a new device), PAIR_TIMEOUT (11) or PAIR_EXISTS (12). */
    public synchronized void setPairReply(int reply) {
        pairReply = reply;
    }

    /** Points the camera record (CAMERA_ID) at a camera; logged-in apps get the changed record (13). */
    public synchronized void setCamera(String camDid, String camPwd) {
        this.camDid = camDid;
        this.camPwd = camPwd;
        byte[] r = devices.get(CAMERA_ID);
        if (r != null) {
            Arrays.fill(r, 68, 116, (byte) 0);
            setBytesOfString(r, 68, camDid, 32);
            setBytesOfString(r, 100, camPwd, 16);
            broadcast(CMD_EDITDEVICE, 1, 0, r);
        }
    }

    /** The payload last received for a kept set command (34, 35, 55, 64, 65, 67) or a get command's value. */
    public synchronized byte[] getSetting(int cmd) {
        byte[] v = settings.get(cmd);
        return v == null ? null : v.clone();
    }

    // ---- what the gateway reports by itself ----

    /** A device reports a new status (reply 15, logged as an event). */
    public synchronized void reportSensor(int id, int status) {
        byte[] r = devices.get(id);
        if (r != null) {
            setBytesOfShort(r, 118, (short) status);
            report(id, status, bytesToShort(r, 116, 2));
        }
    }

    public synchronized void doorOpen() {
        broadcast(CMD_DOOROPEN, 0, 0, null);
        short entry = bytesToShort(settings.getOrDefault(CMD_SETENTRYDELAY, new byte[2]), 0, 2);
        if (armState != 0 && entry > 0) {
            entryTarget = now() + entry;
            broadcast(CMD_ENTRYDELAY, 1, 0, ints((int) entryTarget));
        }
    }

    public synchronized void panic() {
        broadcast(CMD_PANIC, 0, 0, null);
        report(0, 0x11, TYPE_GATEWAY);
    }

    /** The alarm sounds; alarmType is a JswAlarmState.STATUS code (1 SOS .. 5 INVASION). */
    public synchronized void alarmOn(int alarmType) {
        alarmOn = true;
        broadcast(CMD_SIREN_ON, 1, 0, ints(alarmType, (int) now()));
    }

    public synchronized void alarmOff() {
        alarmOn = false;
        broadcast(CMD_SIREN_OFF, 0, 0, null);
    }

    /** Disarmed at the gateway (a keypad or remote): the alarm stops, then 25 and the new state. */
    public synchronized void disarm() {
        if (alarmOn) {
            alarmOff();
        }
        broadcast(CMD_DISARM, 0, 0, null);
        setArm(0);
    }

    /** Drops every session, as when the gateway loses its network. */
    public void dropSessions() {
        for (Session s : sessions) {
            s.link.close();
        }
    }

    @Override
    public void close() {
        server.close();
        dropSessions();
        timer.shutdownNow();
    }

    // ---- sessions ----

    private class Session {
        final P2PLink link;
        byte[] key = new byte[16];
        byte[] challenge;
        boolean encrypt, loggedIn;

        Session(P2PLink link) {
            this.link = link;
        }

        void send(int cmd, int count, int err, byte[] data) {
            byte[] f = JswP2PCmd.buildFrame(encrypt, key, cmd, count, err, data, data == null ? 0 : data.length);
            link.write(CH_CTRL, f, 0, f.length);
        }
    }

    private void serve(P2PLink link) {
        Session s = new Session(link);
        sessions.add(s);
        if (encryptedLogin) {
            s.challenge = new byte[16];
            random.nextBytes(s.challenge);
            s.send(CM_AUTH_ENCRYPT, 1, 0, s.challenge);
        } else {
            s.send(CMD_AUTH, 0, 0, null);
        }
        JswP2PGatewayReadResult r = new JswP2PGatewayReadResult();
        while (!link.isClosed()) {
            try {
                JswP2PCmd.readFrame((b, off, n, t) -> link.read(CH_CTRL, b, off, n, t), s.key, r, 1000);
            } catch (JswGeneralException e) {
                if (e.getErrorType() == GeneralResultEnum.TIMEOUT) {
                    continue;
                }
                break;
            }
            synchronized (this) {
                handle(s, r.getHeader().getCommand(), Arrays.copyOf(r.getDataBuf(), r.getDataSize()));
            }
        }
        sessions.remove(s);
        link.close();
    }

    private void login(Session s, boolean passwordOk) {
        int users = 0;
        for (Session o : sessions) {
            users += o.loggedIn ? 1 : 0;
        }
        if (!passwordOk || users >= maxUsers) {
            s.send(CMD_AUTH_FAIL, 0, passwordOk ? 3 : 1, null);
            return;
        }
        if (s.challenge != null) {
            byte[] hash = PwdHashCode.gen_hashcode(did.getBytes(), password.getBytes());
            byte[] sessionKey = new byte[16];
            random.nextBytes(sessionKey);
            s.send(CM_AUTH_OK_ENCRYPT, 1, 0, aes(sessionKey, hash));
            s.key = sessionKey;
            s.encrypt = true;
        } else {
            s.send(CMD_AUTH_OK, 0, 0, null);
        }
        s.loggedIn = true;
    }

    private void handle(Session s, int cmd, byte[] d) {
        if (cmd == CMD_AUTH && s.challenge == null) {
            login(s, Arrays.equals(d, AESUtils.encryptAES(password)));
            return;
        } else if (cmd == CM_AUTH_ENCRYPT && s.challenge != null && d.length >= 16) {
            byte[] hash = PwdHashCode.gen_hashcode(did.getBytes(), password.getBytes());
            login(s, Arrays.equals(Arrays.copyOf(d, 16), aes(s.challenge, hash)));
            return;
        } else if (!s.loggedIn) {
            return;
        }
        for (int[] sg : SET_GET) {
            if (cmd == sg[1]) {
                s.send(cmd, 1, 0, settings.get(cmd));
                return;
            } else if (cmd == sg[0]) {
                settings.put(sg[1], d);
                s.send(cmd, 0, 0, null);
                return;
            }
        }
        for (int k : KEPT) {
            if (cmd == k) {
                settings.put(cmd, d);
                s.send(cmd, 0, 0, null);
                return;
            }
        }
        int id = bytesToInt(d, 0, 4);
        switch (cmd) {
            case CMD_DEVTREE:
                s.send(CMD_DEVTREE, devices.size(), 0, concat(devices.values().toArray(new byte[0][])));
                break;
            case CMD_NEWDEVICE:
                pair(s, d);
                break;
            case CMD_DISCARDPAIRING:
                if (pairing != null) {
                    pairing.cancel(false);
                }
                s.send(CMD_DISCARDPAIRING, 0, 0, null);
                break;
            case CMD_EDITDEVICE:
                if (devices.containsKey(id) && d.length >= JswGatewayDev.LEN_HEAD) {
                    byte[] rec = d.clone();
                    System.arraycopy(devices.get(id), 116, rec, 116, 4);
                    devices.put(id, rec);
                    broadcast(CMD_EDITDEVICE, 1, 0, rec);
                } else {
                    s.send(CMD_EDITDEVICE, 0, 1, null);
                }
                break;
            case CMD_DELETEDEVICE:
                lowBattery.remove(id);
                if (devices.remove(id) != null) {
                    broadcast(CMD_DELETEDEVICE, 1, 0, ints(id));
                } else {
                    s.send(CMD_DELETEDEVICE, 0, 1, null);
                }
                break;
            case CMD_GETTEMP:
            case CM_MCU_VERSION:
                s.send(cmd, 1, 0, settings.get(cmd));
                break;
            case CMD_GETEVENT:
                sendEvents(s, d);
                break;
            case CMD_CLEAREVENT:
            case CMD_STARTZONE:
            case CMD_STOPZONE:
            case CMD_FW_SEND:
                if (cmd == CMD_CLEAREVENT) {
                    events.clear();
                } else if (cmd == CMD_FW_SEND) {
                    firmware.write(d, 0, d.length);
                }
                s.send(cmd, 0, 0, null);
                break;
            case CMD_SETLINK:
            case CMD_SETLINKMENU:
                int i = findScenario(id, d.length > 6 ? d[6] : 0);
                if (cmd == CMD_SETLINKMENU) {
                    if (i >= 0) {
                        System.arraycopy(d, 4, scenarios.get(i), 4, 2);
                    }
                } else if (i >= 0 && bytesToInt(d, 8, 4) == 0 && id != SUN_ID) {
                    scenarios.remove(i);
                } else if (i >= 0) {
                    scenarios.set(i, d);
                } else {
                    scenarios.add(d);
                }
                sendMenu(s);
                break;
            case CMD_GETLINKMENU:
                sendMenu(s);
                break;
            case CMD_GETSOURCELINK:
                int sc = findScenario(id, d.length > 4 ? d[4] : 0);
                s.send(CMD_GETSOURCELINK, 1, 0, sc >= 0 ? scenarios.get(sc) : link(id, 0, d.length > 4 ? d[4] : 0, 0));
                break;
            case CMD_ARM:
            case CMD_PARTARM:
                setArm(cmd == CMD_ARM ? 1 : 2);
                short exit = bytesToShort(settings.getOrDefault(CMD_SETEXITDELAY, new byte[2]), 0, 2);
                if (exit > 0) {
                    exitTarget = now() + exit;
                    broadcast(CMD_EXITDELAY, 1, 0, ints((int) exitTarget));
                }
                break;
            case CMD_DISARM:
                disarm();
                break;
            case CMD_EXITDELAY:
            case CMD_ENTRYDELAY:
                s.send(cmd, 1, 0, ints((int) (cmd == CMD_EXITDELAY ? exitTarget : entryTarget)));
                break;
            case CMD_SETZONE:
                if (bytesToShort(d, 2, 2) < 0) {
                    zones.remove((int) bytesToShort(d, 0, 2));
                } else {
                    zones.put((int) bytesToShort(d, 0, 2), d);
                }
                s.send(CMD_GETALLZONE, zones.size(), 0, concat(zones.values().toArray(new byte[0][])));
                break;
            case CMD_GETALLZONE:
                s.send(CMD_GETALLZONE, zones.size(), 0, concat(zones.values().toArray(new byte[0][])));
                break;
            case 40:
                autoOff.put(id, bytesToInt(d, 4, 4));
                s.send(40, 0, 0, null);
                break;
            case CMD_PAGETAUTOOFF:
                s.send(CMD_PAGETAUTOOFF, 1, 0, ints(id, autoOff.getOrDefault(id, 0)));
                break;
            case CMD_PAON:
            case CMD_PAOFF:
            case CMD_SIRENON:
            case CMD_SIRENOFF:
                reportSensor(id, cmd % 2 == 0 ? 1 : 2);
                break;
            case CMD_ADDSCHEDULE:
            case CMD_DELETESCHEDULE:
                int devId = bytesToInt(d, 4, 4);
                schedules.removeIf(r -> bytesToInt(r, 0, 4) == id && bytesToInt(r, 4, 4) == devId);
                if (cmd == CMD_ADDSCHEDULE) {
                    schedules.add(d);
                    schedules.sort((a, b) -> bytesToInt(a, 0, 4) - bytesToInt(b, 0, 4));
                }
                sendSchedules(s, devId);
                break;
            case CMD_GETSCHEDULE:
                sendSchedules(s, id);
                break;
            case CMD_FACTORYRESET:
                reset();
                s.send(CMD_FACTORYRESET, 0, 0, null);
                break;
            case CMD_SETACCT:
                changePassword(s, d);
                break;
            case CMD_SETSIRENPROP:
                sirenProps.put(id, d);
                s.send(CMD_SETSIRENPROP, 0, 0, null);
                break;
            case CMD_GETSIRENPROP:
                JswSirenInfo siren = new JswSirenInfo();
                siren.setId(id);
                siren.setVolume(3);
                siren.setDuration(180);
                s.send(CMD_GETSIRENPROP, 1, 0, sirenProps.getOrDefault(id, JswGatewaySirenProp.getData(siren)));
                break;
            case CMD_ADMIN:
                s.send(CMD_ADMIN, 0, new String(d).equals(adminPassword) ? 0 : 1, null);
                break;
            case CMD_FW:
                fwVersion = id;
                fwChecksum = bytesToInt(d, 4, 4);
                s.send(CMD_FW, 0, 0, null);
                break;
            case CMD_FW_START:
                firmware = new ByteArrayOutputStream();
                s.send(CMD_FW_START, 0, 0, null);
                break;
            case CMD_FW_STOP:
                // Only a byte sum of the uploaded data is compared with the CMD_FW checksum, and a
                // match just changes the version CMD_GETGWPROP returns; nothing is installed,
                // unlike a real gateway update.
                long sum = 0;
                for (byte b : firmware.toByteArray()) {
                    sum += b & 0xFF;
                }
                boolean ok = firmware.size() > 0 && (int) sum == fwChecksum;
                if (ok) {
                    settings.put(CMD_GETGWPROP, ints(fwVersion));
                }
                s.send(CMD_FW_STOP, 0, ok ? 0 : 1, null);
                break;
            case CM_GET_BATT_LOW_LIST:
                List<byte[]> low = new ArrayList<>();
                for (int dev : lowBattery) {
                    low.add(new JswGatewayDevBatteryLow(dev, (int) now(), 1).getData());
                }
                s.send(CM_GET_BATT_LOW_LIST, low.size(), 0, concat(low.toArray(new byte[0][])));
                break;
            case CM_DEL_ONE_BATT_LOW:
                lowBattery.remove(id);
                s.send(CM_DEL_ONE_BATT_LOW, 0, 0, null);
                break;
            default:
                s.send(cmd, 0, 1, null);
                break;
        }
    }

    private void pair(final Session s, final byte[] d) {
        if (pairing != null) {
            pairing.cancel(false);
        }
        pairing = timer.schedule(() -> {
            synchronized (GatewayStandIn.this) {
                if (pairReply != PAIR_NEW) {
                    s.send(pairReply, 0, 0, null);
                    return;
                }
                byte[] rec = Arrays.copyOf(d, JswGatewayDev.LEN_HEAD);
                setBytesOfInt(rec, 0, nextId++);
                addDev(rec);
                s.send(CMD_NEWDEVICE, 1, 0, rec);
            }
        }, pairDelayMs, TimeUnit.MILLISECONDS);
    }

    /** Error 0 both changed, 1 only the security password, 2 only the admin password, 3 none. */
    private void changePassword(Session s, byte[] d) {
        boolean sec = bytesToString(d, 0, 16).equals(password);
        boolean admin = bytesToString(d, 32, 16).equals(adminPassword);
        if (sec) {
            password = bytesToString(d, 16, 16);
        }
        if (admin) {
            adminPassword = bytesToString(d, 48, 16);
        }
        s.send(CMD_SETACCT, 0, sec && admin ? 0 : sec ? 1 : admin ? 2 : 3, null);
    }

    private void setArm(int state) {
        armState = state;
        report(0, state, TYPE_GATEWAY);
    }

    private void report(int id, int status, int model) {
        byte[] e = event(id, now(), status, model);
        events.add(e);
        broadcast(CMD_UPDATESENSOR, 1, 0, e);
    }

    /** Pages of at most 8 events (16 bytes each), then an empty page; 8 request bytes give a time range. */
    private void sendEvents(Session s, byte[] d) {
        long from = d.length >= 8 ? bytesToLong(d, 0, 4) : 0, to = d.length >= 8 ? bytesToLong(d, 4, 4) : Long.MAX_VALUE;
        List<byte[]> page = new ArrayList<>();
        for (byte[] e : events) {
            long t = bytesToLong(e, 4, 4);
            if (t >= from && t <= to) {
                page.add(e);
            }
            if (page.size() == 8) {
                s.send(CMD_GETEVENT, 8, 0, concat(page.toArray(new byte[0][])));
                page.clear();
            }
        }
        if (!page.isEmpty()) {
            s.send(CMD_GETEVENT, page.size(), 0, concat(page.toArray(new byte[0][])));
        }
        s.send(CMD_GETEVENT, 0, 0, null);
    }

    private void sendMenu(Session s) {
        List<byte[]> heads = new ArrayList<>();
        for (byte[] sc : scenarios) {
            heads.add(Arrays.copyOf(sc, 12));
        }
        s.send(CMD_GETLINKMENU, heads.size(), 0, concat(heads.toArray(new byte[0][])));
    }

    private void sendSchedules(Session s, int devId) {
        List<byte[]> list = new ArrayList<>();
        for (byte[] r : schedules) {
            if (bytesToInt(r, 4, 4) == devId) {
                list.add(r);
            }
        }
        s.send(CMD_GETSCHEDULE, list.size(), 0, concat(list.toArray(new byte[0][])));
    }

    /** Door sensors (on flag) and the sun entries (sun type) keep one scenario per value of byte 6. */
    private int findScenario(int id, int sel) {
        boolean bySel = id == SUN_ID || (devices.containsKey(id) && bytesToShort(devices.get(id), 116, 2) == TYPE_DOORMAG);
        for (int i = 0; i < scenarios.size(); i++) {
            byte[] sc = scenarios.get(i);
            if (bytesToInt(sc, 0, 4) == id && (!bySel || sc[6] == sel)) {
                return i;
            }
        }
        return -1;
    }

    private void broadcast(int cmd, int count, int err, byte[] data) {
        for (Session s : sessions) {
            if (s.loggedIn) {
                s.send(cmd, count, err, data);
            }
        }
    }

    // ---- records ----

    private void addDev(byte[] rec) {
        devices.put(bytesToInt(rec, 0, 4), rec);
    }

    /** JswGatewayDev layout: id, name, location, camDid, camPwd, model 116, status 118, arm flags 120. */
    private static byte[] dev(int id, int model, String name, String location, int status) {
        byte[] r = new byte[JswGatewayDev.LEN_HEAD];
        setBytesOfInt(r, 0, id);
        setBytesOfString(r, 4, name, 32);
        setBytesOfString(r, 36, location, 32);
        setBytesOfShort(r, 116, (short) model);
        setBytesOfShort(r, 118, (short) status);
        setBytesOfShort(r, 120, (short) (model == TYPE_DOORMAG || model == TYPE_PIR ? 0x0F : 0x01));
        return r;
    }

    /** JswGatewayEvent layout: id, time, status, prodtype, gateway state. */
    private byte[] event(int id, long time, int status, int model) {
        byte[] e = ints(id, (int) time, status, 0);
        setBytesOfShort(e, 12, (short) model);
        setBytesOfShort(e, 14, (short) armState);
        return e;
    }

    /** JswGatewayLink header: id, enable, on flag (sun type and time shift for SUN_ID), target count. */
    private static byte[] link(int id, int enable, int sel, int targets) {
        byte[] r = ints(id, 0, targets);
        setBytesOfShort(r, 4, (short) enable);
        r[6] = (byte) sel;
        return r;
    }

    /** JswGatewayLinkTarget: id, action flag bits. */
    private static byte[] target(int id, int flag) {
        return ints(id, flag);
    }

    private static byte[] ints(int... values) {
        byte[] r = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++) {
            setBytesOfInt(r, i * 4, values[i]);
        }
        return r;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    private static byte[] aes(byte[] in, byte[] key) {
        byte[] out = new byte[16];
        AESCodec.AES_Encrypt(128, in, 16, key, key.length, out);
        return out;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
