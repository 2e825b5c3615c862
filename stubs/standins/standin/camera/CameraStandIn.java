/*
 * Stand-in for the IP camera (a device), not a camera: a plain stand-in that listens for P2P
 * sessions to its DID (com.p2p.net.P2PDeviceServer) and answers the camera protocol described in
 * com.fenvarel.device.JswSubDeviceIpCamV2: login with its password, its model name, live H.264
 * frames, record status from its SD card, door locks with its admin password, PTZ presets, its
 * event list, events played as JPEG snapshots and the event MP4 sent in pieces. While a live stream
 * runs and its audio is on it sends a 440 Hz tone as PCM; it counts the intercom audio it receives.
 * Data files come from the folder of the setting "standin.camera.data" (default stubs/data):
 * live.h264 (Annex-B clip, sent in a loop at 10 frames/s) and event.mp4 (the video of every event).
 */
package standin.camera;

import com.fenvarel.enums.CamRecordStatusEnum;
import com.fenvarel.enums.IpCamCmdEnum;
import com.p2p.net.P2PDeviceServer;
import com.p2p.net.P2PLink;
import com.p2p.net.P2PNet;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import static com.fenvarel.device.JswSubDeviceIpCamV2.*;

public class CameraStandIn implements Closeable {

    public static final int SD_PRESENT = 0, SD_NONE = 1, SD_FORMATTING = 2;
    /** Event status codes (SubDeviceStatusEnum, model 13): a recording, a motion alert. */
    public static final int EVENT_RECORD = 0, EVENT_MOTION = 1;

    private static final byte CH = 0;
    private static final int PLAYBACK_FRAMES = 10, CHUNK = 1024, RECORD_MS = 3000;

    private final String password;
    private final String model;
    private final String adminPassword;
    private final P2PDeviceServer server;
    private final List<byte[]> frames;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final List<long[]> events = new CopyOnWriteArrayList<>(); // {time, camIndex, status}
    private final int[][] presets = new int[3][]; // {pan, tilt} stored per slot
    private volatile int presetSlots = presets.length; // slots told in the sensor list
    private int pan;
    private int tilt;
    private volatile int sdCard = SD_PRESENT;
    private volatile boolean recording;
    private volatile int failDownloadAfter = -1;
    private volatile File eventFile;
    private final AtomicLong intercomBytes = new AtomicLong();

    private static class Session {
        final P2PLink link;
        volatile Thread video, playback, download;
        volatile boolean videoOn = true;
        volatile boolean audioOn, intercom;
        volatile int camIndex;

        Session(P2PLink link) {
            this.link = link;
        }
    }

    public CameraStandIn(String did, String password, String model, String adminPassword) throws IOException {
        this.password = password;
        this.model = model;
        this.adminPassword = adminPassword;
        File dir = new File(System.getProperty("standin.camera.data", "stubs/data"));
        frames = accessUnits(Files.readAllBytes(new File(dir, "live.h264").toPath()));
        eventFile = new File(dir, "event.mp4");
        server = new P2PDeviceServer(did, this::session);
    }

    // ---- settings (public for tests and the start)

    /** SD_PRESENT, SD_NONE or SD_FORMATTING; streaming sessions get the new record status. */
    public void setSdCard(int state) {
        sdCard = state;
        broadcastRecordStatus();
    }

    public void addEvent(long timeMillis, int camIndex, int status) {
        events.add(new long[]{timeMillis, camIndex, status});
    }

    public synchronized void setPreset(int slot, int pan, int tilt) {
        presets[slot] = new int[]{pan, tilt};
    }

    /** Tells only this many preset slots in the sensor list, as a camera with fewer slots. */
    public void setPresetSlots(int slots) {
        presetSlots = slots;
    }

    public void setEventFile(File mp4) {
        eventFile = mp4;
    }

    /** Downloads stop with a failure once this many bytes are sent (-1: never). */
    public void setDownloadFailAfter(int bytes) {
        failDownloadAfter = bytes;
    }

    /** Bytes of intercom audio received from the app so far. */
    public long getIntercomBytes() {
        return intercomBytes.get();
    }

    /** Drops every open session, as a camera going off line. */
    public void dropSessions() {
        for (Session s : sessions) {
            s.link.close();
        }
    }

    @Override
    public void close() {
        server.close();
        dropSessions();
    }

    // ---- sessions

    private void session(P2PLink link) {
        ByteBuffer m = read(link);
        boolean ok = m != null && m.getInt(0) == code(IpCamCmdEnum.CAM_CONNECT) && password.equals(text(m));
        send(link, code(IpCamCmdEnum.CAM_CONNECT), ints(ok ? 0 : -1));
        if (!ok) {
            link.close();
            return;
        }
        Session s = new Session(link);
        sessions.add(s);
        while ((m = read(link)) != null) {
            handle(s, m.getInt(0), m);
        }
        s.video = s.playback = s.download = null;
        sessions.remove(s);
    }

    private void handle(final Session s, int cmd, ByteBuffer m) {
        if (cmd == code(IpCamCmdEnum.FETCH_DEVICEINFO)) {
            send(s.link, cmd, model.getBytes(StandardCharsets.UTF_8));
        } else if (cmd == VIDEO_START) {
            s.camIndex = m.getInt();
            send(s.link, RECORD_STATUS, ints(recordStatus()));
            startVideo(s);
        } else if (cmd == VIDEO_STOP) {
            s.video = null;
        } else if (cmd == SET_CAM_INDEX) {
            s.camIndex = m.getInt();
        } else if (cmd == VIDEO_ON) {
            s.videoOn = m.getInt() != 0;
            if (s.videoOn && s.video != null) {
                startVideo(s); // again from the key frame
            }
        } else if (cmd == RECORD_START) {
            startRecord(s);
        } else if (cmd == code(IpCamCmdEnum.UNLOCK_DOOR_01) || cmd == code(IpCamCmdEnum.UNLOCK_DOOR_02)) {
            send(s.link, cmd, ints(adminPassword.equals(text(m)) ? 0 : -1));
        } else if (cmd == PT_SAVE) {
            setPreset(m.getInt(), pan, tilt);
        } else if (cmd == PT_GOTO) {
            goTo(s, m.getInt());
        } else if (cmd == PT_CALIBRATE) {
            moveTo(s, 10, 5);
            moveTo(s, -10, -5);
            moveTo(s, 0, 0);
        } else if (cmd == code(IpCamCmdEnum.FETCH_SENSOR_LIST)) {
            byte[] stored = new byte[presetSlots];
            for (int i = 0; i < stored.length; i++) {
                stored[i] = (byte) (presets[i] != null ? 1 : 0);
            }
            send(s.link, cmd, stored);
        } else if (cmd == code(IpCamCmdEnum.FETCH_EVENT_LIST)) {
            long from = m.getLong(), to = m.getLong();
            List<long[]> found = new ArrayList<>();
            for (long[] e : events) {
                if (e[0] >= from && e[0] <= to) {
                    found.add(e);
                }
            }
            ByteBuffer b = le(4 + 16 * found.size()).putInt(found.size());
            for (long[] e : found) {
                b.putLong(e[0]).putInt((int) e[1]).putInt((int) e[2]);
            }
            send(s.link, cmd, b.array());
        } else if (cmd == PLAYBACK_START) {
            startPlayback(s, findEvent(m.getLong()));
        } else if (cmd == PLAYBACK_STOP) {
            s.playback = null;
        } else if (cmd == code(IpCamCmdEnum.DOWNLOAD_EVENT)) {
            startDownload(s, findEvent(m.getLong()));
        } else if (cmd == DOWNLOAD_STOP) {
            s.download = null;
        } else if (cmd == AUDIO) {
            s.audioOn = m.getInt() != 0;
        } else if (cmd == INTERCOM_START || cmd == INTERCOM_STOP) {
            s.intercom = cmd == INTERCOM_START;
        } else if (cmd == AUDIO_FRAME && s.intercom) {
            intercomBytes.addAndGet(m.remaining());
        }
    }

    private void startVideo(final Session s) {
        s.video = new Thread(() -> {
            for (int i = 0; s.video == Thread.currentThread(); i++) {
                if (s.videoOn) {
                    byte[] au = frames.get(i % frames.size());
                    send(s.link, VIDEO_FRAME, le(8 + au.length).putLong(i * 100_000L).put(au).array());
                }
                if (s.audioOn) {
                    send(s.link, AUDIO_FRAME, tone(i));
                }
                pause(100);
            }
        }, "CameraStandIn-video");
        s.video.start();
    }

    private int recordStatus() {
        CamRecordStatusEnum status = sdCard == SD_NONE ? CamRecordStatusEnum.NO_SDCARD
                : sdCard == SD_FORMATTING ? CamRecordStatusEnum.FORMATING
                : recording ? CamRecordStatusEnum.RECORDING : CamRecordStatusEnum.IDLE;
        return (int) status.getType();
    }

    private void broadcastRecordStatus() {
        for (Session s : sessions) {
            if (s.video != null) {
                send(s.link, RECORD_STATUS, ints(recordStatus()));
            }
        }
    }

    private synchronized void startRecord(Session s) {
        if (sdCard != SD_PRESENT || recording) {
            send(s.link, RECORD_STATUS, ints(recordStatus()));
            return;
        }
        recording = true;
        addEvent(System.currentTimeMillis(), s.camIndex, EVENT_RECORD);
        broadcastRecordStatus();
        new Thread(() -> {
            pause(RECORD_MS);
            recording = false;
            broadcastRecordStatus();
        }, "CameraStandIn-record").start();
    }

    private synchronized void goTo(Session s, int slot) {
        if (presets[slot] != null) {
            moveTo(s, presets[slot][0], presets[slot][1]);
        }
    }

    /** Turns to (pan, tilt), reporting each move as {direction, step}. */
    private synchronized void moveTo(Session s, int toPan, int toTilt) {
        if (toPan != pan) {
            send(s.link, code(IpCamCmdEnum.FETCH_PT_ACTION_CMD), new byte[]{(byte) (toPan < pan ? 3 : 4), (byte) Math.abs(toPan - pan)});
        }
        if (toTilt != tilt) {
            send(s.link, code(IpCamCmdEnum.FETCH_PT_ACTION_CMD), new byte[]{(byte) (toTilt > tilt ? 1 : 2), (byte) Math.abs(toTilt - tilt)});
        }
        pan = toPan;
        tilt = toTilt;
    }

    private long[] findEvent(long time) {
        for (long[] e : events) {
            if (Math.abs(e[0] - time) < 1000) {
                return e;
            }
        }
        return null;
    }

    private void startPlayback(final Session s, final long[] event) {
        s.playback = new Thread(() -> {
            for (int i = 0; event != null && i < PLAYBACK_FRAMES && s.playback == Thread.currentThread(); i++) {
                send(s.link, code(IpCamCmdEnum.GET_SNAPSHOT), snapshot(i));
                pause(1000);
            }
            if (s.playback == Thread.currentThread()) {
                send(s.link, PLAYBACK_END, new byte[0]);
            }
        }, "CameraStandIn-playback");
        s.playback.start();
    }

    private void startDownload(final Session s, long[] event) {
        int download = code(IpCamCmdEnum.DOWNLOAD_EVENT);
        byte[] file;
        try {
            file = event == null || event[2] != EVENT_RECORD ? null : Files.readAllBytes(eventFile.toPath());
        } catch (IOException e) {
            file = null;
        }
        // The SD card is only the sdCard flag: the MP4 always comes from eventFile on the host's
        // disk, and the flag just picks the reply code, whereas a real camera reads the recording
        // from its card.
        if (sdCard == SD_FORMATTING) {
            send(s.link, download, le(8).putInt(2).putInt(0).array());
        } else if (file == null || sdCard == SD_NONE) {
            send(s.link, download, le(8).putInt(1).putInt(0).array());
        } else {
            final byte[] mp4 = file;
            send(s.link, download, le(8).putInt(0).putInt(mp4.length).array());
            s.download = new Thread(() -> {
                int failAfter = failDownloadAfter;
                for (int off = 0; off < mp4.length; off += CHUNK) {
                    if (s.download != Thread.currentThread()) {
                        return;
                    }
                    if (failAfter >= 0 && off >= failAfter) {
                        send(s.link, DOWNLOAD_END, ints(-1));
                        return;
                    }
                    send(s.link, DOWNLOAD_DATA, Arrays.copyOfRange(mp4, off, Math.min(mp4.length, off + CHUNK)));
                    pause(50);
                }
                send(s.link, DOWNLOAD_END, ints(0));
            }, "CameraStandIn-download");
            s.download.start();
        }
    }

    /** The i-th 100 ms of a 440 Hz tone, 16-bit little-endian PCM. */
    private static byte[] tone(int i) {
        int samples = AUDIO_RATE / 10;
        ByteBuffer b = le(2 * samples);
        for (int k = 0; k < samples; k++) {
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * (i * samples + k) / AUDIO_RATE)));
        }
        return b.array();
    }

    /** A JPEG of one solid colour per frame, with frame+1 white marks along the bottom. */
    private static byte[] snapshot(int frame) {
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB(frame / (float) PLAYBACK_FRAMES, 0.6f, 0.8f)));
        g.fillRect(0, 0, 160, 120);
        g.setColor(Color.WHITE);
        for (int i = 0; i <= frame; i++) {
            g.fillRect(6 + i * 15, 100, 10, 12);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** Splits an Annex-B clip into access units: the NAL units up to and including each slice. */
    private static List<byte[]> accessUnits(byte[] c) {
        List<Integer> starts = new ArrayList<>();
        for (int i = 0; i + 3 < c.length; i++) {
            if (c[i] == 0 && c[i + 1] == 0 && c[i + 2] == 1) {
                starts.add(i > 0 && c[i - 1] == 0 ? i - 1 : i);
                i += 2;
            }
        }
        starts.add(c.length);
        List<byte[]> units = new ArrayList<>();
        int from = 0;
        for (int k = 0; k + 1 < starts.size(); k++) {
            int s = starts.get(k);
            int type = c[c[s + 2] == 1 ? s + 3 : s + 4] & 0x1f;
            if (type >= 1 && type <= 5) {
                units.add(Arrays.copyOfRange(c, from, starts.get(k + 1)));
                from = starts.get(k + 1);
            }
        }
        return units;
    }

    // ---- wire

    private static ByteBuffer read(P2PLink link) {
        byte[] head = new byte[8];
        int r;
        while ((r = link.read(CH, head, 0, 8, 1000)) == P2PNet.ERROR_TIMEOUT) {
            // wait for the next command
        }
        if (r < 0) {
            return null;
        }
        int len = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
        ByteBuffer m = le(8 + len).put(head);
        if (len > 0 && link.read(CH, m.array(), 8, len, 5000) != len) {
            return null;
        }
        m.position(8);
        return m;
    }

    private static void send(P2PLink link, int cmd, byte[] payload) {
        byte[] msg = le(8 + payload.length).putInt(cmd).putInt(payload.length).put(payload).array();
        link.write(CH, msg, 0, msg.length);
    }

    private static String text(ByteBuffer m) {
        return new String(m.array(), 8, m.capacity() - 8, StandardCharsets.UTF_8);
    }

    private static int code(IpCamCmdEnum cmd) {
        return (int) cmd.getType();
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] ints(int value) {
        return le(4).putInt(value).array();
    }

    private static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }
}
