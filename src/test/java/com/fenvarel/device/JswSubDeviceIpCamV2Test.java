/*
 * Drives JswSubDeviceIpCamV2 against a CameraStandIn and checks connection, model detection,
 * streaming and record status, event search, event download to MP4, presets and dropped sessions.
 * One Recorder implements every listener and turns each callback into a short string on a queue.
 * Tests act on the camera or the CameraStandIn, then await the expected string, which skips
 * earlier reports, so reports awaited one after another must arrive in that order. start connects
 * with camera password "campwd", and "admin1" serves as the door-unlock password; some tests call
 * tearDown mid-test to reconnect with another model.
 */
package com.fenvarel.device;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.fenvarel.camera.p2p.extend.Ex_IOCTRLSensorSetup;
import com.fenvarel.camera.p2p.extend.SensorInfo;
import com.fenvarel.camera.p2pcamera.model.ModelRVDP_DSI;
import com.fenvarel.camera.p2pcamera.model.ModelRVDP_EGS;
import com.fenvarel.camera.p2pcamera.model.ModelTypeGM;
import com.fenvarel.enums.CamRecordStatusEnum;
import com.fenvarel.enums.DeviceModelEnum;
import com.fenvarel.enums.GeneralResultEnum;
import com.fenvarel.enums.IpCamCmdEnum;
import com.fenvarel.enums.JswSubDeviceModelEnum;
import com.fenvarel.enums.PlaybackStatusEnum;
import com.fenvarel.enums.SubDeviceStatusEnum;
import com.fenvarel.event.JswEventInfo;
import com.fenvarel.ifaces.OnCameraListener;
import com.fenvarel.ifaces.OnEventDownloadListener;
import com.fenvarel.ifaces.OnEventListListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jsw.omg.shc.v15.utils.Customization;
import standin.camera.CameraStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class JswSubDeviceIpCamV2Test {

    private static final String DID = "CAMT-000001-TEST";
    /**
     * Event time in milliseconds; tests add events at offsets from it and search or play back by
     * it.
     */
    private static final long EVENT = 1700000000000L;

    /**
     * Shared across reconnects within a test, so its queue can hold older reports that await
     * skips.
     */
    private final Recorder rec = new Recorder();
    private CameraStandIn standIn;
    private JswSubDeviceIpCamV2 cam;

    /** Everything the camera reports, in order, as short strings. */
    private static class Recorder implements OnCameraListener, OnEventDownloadListener, OnEventListListener,
            JswSubDeviceIpCamV2.SubDeviceListener {
        final BlockingQueue<String> q = new LinkedBlockingQueue<>();
        /**
         * volatile so the test thread sees the last command result and event list written by
         * callbacks on other threads.
         */
        volatile Object result;
        volatile List<JswEventInfo> events;

        /**
         * The listener itself sets the connected flag before queuing, so isConnected already holds
         * the new state once await returns.
         */
        public void onConnectSuccess(JswSubDeviceIpCamV2 dev) { dev.setConnected(true); q.add("connected"); }
        public void onConnectFail(JswSubDeviceIpCamV2 dev) { dev.setConnected(false); q.add("connectFail"); }
        public void onRecordStatudChange(CamRecordStatusEnum status) { q.add("record " + status); }
        public void onFirstVideoFrame() { q.add("firstFrame"); }
        public void onDisconnect(GeneralResultEnum e) { q.add("disconnect"); }
        public void onPlaybackStatusChange(PlaybackStatusEnum status) { q.add("playback " + status); }
        public void onCameraCommandSuccess(IpCamCmdEnum cmd, Object result) {
            this.result = result;
            // A byte[] result is appended as text, e.g. "ok FETCH_SENSOR_LIST [0, 1, 0]", so tests
            // can match raw payloads by string.
            q.add("ok " + cmd + (result instanceof byte[] ? " " + Arrays.toString((byte[]) result) : ""));
        }
        public void onCameraCommandFail(IpCamCmdEnum cmd, GeneralResultEnum err) { q.add("fail " + cmd + " " + err); }
        public void onDownloadBegin() { q.add("begin"); }
        public void onDownloadCancel() { q.add("cancel"); }
        public void onRecordPlayStart(int totalSize) { q.add("size " + totalSize); }
        /**
         * Pause and resume are not recorded, so no test can await them.
         */
        public void onDownloadPause() { }
        public void onDownloadResume() { }
        public void onDownloadProgress(int progress, int fileSize) { q.add("progress " + progress + " " + fileSize); }
        public void onDownloadFinish() { q.add("finish"); }
        public void onDownloadFail() { q.add("downloadFail"); }
        public void onDownloadVoidFile() { q.add("void"); }
        public void onDownloadSDBusy() { q.add("busy"); }
        /**
         * Each search replaces the stored list, so sizes are checked after the matching await.
         */
        public void OnEventSearchResult(List<JswEventInfo> eventList) { events = eventList; q.add("events"); }
        public void OnEventSearchFinish() { q.add("searchFinish"); }
    }

    private void start(String model, String password) throws Exception {
        standIn = new CameraStandIn(DID, "campwd", model, "admin1");
        cam = new JswSubDeviceIpCamV2("Porch", "Front", 42, DID, password);
        cam.setListener(rec);
        // rec is the set listener and is also added twice; the door-unlock test relies on this to
        // check that repeated registrations give one report.
        cam.addListener(rec);
        cam.addListener(rec);
        cam.connect();
    }

    private JswSubDeviceIpCamV2 connected(String model) throws Exception {
        start(model, "campwd");
        await("connected");
        return cam;
    }

    /** Waits for the report, skipping others; fails after 15 s. */
    private void await(String expected) throws InterruptedException {
        // One deadline for the whole wait, not per report, so skipped reports cannot stretch it
        // past 15 s; once the remaining time is zero or negative, poll returns at once.
        long end = System.currentTimeMillis() + 15000;
        String s;
        while ((s = rec.q.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (s.equals(expected)) {
                return;
            }
        }
        fail("no report: " + expected);
    }

    @After
    public void tearDown() {
        // Both checks are needed because unknownCameraFails never creates a CameraStandIn and a
        // failing start can leave either field unset.
        if (cam != null) {
            cam.disconnect();
        }
        if (standIn != null) {
            standIn.close();
        }
    }

    @Test
    public void wrongCameraPasswordIsRefused() throws Exception {
        // "nope" differs from the camera password "campwd", so the connection is refused.
        start("GMAPP3", "nope");
        await("connectFail");
        assertFalse(cam.isConnected());
        // A camera that failed to connect must not report anything for a record request within 300
        // ms.
        cam.startRecord();
        assertTrue(rec.q.poll(300, TimeUnit.MILLISECONDS) == null);
    }

    @Test
    public void unknownCameraFails() throws Exception {
        // No CameraStandIn exists for this id, so the only expected outcome is connectFail.
        cam = new JswSubDeviceIpCamV2("Porch", "Front", 42, "NOBODY-HERE", "x");
        cam.setListener(rec);
        cam.connect();
        await("connectFail");
    }

    @Test
    public void doorUnlocksOnlyWithTheAdminPassword() throws Exception {
        // A wrong admin password is reported as WRONG_PASSWORD for door 01; "admin1" then opens
        // door 02.
        connected("RVDP-DSI").unlockDoor01("wrong");
        await("fail UNLOCK_DOOR_01 WRONG_PASSWORD");
        cam.unlockDoor02("admin1");
        await("ok UNLOCK_DOOR_02");
        // one report per listener, however often it was added
        assertTrue(rec.q.poll(300, TimeUnit.MILLISECONDS) == null);
    }

    @Test
    public void modelHelperFollowsTheReportedModel() throws Exception {
        // Each reported model string selects its own helper class, model number and
        // DeviceModelEnum; tearDown between blocks closes the current CameraStandIn so connected
        // starts a fresh one with the same DID.
        ModelTypeGM helper = connected("RVDP-DSI").getModelHelper();
        assertTrue(helper instanceof ModelRVDP_DSI);
        assertEquals(603, helper.getModel());
        assertEquals(DeviceModelEnum.RVDP_DSI, cam.getDevModel());
        assertTrue(helper.isSupportDoorLock1());
        tearDown();

        assertTrue(connected("RVDP-EGS").getModelHelper() instanceof ModelRVDP_EGS);
        assertEquals(604, cam.getModelHelper().getModel());
        tearDown();

        // "GMPT2-A" gets the base ModelTypeGM class itself, yet reports advanced PTZ and intercom.
        helper = connected("GMPT2-A").getModelHelper();
        assertEquals(ModelTypeGM.class, helper.getClass());
        assertEquals(DeviceModelEnum.GMPT2, cam.getDevModel());
        assertEquals(111, helper.getModel());
        assertTrue(helper.isSupportPTZ_Advanced());
        assertTrue(cam.isSupportIntercom());
        tearDown();

        // DWH5 has neither PTZ nor intercom.
        helper = connected("DWH5").getModelHelper();
        assertEquals(DeviceModelEnum.DWH, cam.getDevModel());
        assertFalse(helper.isSupportPTZ());
        assertFalse(cam.isSupportIntercom());
    }

    @Test
    public void streamReportsFirstFrameAndRecordStatus() throws Exception {
        // Record status IDLE must arrive before the first frame, since await discards whatever it
        // skips.
        connected("GMAPP3").startStream(new Surface(new SurfaceTexture(0)));
        await("record IDLE");
        await("firstFrame");
        assertTrue(cam.isStreaming());
        // Recording is reported as RECORDING and then returns to IDLE.
        cam.startRecord();
        await("record RECORDING");
        await("record IDLE");
        cam.stopStream();
        assertFalse(cam.isStreaming());
    }

    @Test
    public void noSdCardAndFormattingRefuseRecording() throws Exception {
        connected("GMAPP3");
        // The card is removed before streaming, so the first record status is already NO_SDCARD.
        standIn.setSdCard(CameraStandIn.SD_NONE);
        cam.startStream(new Surface(new SurfaceTexture(0)));
        await("record NO_SDCARD");
        // Asking to record without a card repeats NO_SDCARD instead of RECORDING.
        cam.startRecord();
        await("record NO_SDCARD");
        // A card-state change on the CameraStandIn is pushed to the open stream without any camera
        // call.
        standIn.setSdCard(CameraStandIn.SD_FORMATTING);
        await("record FORMATING");
    }

    @Test
    public void eventSearchGivesTheCameraEvents() throws Exception {
        connected("DWS");
        // Two events a minute apart, on camera indexes 1 and 0; the search window of one second
        // either side holds only the first.
        standIn.addEvent(EVENT, 1, CameraStandIn.EVENT_RECORD);
        standIn.addEvent(EVENT + 60000, 0, CameraStandIn.EVENT_MOTION);
        cam.getEventList(new Date(EVENT - 1000), new Date(EVENT + 1000), rec);
        await("events");
        await("searchFinish");
        assertEquals(1, rec.events.size());
        JswEventInfo e = rec.events.get(0);
        assertEquals(EVENT, e.getTime().getTime());
        assertEquals(1, e.getCamIndex());
        // The sub-device id comes from the 42 passed to the camera constructor.
        assertEquals(42, e.getSubDeviceId());
        assertEquals(SubDeviceStatusEnum.RECORD, e.getSubDeviceStatus());
        // Null bounds search without limits and return both events.
        cam.getEventList(null, null, rec);
        await("events");
        assertEquals(2, rec.events.size());
    }

    @Test
    public void eventDownloadWritesTheMp4() throws Exception {
        connected("GMAPP3");
        standIn.addEvent(EVENT, 0, CameraStandIn.EVENT_RECORD);
        // Expected file content, used for the size report and to compare both written files.
        byte[] mp4 = Files.readAllBytes(new File("stubs/data/event.mp4").toPath());
        cam.startPlayback(EVENT, rec);
        await("begin");
        await("size " + mp4.length);
        assertTrue(cam.isStreaming());
        // Progress ends at 100 with the full file size, and streaming stops once the download
        // finishes.
        await("progress 100 " + mp4.length);
        await("finish");
        assertFalse(cam.isStreaming());
        // Built only to derive the remote and local file names, which must both hold the MP4
        // bytes.
        JswEventInfo event = new JswEventInfo(JswSubDeviceModelEnum.IPCAM, "Porch", "Front", "", new Date(EVENT));
        assertArrayEquals(mp4, Files.readAllBytes(new File(Customization.createCameraPlaybackRemoteMP4FileName(cam, event)).toPath()));
        assertArrayEquals(mp4, Files.readAllBytes(new File(Customization.createCameraPlaybackLocalMP4FileName(cam, event)).toPath()));

        // No event exists at this time, so playback reports a void file.
        cam.startPlayback(EVENT + 5000, rec);
        await("void");
    }

    @Test
    public void failingDownloadIsReported() throws Exception {
        connected("GMAPP3");
        standIn.addEvent(EVENT, 0, CameraStandIn.EVENT_RECORD);
        // The download breaks after 1024 bytes, which ends streaming and reports downloadFail.
        standIn.setDownloadFailAfter(1024);
        cam.startPlayback(EVENT, rec);
        await("progress 26 1024");
        await("downloadFail");
        assertFalse(cam.isStreaming());
        // A formatting card makes a new playback report busy.
        standIn.setSdCard(CameraStandIn.SD_FORMATTING);
        cam.startPlayback(EVENT, rec);
        await("busy");
    }

    @Test
    public void presetsAreStoredAndVisited() throws Exception {
        connected("GMPT3");
        // Stores a preset at slot 1, so the stored position list has slot 1 enabled out of three
        // slots.
        standIn.setPreset(1, 0, 4);
        cam.fetchSensorList();
        await("ok FETCH_SENSOR_LIST [0, 1, 0]");
        // Parses the raw FETCH_SENSOR_LIST bytes kept by the Recorder into one SensorInfo per
        // slot.
        List<SensorInfo> slots = new Ex_IOCTRLSensorSetup().getStoredPositionList((byte[]) rec.result);
        assertEquals(3, slots.size());
        assertFalse(slots.get(0).isEnable());
        assertTrue(slots.get(1).isEnable());
        cam.setPtConfig(1);
        await("ok FETCH_PT_ACTION_CMD [1, 4]"); // up 4
        // Saving into slot 0 enables it, which the final list shows as [1, 1, 0].
        cam.savePtConfig(0);
        cam.calibrationPT();
        await("ok FETCH_PT_ACTION_CMD [4, 10]"); // right 10
        cam.fetchSensorList();
        await("ok FETCH_SENSOR_LIST [1, 1, 0]");
    }

    @Test
    public void droppedSessionIsReported() throws Exception {
        connected("GMAPP3");
        // Clears earlier reports so the awaits below only match reports caused by the dropped
        // session.
        rec.q.clear();
        // Dropping the session reports a disconnect and then a connection failure, leaving the
        // camera not connected.
        standIn.dropSessions();
        await("disconnect");
        await("connectFail");
        assertFalse(cam.isConnected());
        // Unlike the never-connected camera in wrongCameraPasswordIsRefused, a command after a
        // drop is reported as CMD_FAIL.
        cam.unlockDoor01("admin1");
        await("fail UNLOCK_DOOR_01 CMD_FAIL");
        // The same camera object can connect again after the drop.
        cam.connect();
        await("connected");
    }
}
