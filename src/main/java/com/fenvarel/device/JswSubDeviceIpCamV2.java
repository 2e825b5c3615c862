/*
 * Drives one IP camera over a P2P session of its own. open() logs in with the camera password,
 * asks for the model, and then hands the handle to a daemon reader thread. The reader's onMessage
 * passes each message to the H.264 decoder, the audio track, the download file or the
 * OnCameraListeners. Requests go out through send(), which does nothing and returns false while
 * session is -1. So commands given before connecting or after a drop are skipped without an error.
 * Video, audio and download state is shared between the reader and caller threads under lock; the
 * session handle is guarded by this object's monitor. Either disconnect() or a read error on the
 * reader ends the session through endSession.
 */
package com.fenvarel.device;

import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.view.Surface;

import com.fenvarel.camera.p2pcamera.model.ModelTypeGM;
import com.fenvarel.enums.CamRecordStatusEnum;
import com.fenvarel.enums.DeviceModelEnum;
import com.fenvarel.enums.GeneralResultEnum;
import com.fenvarel.enums.IpCamCmdEnum;
import com.fenvarel.enums.JswSubDeviceModelEnum;
import com.fenvarel.enums.PlaybackStatusEnum;
import com.fenvarel.event.JswEventInfo;
import com.fenvarel.ifaces.IJswSubDeviceIpCamApi;
import com.fenvarel.ifaces.IJswSubDeviceIpCamObserver;
import com.fenvarel.ifaces.OnCameraListener;
import com.fenvarel.ifaces.OnEventDownloadListener;
import com.fenvarel.ifaces.OnEventListListener;
import com.jswutils.MLog;
import com.p2p.net.P2PNet;
import com.syrevio.util.HwH264Decoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import jsw.omg.shc.v15.utils.Customization;

/**
 * An IP camera paired to the gateway, reached by camDid/camPassword over a P2P session of its own.
 * <p>
 * Camera protocol, channel 0 both ways: messages [cmd:int32][length:int32][payload], little-endian;
 * int = int32, time = int64 epoch ms. Codes are IpCamCmdEnum.getType() values or the constants below.
 * <pre>
 * app -> camera                              camera -> app
 * CAM_CONNECT password (UTF-8)               CAM_CONNECT int result: 0 ok, else refused and closed
 * FETCH_DEVICEINFO                           FETCH_DEVICEINFO model name (UTF-8)
 * VIDEO_START int camIndex, VIDEO_STOP       VIDEO_FRAME int64 pts (us) + H.264 access unit (Annex-B)
 * RECORD_START                               RECORD_STATUS int CamRecordStatusEnum.getType() (also on VIDEO_START)
 * SET_CAM_INDEX, VIDEO_ON int                -
 * AUDIO int 1 on, 0 off                      AUDIO_FRAME PCM (while a live stream runs and audio is on)
 * INTERCOM_START, AUDIO_FRAME PCM...,        -
 *   INTERCOM_STOP
 * UNLOCK_DOOR_01/02 admin password           same cmd, int result: 0 granted, else wrong password
 * PT_SAVE int slot, PT_GOTO int slot,        FETCH_PT_ACTION_CMD {direction 1 up 2 down 3 left 4 right, step}
 * PT_CALIBRATE                                 for each move the camera makes
 * FETCH_SENSOR_LIST                          same cmd, one byte per preset slot (1 = position stored)
 * FETCH_EVENT_LIST time from, time to        same cmd, int count, count x (time, int camIndex, int status)
 * PLAYBACK_START time, int camIndex,         GET_SNAPSHOT JPEG per frame of the event, then PLAYBACK_END
 * PLAYBACK_STOP
 * DOWNLOAD_EVENT time, DOWNLOAD_STOP         DOWNLOAD_EVENT int result (0 ok, 1 no such event, 2 SD card busy),
 *                                              int size; DOWNLOAD_DATA bytes...; DOWNLOAD_END int result (0 ok)
 * </pre>
 * PCM is 16-bit little-endian, 8 kHz, mono, both ways.
 */
public class JswSubDeviceIpCamV2 extends JswSubDevice implements IJswSubDeviceIpCamApi, IJswSubDeviceIpCamObserver {

    private static final String TAG = "JswSubDeviceIpCamV2";
    private static final MLog Log = new MLog(true);

    /**
     * These codes go on the wire as they are. The other commands use IpCamCmdEnum.getType()
     * values, obtained through code().
     */
    public static final int VIDEO_START = 0x301, VIDEO_STOP = 0x302, SET_CAM_INDEX = 0x303, AUDIO = 0x304,
            VIDEO_ON = 0x305, RECORD_START = 0x306, RECORD_STATUS = 0x307, INTERCOM_START = 0x308,
            INTERCOM_STOP = 0x309, PT_SAVE = 0x30A, PT_GOTO = 0x30B, PT_CALIBRATE = 0x30C,
            PLAYBACK_START = 0x30D, PLAYBACK_STOP = 0x30E, PLAYBACK_END = 0x30F, DOWNLOAD_DATA = 0x310,
            DOWNLOAD_END = 0x311, DOWNLOAD_STOP = 0x312, VIDEO_FRAME = 0x320, AUDIO_FRAME = 0x321;
    public static final int AUDIO_RATE = 8000;
    private static final byte CHANNEL = 0;
    private static final int TIMEOUT_MS = 5000;
    /**
     * How a download ends. endDownload maps each value to one OnEventDownloadListener callback,
     * and any other value is reported as a failure.
     */
    private static final int DL_FINISH = 0, DL_VOID = 1, DL_SD_BUSY = 2, DL_FAIL = 3, DL_CANCEL = 4;

    public interface SubDeviceListener {
        void onConnectSuccess(JswSubDeviceIpCamV2 dev);

        void onConnectFail(JswSubDeviceIpCamV2 dev);
    }

    private SubDeviceListener subDeviceListener;
    private final CopyOnWriteArrayList<OnCameraListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Listeners of event-list requests, in the order the requests were sent. Each FETCH_EVENT_LIST
     * reply is paired with the oldest entry, so replies must arrive in request order.
     */
    private final Queue<OnEventListListener> eventSearches = new ConcurrentLinkedQueue<>();
    /**
     * -1 while no session is open. It is written under this object's monitor, but send() reads it
     * without the monitor.
     */
    private volatile int session = -1;
    private volatile DeviceModelEnum devModel = DeviceModelEnum.UNKW;
    /**
     * Starts as the helper for an unknown model until open() learns the real one, so capability
     * queries never get null.
     */
    private volatile ModelTypeGM modelHelper = ModelTypeGM.forModel(DeviceModelEnum.UNKW);
    /**
     * Sent with each VIDEO_START. Not guarded by lock.
     */
    private int camIndex;

    // video, sound and download state, guarded by lock
    private final Object lock = new Object();
    private HwH264Decoder decoder;
    private Surface surface;
    private boolean live;
    /**
     * startStream resets this, so onFirstVideoFrame fires once per stream start. changeSurface
     * does not reset it.
     */
    private boolean firstFrameSeen;
    private OnEventDownloadListener downloadListener;
    private OutputStream downloadFile;
    private String downloadPath;
    private String downloadLocalPath;
    private int downloadSize;
    private int downloadRead;
    /**
     * Sound starts muted: onAudioFrame plays nothing until setMute(false) is called.
     */
    private boolean muted = true;
    private AudioTrack audioTrack;
    /**
     * The running intercom thread. talk() loops only while this field still names it, so clearing
     * the field is how stopIntercom ends the loop.
     */
    private volatile Thread intercom;

    public JswSubDeviceIpCamV2(String name, String location, int serialId, String camDid, String camPassword) {
        super(JswSubDeviceModelEnum.IPCAM, name, location, serialId);
        setCamDid(camDid);
        setCamPassword(camPassword);
    }

    public void setListener(SubDeviceListener listener) {
        subDeviceListener = listener;
    }

    @Override
    public void addListener(OnCameraListener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    @Override
    public void removeListener(OnCameraListener listener) {
        listeners.remove(listener);
    }

    /**
     * Opens the session in the background; the result goes to the SubDeviceListener.
     */
    public void connect() {
        // open() runs on its own thread because it blocks on the P2P connect and on two request
        // and reply exchanges. Each read in those exchanges waits up to TIMEOUT_MS.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = open();
                SubDeviceListener l = subDeviceListener;
                if (l != null) {
                    if (ok) {
                        l.onConnectSuccess(JswSubDeviceIpCamV2.this);
                    } else {
                        l.onConnectFail(JswSubDeviceIpCamV2.this);
                    }
                }
            }
        }, "IpCam-connect-" + getCamDid()).start();
    }

    private synchronized boolean open() {
        // Already connected: reports success again without opening a new session.
        if (session >= 0) {
            return true;
        }
        final int h = P2PNet.connect(getCamDid());
        if (h < 0) {
            Log.d(TAG, "Connect " + getCamDid() + " failed: " + h);
            return false;
        }
        // The login reply must be at least four bytes and start with result 0. Anything else
        // counts as refused, and the handle is closed.
        byte[] reply = request(h, code(IpCamCmdEnum.CAM_CONNECT), getCamPassword().getBytes(StandardCharsets.UTF_8));
        if (reply == null || reply.length < 4 || intAt(reply, 0) != 0) {
            Log.d(TAG, "Camera " + getCamDid() + " refused the login");
            P2PNet.close(h);
            return false;
        }
        reply = request(h, code(IpCamCmdEnum.FETCH_DEVICEINFO), new byte[0]);
        if (reply == null) {
            P2PNet.close(h);
            return false;
        }
        // The reply payload is the model name. An unknown name leaves devModel as UNKW and
        // modelHelper as the plain ModelTypeGM.
        devModel = toModel(new String(reply, StandardCharsets.UTF_8));
        modelHelper = ModelTypeGM.forModel(devModel);
        Log.d(TAG, "Camera " + getCamDid() + " model " + devModel);
        // session is published only after login and model fetch. Until then send() returns false,
        // so its writes cannot mix with request() on the handle. From here on only the reader
        // thread reads the handle.
        session = h;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop(h);
            }
        }, "IpCam-" + getCamDid());
        // A daemon thread, so a reader blocked on the camera does not keep the process alive.
        reader.setDaemon(true);
        reader.start();
        return true;
    }

    public void disconnect() {
        int h;
        // session is swapped to -1 first. The reader's lost() then sees a different handle and
        // returns early, so a deliberate disconnect is not reported as a drop.
        synchronized (this) {
            h = session;
            session = -1;
        }
        if (h >= 0) {
            P2PNet.close(h);
        }
        // A running download is reported through onDownloadCancel, not as a failure.
        endSession(DL_CANCEL);
    }

    private void endSession(int downloadEnd) {
        setConnected(false);
        stopVideo();
        setStreaming(false);
        endDownload(downloadEnd);
        OnEventListListener search;
        // Each pending event search is finished with no result, so no caller waits for a reply
        // that will not come.
        while ((search = eventSearches.poll()) != null) {
            search.OnEventSearchFinish();
        }
    }

    private DeviceModelEnum toModel(String model) {
        // The library lookup uses the DID and the reported name. The enum-name match below is
        // tried only when that lookup gives UNKW.
        DeviceModelEnum m = DeviceModelEnum.getModel(getCamDid(), model);
        if (m == DeviceModelEnum.UNKW) {
            // getModel() knows no RVDP prefix: those cameras report their enum name ("RVDP-DSI")
            for (DeviceModelEnum e : DeviceModelEnum.values()) {
                // Only the dash is replaced, so the match is case-sensitive: "rvdp-dsi" would stay
                // UNKW.
                if (e.name().equals(model.replace('-', '_'))) {
                    return e;
                }
            }
        }
        return m;
    }

    private void readLoop(int h) {
        byte[] head = new byte[8];
        while (true) {
            // Waits in one-second slices, and a timeout simply retries. An idle camera therefore
            // never ends the loop.
            int r = P2PNet.read(h, CHANNEL, head, 0, 8, 1000);
            if (r == P2PNet.ERROR_TIMEOUT) {
                continue;
            }
            // A negative header read or a short payload ends the loop. A zero length gives an
            // empty array, not null, so the message is still handled.
            byte[] data = r < 0 ? null : readPayload(h, intAt(head, 4));
            if (data == null) {
                break;
            }
            try {
                // If a handler throws, for example on a payload too short for intAt, the error is
                // logged and the loop moves on to the next message.
                onMessage(intAt(head, 0), data);
            } catch (RuntimeException e) {
                Log.e(TAG, "Message " + intAt(head, 0) + ": " + e);
            }
        }
        lost(h);
    }

    /** The session ended without disconnect(): the camera dropped it. */
    private void lost(int h) {
        P2PNet.close(h);
        synchronized (this) {
            // disconnect() or a newer open() has already replaced this handle, so the drop is not
            // reported.
            if (session != h) {
                return;
            }
            session = -1;
        }
        Log.d(TAG, "Camera " + getCamDid() + " dropped the session");
        // Unlike disconnect(), this reports a running download as failed. Camera listeners get
        // onDisconnect before the SubDeviceListener gets onConnectFail.
        endSession(DL_FAIL);
        for (OnCameraListener l : listeners) {
            l.onDisconnect(GeneralResultEnum.DISCONNECTED);
        }
        SubDeviceListener l = subDeviceListener;
        if (l != null) {
            l.onConnectFail(this);
        }
    }

    private void onMessage(int cmd, byte[] data) {
        if (cmd == VIDEO_FRAME) {
            onVideoFrame(data);
        } else if (cmd == AUDIO_FRAME) {
            onAudioFrame(data);
        } else if (cmd == RECORD_STATUS) {
            CamRecordStatusEnum status = CamRecordStatusEnum.UNKNOWN;
            // The payload code is matched against each CamRecordStatusEnum type; a code that
            // matches none is reported as UNKNOWN.
            for (CamRecordStatusEnum s : CamRecordStatusEnum.values()) {
                if (s.getType() == intAt(data, 0)) {
                    status = s;
                }
            }
            for (OnCameraListener l : listeners) {
                l.onRecordStatudChange(status);
            }
        } else if (cmd == PLAYBACK_END) {
            setStreaming(false);
            for (OnCameraListener l : listeners) {
                l.onPlaybackStatusChange(PlaybackStatusEnum.STOPPED);
            }
        } else if (cmd == DOWNLOAD_DATA) {
            onDownloadData(data);
        } else if (cmd == DOWNLOAD_END) {
            endDownload(intAt(data, 0) == 0 ? DL_FINISH : DL_FAIL);
        } else if (cmd == code(IpCamCmdEnum.DOWNLOAD_EVENT)) {
            // Reply to DOWNLOAD_EVENT. For example, result 2 ends the download with
            // onDownloadSDBusy, while result 0 with size 6000 calls onRecordPlayStart(6000).
            int result = intAt(data, 0);
            OnEventDownloadListener l;
            synchronized (lock) {
                downloadSize = intAt(data, 4);
                l = downloadListener;
            }
            if (result != 0) {
                endDownload(result == 1 ? DL_VOID : result == 2 ? DL_SD_BUSY : DL_FAIL);
            } else if (l != null) {
                l.onRecordPlayStart(downloadSize);
            }
        } else if (cmd == code(IpCamCmdEnum.FETCH_EVENT_LIST)) {
            onEventList(data);
        } else if (cmd == code(IpCamCmdEnum.GET_SNAPSHOT)) {
            // Each JPEG of an event playback reaches listeners as a GET_SNAPSHOT success carrying
            // the decoded Bitmap.
            success(IpCamCmdEnum.GET_SNAPSHOT, BitmapFactory.decodeByteArray(data, 0, data.length));
        } else if (cmd == code(IpCamCmdEnum.FETCH_PT_ACTION_CMD)) {
            // The raw payload is passed on unparsed. Ex_IOCTRLSensorSetup can turn the
            // FETCH_SENSOR_LIST bytes into one SensorInfo per slot.
            success(IpCamCmdEnum.FETCH_PT_ACTION_CMD, data);
        } else if (cmd == code(IpCamCmdEnum.FETCH_SENSOR_LIST)) {
            success(IpCamCmdEnum.FETCH_SENSOR_LIST, data);
        } else if (cmd == code(IpCamCmdEnum.UNLOCK_DOOR_01) || cmd == code(IpCamCmdEnum.UNLOCK_DOOR_02)) {
            // Result 0 gives a success with a null value; any other result gives WRONG_PASSWORD.
            IpCamCmdEnum door = cmd == code(IpCamCmdEnum.UNLOCK_DOOR_01) ? IpCamCmdEnum.UNLOCK_DOOR_01 : IpCamCmdEnum.UNLOCK_DOOR_02;
            if (intAt(data, 0) == 0) {
                success(door, null);
            } else {
                fail(door, GeneralResultEnum.WRONG_PASSWORD);
            }
        } else {
            Log.w(TAG, "Unknown message " + cmd);
        }
    }

    private void success(IpCamCmdEnum cmd, Object result) {
        for (OnCameraListener l : listeners) {
            l.onCameraCommandSuccess(cmd, result);
        }
    }

    private void fail(IpCamCmdEnum cmd, GeneralResultEnum err) {
        for (OnCameraListener l : listeners) {
            l.onCameraCommandFail(cmd, err);
        }
    }

    // ---- live video

    @Override
    public void startStream(Surface surface) {
        synchronized (lock) {
            // Until live is set here, onVideoFrame and onAudioFrame drop every frame.
            this.surface = surface;
            live = true;
            firstFrameSeen = false;
        }
        setStreaming(true);
        send(VIDEO_START, ints(camIndex));
    }

    @Override
    public void changeSurface(Surface surface) {
        boolean restart;
        synchronized (lock) {
            // The old decoder is released here. The next frame calls init again with the new
            // surface.
            if (decoder != null) {
                decoder.uninit();
            }
            this.surface = surface;
            // A null surface only pauses drawing: frames are dropped until a surface is set again.
            restart = live && surface != null;
        }
        if (restart) {
            // a new decoder needs a key frame: the camera starts the stream again with one
            send(VIDEO_START, ints(camIndex));
        }
    }

    @Override
    public void stopStream() {
        stopVideo();
        setStreaming(false);
        send(VIDEO_STOP, new byte[0]);
        // Stopping the stream also cancels a download. DOWNLOAD_STOP goes to the camera only when
        // a download was running.
        if (endDownload(DL_CANCEL)) {
            send(DOWNLOAD_STOP, new byte[0]);
        }
    }

    private void stopVideo() {
        // The intercom is stopped before taking lock, because stopIntercom joins its thread and
        // sends a command.
        stopIntercom();
        synchronized (lock) {
            live = false;
            surface = null;
            if (decoder != null) {
                decoder.uninit();
            }
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            }
        }
    }

    /** The camera's sound, played while the live stream runs and the sound is not muted. */
    private void onAudioFrame(byte[] pcm) {
        synchronized (lock) {
            // Audio plays only while the live stream runs and sound is unmuted; otherwise the
            // frame is dropped, not buffered.
            if (!live || muted) {
                return;
            }
            if (audioTrack == null) {
                int size = AudioTrack.getMinBufferSize(AUDIO_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                // The buffer size is the larger of the platform minimum and this frame's length.
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, AUDIO_RATE, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(size, pcm.length), AudioTrack.MODE_STREAM);
                audioTrack.play();
            }
            audioTrack.write(pcm, 0, pcm.length);
        }
    }

    private void onVideoFrame(byte[] data) {
        boolean first;
        synchronized (lock) {
            if (!live || surface == null) {
                return;
            }
            if (decoder == null) {
                decoder = new HwH264Decoder();
            }
            // init is called for every frame, with whatever surface is current at that moment.
            decoder.init(surface, 0, 0);
            try {
                // The first 8 bytes are the pts in microseconds, and the rest is the access unit.
                // A decode error is logged and the frame is skipped.
                decoder.decodeFrame(Arrays.copyOfRange(data, 8, data.length), longAt(data, 0));
            } catch (RuntimeException e) {
                Log.w(TAG, "Decode: " + e);
            }
            // Only the first frame after startStream notifies listeners. The notification happens
            // outside lock, so listeners can call back into this object.
            first = !firstFrameSeen;
            firstFrameSeen = true;
        }
        if (first) {
            for (OnCameraListener l : listeners) {
                l.onFirstVideoFrame();
            }
        }
    }

    // ---- event playback and download

    @Override
    public void startPlayback(JswEventInfo event, Surface surface) {
        setStreaming(true);
        // The payload is the 8-byte event time followed by the 4-byte camera index, 12 bytes in
        // all. The surface argument is not used; frames come back as GET_SNAPSHOT bitmaps.
        send(PLAYBACK_START, le(12).putLong(event.getTime().getTime()).putInt(event.getCamIndex()).array());
    }

    @Override
    public void stopPlayback() {
        setStreaming(false);
        send(PLAYBACK_STOP, new byte[0]);
    }

    @Override
    public void startPlayback(long eventTimeMillis, OnEventDownloadListener listener) {
        JswEventInfo event = new JswEventInfo(JswSubDeviceModelEnum.IPCAM, getName(), getLocation(), "", new Date(eventTimeMillis));
        event.setSubDeviceId(getSerialId());
        // The download is written to the remote-named file. The local-named copy is made only when
        // the download finishes.
        String path = Customization.createCameraPlaybackRemoteMP4FileName(this, event);
        // Any download still running is cancelled first, so only one listener is active at a time.
        endDownload(DL_CANCEL);
        try {
            synchronized (lock) {
                downloadFile = new FileOutputStream(path);
                downloadPath = path;
                downloadLocalPath = Customization.createCameraPlaybackLocalMP4FileName(this, event);
                downloadListener = listener;
                downloadSize = 0;
                downloadRead = 0;
            }
        } catch (IOException e) {
            Log.e(TAG, "Download file " + path + ": " + e);
            // When the file cannot be opened, the listener gets onDownloadFail without
            // onDownloadBegin.
            listener.onDownloadFail();
            return;
        }
        setStreaming(true);
        listener.onDownloadBegin();
        // If the request cannot be sent, the file is closed and the listener gets onDownloadFail.
        if (!send(code(IpCamCmdEnum.DOWNLOAD_EVENT), le(8).putLong(eventTimeMillis).array())) {
            endDownload(DL_FAIL);
        }
    }

    private void onDownloadData(byte[] data) {
        OnEventDownloadListener l;
        int read;
        int size;
        synchronized (lock) {
            l = downloadListener;
            if (l == null) {
                return;
            }
            try {
                // downloadFile is non-null whenever downloadListener is: startPlayback sets both
                // together, and endDownload clears both together.
                downloadFile.write(data);
            } catch (IOException e) {
                Log.e(TAG, "Download write: " + e);
                l = null;
            }
            // Example: 1500 of 6000 bytes gives 1500 × 100 / 6000 = 25. The long product avoids
            // int overflow on large files, and a size still 0 reports 0.
            read = downloadRead += data.length;
            size = downloadSize;
        }
        if (l == null) {
            // After a failed write, the camera is told to stop and the listener gets
            // onDownloadFail.
            send(DOWNLOAD_STOP, new byte[0]);
            endDownload(DL_FAIL);
        } else {
            l.onDownloadProgress(size > 0 ? (int) (read * 100L / size) : 0, read);
        }
    }

    /** Ends the running download, if any (returns false when none ran). */
    private boolean endDownload(int how) {
        OnEventDownloadListener l;
        synchronized (lock) {
            l = downloadListener;
            // The listener is taken and cleared under lock. So even if both the reader and a
            // caller call endDownload, its callback runs at most once per download.
            downloadListener = null;
            if (downloadFile != null) {
                try {
                    downloadFile.close();
                } catch (IOException ignored) {
                }
                downloadFile = null;
            }
        }
        if (l == null) {
            return false;
        }
        setStreaming(false);
        if (how == DL_FINISH) {
            // The finished video is kept on the phone, so the event plays from it next time.
            new File(downloadLocalPath).getParentFile().mkdirs();
            try (InputStream in = new FileInputStream(downloadPath);
                 OutputStream out = new FileOutputStream(downloadLocalPath)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            } catch (IOException e) {
                Log.e(TAG, "Keep download " + downloadLocalPath + ": " + e);
            }
        }
        switch (how) {
            case DL_FINISH: l.onDownloadFinish(); break;
            case DL_VOID: l.onDownloadVoidFile(); break;
            case DL_SD_BUSY: l.onDownloadSDBusy(); break;
            case DL_CANCEL: l.onDownloadCancel(); break;
            default: l.onDownloadFail(); break;
        }
        return true;
    }

    /**
     * The camera's events in [startTime, endTime] (null: open end), reported as one result, then
     * finish (finish alone when the camera cannot be asked).
     */
    public void getEventList(Date startTime, Date endTime, OnEventListListener listener) {
        // The listener is queued before sending, so a fast reply finds it.
        eventSearches.add(listener);
        // A null bound becomes 0 or Long.MAX_VALUE; for example, getEventList(null, null, l) asks
        // for every event.
        byte[] range = le(16).putLong(startTime == null ? 0 : startTime.getTime())
                .putLong(endTime == null ? Long.MAX_VALUE : endTime.getTime()).array();
        // remove() returns false if endSession has already drained and finished this listener, so
        // finish is not reported twice.
        if (!send(code(IpCamCmdEnum.FETCH_EVENT_LIST), range) && eventSearches.remove(listener)) {
            listener.OnEventSearchFinish();
        }
    }

    private void onEventList(byte[] data) {
        // Takes the oldest pending request. A reply with none pending is parsed and then dropped.
        OnEventListListener l = eventSearches.poll();
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        List<JswEventInfo> list = new ArrayList<>();
        // Each record is 16 bytes: time (8), camIndex (4) and status (4). For example, a count of
        // 2 needs 4 + 32 = 36 bytes.
        for (int n = b.getInt(); n > 0; n--) {
            JswEventInfo e = new JswEventInfo(JswSubDeviceModelEnum.IPCAM, getName(), getLocation(), "", new Date(b.getLong()));
            e.setSubDeviceId(getSerialId());
            e.setCamIndex(b.getInt());
            e.setEventStatus(b.getInt());
            list.add(e);
        }
        if (l != null) {
            l.OnEventSearchResult(list);
            l.OnEventSearchFinish();
        }
    }

    // ---- other commands

    @Override
    public void setMute(boolean muted) {
        synchronized (lock) {
            this.muted = muted;
        }
        // The local mute applies even when there is no session to send to.
        send(AUDIO, ints(muted ? 0 : 1));
    }

    @Override
    public void setVideoOn(boolean on) {
        send(VIDEO_ON, ints(on ? 1 : 0));
    }

    @Override
    public void startRecord() {
        send(RECORD_START, new byte[0]);
    }

    @Override
    public synchronized void startIntercom() {
        // Does nothing if an intercom is already running or if no session is open.
        if (intercom != null || !send(INTERCOM_START, new byte[0])) {
            return;
        }
        intercom = new Thread(new Runnable() {
            @Override
            public void run() {
                talk();
            }
        }, "IpCam-intercom-" + getCamDid());
        intercom.start();
    }

    /** Sends the microphone's samples to the camera until stopIntercom(). */
    private void talk() {
        int size = AudioRecord.getMinBufferSize(AUDIO_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The buffer is at least 1600 bytes, which is 100 ms of 8 kHz 16-bit mono.
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, AUDIO_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 1600));
        try {
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "Intercom: no microphone");
                return;
            }
            recorder.startRecording();
            byte[] buf = new byte[320]; // 20 ms
            while (intercom == Thread.currentThread()) {
                int n = recorder.read(buf, 0, buf.length);
                if (n > 0) {
                    // Sends only the n bytes read. With no session, send() returns false and the
                    // samples are dropped.
                    send(AUDIO_FRAME, Arrays.copyOf(buf, n));
                }
            }
            recorder.stop();
        } finally {
            recorder.release();
        }
    }

    @Override
    public synchronized void stopIntercom() {
        Thread t = intercom;
        if (t == null) {
            return;
        }
        // Clearing intercom makes talk() leave its loop after its current read. join waits for
        // that, and INTERCOM_STOP is sent only afterwards.
        intercom = null;
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        send(INTERCOM_STOP, new byte[0]);
    }

    @Override
    public void unlockDoor01(String adminPassword) {
        unlock(IpCamCmdEnum.UNLOCK_DOOR_01, adminPassword);
    }

    @Override
    public void unlockDoor02(String adminPassword) {
        unlock(IpCamCmdEnum.UNLOCK_DOOR_02, adminPassword);
    }

    private void unlock(IpCamCmdEnum door, String adminPassword) {
        // With no session, listeners get CMD_FAIL at once; otherwise the answer arrives later
        // through onMessage.
        if (!send(code(door), adminPassword.getBytes(StandardCharsets.UTF_8))) {
            fail(door, GeneralResultEnum.CMD_FAIL);
        }
    }

    @Override
    public void calibrationPT() {
        send(PT_CALIBRATE, new byte[0]);
    }

    @Override
    public void savePtConfig(int position) {
        send(PT_SAVE, ints(position));
    }

    @Override
    public void setPtConfig(int position) {
        send(PT_GOTO, ints(position));
    }

    @Override
    public void fetchSensorList() {
        send(code(IpCamCmdEnum.FETCH_SENSOR_LIST), new byte[0]);
    }

    @Override
    public int getCamIndex() {
        return camIndex;
    }

    @Override
    public void setCamIndex(int index) {
        // The index is kept even if the send fails, and the next VIDEO_START uses it.
        camIndex = index;
        send(SET_CAM_INDEX, ints(index));
    }

    @Override
    public String getCameraName() {
        return getName();
    }

    @Override
    public DeviceModelEnum getDevModel() {
        return devModel;
    }

    @Override
    public ModelTypeGM getModelHelper() {
        return modelHelper;
    }

    @Override
    public boolean isSupportIntercom() {
        return modelHelper.isSupportIntercom();
    }

    // ---- wire helpers

    private boolean send(int cmd, byte[] payload) {
        // Reads the handle once, so a concurrent disconnect cannot change it during the call.
        int h = session;
        return h >= 0 && send(h, cmd, payload);
    }

    private static boolean send(int h, int cmd, byte[] payload) {
        // For example, AUDIO with ints(1) makes a 12-byte message. A partial write counts as a
        // failure.
        byte[] msg = le(8 + payload.length).putInt(cmd).putInt(payload.length).put(payload).array();
        return P2PNet.write(h, CHANNEL, msg, 0, msg.length) == msg.length;
    }

    /** Sends cmd and reads its reply (only before the read loop runs). */
    private static byte[] request(int h, int cmd, byte[] payload) {
        byte[] head = new byte[8];
        // A reply to a different command counts as a failure. This works only while no reader
        // thread is draining the channel.
        if (!send(h, cmd, payload) || P2PNet.read(h, CHANNEL, head, 0, 8, TIMEOUT_MS) != 8 || intAt(head, 0) != cmd) {
            return null;
        }
        return readPayload(h, intAt(head, 4));
    }

    private static byte[] readPayload(int h, int length) {
        byte[] data = new byte[length];
        // A zero length skips the read and returns the empty array.
        return length == 0 || P2PNet.read(h, CHANNEL, data, 0, length, TIMEOUT_MS) == length ? data : null;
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

    private static int intAt(byte[] data, int off) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(off);
    }

    private static long longAt(byte[] data, int off) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getLong(off);
    }
}
