/*
 * Exercises the camera pages against a camera object that records what the app sends. It covers
 * the live view opened from the alarm page, with sound, door unlock, recording and PTZ presets. It
 * also measures audio out and intercom audio in through Robolectric's AudioTrack and AudioRecord
 * shadows, plays a recorded event as snapshots, and downloads an event video into a MediaPlayer.
 * Most tests start through startWithCamera, which adds events before launch, and reach the live
 * view through showLiveView. stops() samples a counter to tell that streaming has ended.
 */
package jsw.omg.shc.v15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

import jsw.omg.shc.v15.page.alarm.AlarmViewFragment;
import jsw.omg.shc.v15.page.camera.CameraLiveViewFragment;
import jsw.omg.shc.v15.page.camera.CameraVideoPlaybackFragment;
import jsw.omg.shc.v15.page.dashboard.DashboardFragment;
import jsw.omg.shc.v15.utils.Customization;
import standin.camera.CameraStandIn;

/** Live view from the alarm page's camera row, event playback and the event video. */
public class CameraTest extends ShellTestBase {
    /**
     * Twenty minutes ago in milliseconds, cut to whole seconds: 1,234,567 ms becomes 1,234,000.
     */
    private static final long EVENT_TIME = (System.currentTimeMillis() - 20 * 60 * 1000) / 1000 * 1000;

    /** The camera, connected, with a recorded event the dashboard lists and a motion alert it leaves out. */
    private void startWithCamera() throws Exception {
        startStandIns(false);
        // A record event, and a motion event one minute earlier; only the record event should
        // reach the dashboard list.
        camera.addEvent(EVENT_TIME, 0, CameraStandIn.EVENT_RECORD);
        camera.addEvent(EVENT_TIME - 60000, 0, CameraStandIn.EVENT_MOTION);
        launch(PASSWORD);
        awaitCameraConnected();
        await(() -> rows(R.id.shellDashboardEventList).stream().anyMatch(r -> r.startsWith("Porch Camera")));
        // Exactly one camera row, so the motion alert is left out.
        assertEquals(1, rows(R.id.shellDashboardEventList).stream().filter(r -> r.startsWith("Porch Camera")).count());
    }

    /**
     * Opens the door lock dialog, types the password and confirms; the outcome arrives as a toast.
     */
    private void unlock(String password) {
        click(R.id.imgDoorLock1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialogFieldPassword)).setText(password);
        dialog.findViewById(R.id.dialogButtonOK).performClick();
    }

    private void awaitToast(int message) throws InterruptedException {
        await(() -> string(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The live view of the camera, opened from the alarm page's camera row, streaming. */
    private void openLiveView() throws Exception {
        startWithCamera();
        showLiveView();
    }

    private void showLiveView() throws Exception {
        gateway.alarmOn(5);
        await(() -> page() instanceof AlarmViewFragment && !rows(R.id.alarmViewListContainer).isEmpty());
        row(R.id.alarmViewListContainer, "Porch Camera").performClick();
        await(() -> page() instanceof CameraLiveViewFragment && page().getView() != null);
        // Signals the display surface before waiting for the connected status.
        surfaceAvailable(R.id.displayView);
        await(() -> text(R.id.txvConnectStatus).equals(string(R.string.dashboard_camera_card_status_connected)));
    }

    /** Waits, then tells whether the count stays the same over a while. */
    private static boolean stops(LongSupplier count) throws InterruptedException {
        // The first wait lets work already under way settle; then the count must not grow over the
        // next 500 ms. For example, 4800 bytes before and 4800 after returns true.
        Thread.sleep(500);
        long before = count.getAsLong();
        Thread.sleep(500);
        return before == count.getAsLong();
    }

    @Test
    public void liveViewFromTheAlarmPage() throws Exception {
        openLiveView();
        // With no SD card, the record button later answers with the no-SD-card toast.
        camera.setSdCard(CameraStandIn.SD_NONE);

        assertEquals(string(R.string.liveview_btn_mute), text(R.id.txvSound)); // this model starts with sound
        click(R.id.imgSound);
        assertEquals(string(R.string.liveview_btn_unmute), text(R.id.txvSound));

        // The empty, the wrong and the admin password each give their own toast; the first leaves
        // its dialog open, so it is cancelled.
        unlock("");
        awaitToast(R.string.toast_msg_camera_login_admin_password_wrong);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonCancel).performClick();
        unlock("1111");
        awaitToast(R.string.liveview_tips_door_lock_rejected);
        unlock(ADMIN);
        awaitToast(R.string.liveview_tips_door_lock_granted);

        // record does nothing until the camera has told its SD card state
        await(() -> {
            click(R.id.imgRecoed);
            return string(R.string.liveview_tips_no_sdcard).equals(ShadowToast.getTextOfLatestToast());
        });

        activity.onBackPressed();
        await(() -> page() instanceof AlarmViewFragment);
    }

    @Test
    public void ptzPointsPastTheCamerasPresetSlotsDoNothing() throws Exception {
        startStandIns(false);
        camera.close();
        // Swaps the default camera, before launch, for a model with presets and calibration that
        // has only two preset slots.
        camera = new CameraStandIn(did + "-CAM", CAMERA_PASSWORD, "GMPT2", ADMIN); // presets and calibration
        camera.setPresetSlots(2);
        launch(PASSWORD);
        awaitCameraConnected();
        showLiveView();
        // the dialog opens once the camera has told its preset slots
        await(() -> {
            click(R.id.imgShortcut);
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.imgRecordPoint3) != null;
        });
        // Stores point 3 even though the camera has only two slots.
        ShadowDialog.getLatestDialog().findViewById(R.id.imgRecordPoint3).performClick();
        click(R.id.imgShortcut);
        Dialog ptz = ShadowDialog.getLatestDialog();
        ptz.findViewById(R.id.ptzLlGoToPoint3).performClick();
        // Going to point 3 is ignored: the dialog stays open and the page stays on the live view.
        assertTrue(ptz.isShowing()); // no third slot to go to
        assertTrue(page() instanceof CameraLiveViewFragment);
    }

    @Test
    public void cameraSoundPlaysUntilMuted() throws Exception {
        // Adds up the bytes written to any AudioTrack, which is how speaker output is seen.
        final AtomicLong played = new AtomicLong();
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            @Override
            public void onAudioDataWritten(AudioTrack track, byte[] audioData, AudioFormat format) {
                played.addAndGet(audioData.length);
            }
        });
        openLiveView(); // this model starts with sound
        await(() -> played.get() > 0);
        click(R.id.imgSound);
        // After muting, no more audio is written.
        assertTrue(stops(played::get));
    }

    @Test
    public void intercomSendsTheMicrophoneWhilePressed() throws Exception {
        final AtomicLong recorded = new AtomicLong();
        // Counts the bytes the app asks the microphone for; sleeping 20 ms per read keeps the
        // reads near real time instead of spinning.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                recorded.addAndGet(sizeInBytes);
                try {
                    Thread.sleep(20); // a microphone gives its samples in real time
                } catch (InterruptedException e) {
                    return 0;
                }
                return sizeInBytes;
            }
        });
        openLiveView();
        View intercom = activity.findViewById(R.id.imgIntercom);
        intercom.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Holding the button down sends microphone audio to the camera.
        await(() -> camera.getIntercomBytes() > 0);
        intercom.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // After release, both the microphone reads and the bytes reaching the camera stop.
        assertTrue(stops(recorded::get));
        assertTrue(stops(camera::getIntercomBytes));
    }

    @Test
    public void cameraEventPlaysAsSnapshotsFromItsTime() throws Exception {
        startWithCamera();
        row(R.id.shellDashboardEventList, "Porch Camera").performClick();
        await(() -> page() instanceof CameraLiveViewFragment && page().getView() != null);
        // The title joins the camera name and the event time, formatted the way the app formats
        // it.
        assertEquals("Porch Camera " + Customization.parseUtcToString(EVENT_TIME, "yyyy-MM-dd HH:mm:ss"), text(R.id.actionbarTitle));
        surfaceAvailable(R.id.displayView);
        String playing = string(R.string.playback_playing) + ", ";
        await(() -> text(R.id.txvConnectStatus).startsWith(playing));
        // The status ends with the time of the shown snapshot, which must lie strictly within the
        // minute after the event.
        long shown = new java.text.SimpleDateFormat("MM-dd-yyyy HH:mm:ss")
                .parse(text(R.id.txvConnectStatus).substring(playing.length())).getTime();
        assertTrue(text(R.id.txvConnectStatus), shown > EVENT_TIME && shown < EVENT_TIME + 60000);

        click(R.id.imgSnapshot);
        awaitToast(R.string.liveview_snapshot_save_success);
    }

    @Test
    public void eventVideoDownloadsAndBackOrDisconnectLeaves() throws Exception {
        // players that take 3 s to prepare
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each player reports a 5000 ms duration and takes 3000 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 3000));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        startWithCamera();
        ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        row(R.id.shellDashboardEventList, "Porch Camera").findViewById(R.id.dashboardEventItemCardDownload).performClick();
        await(() -> page() instanceof CameraVideoPlaybackFragment && page().getView() != null);
        surfaceAvailable(R.id.videoPlayerTextureView);
        // Secondary progress at 100 marks the download as complete.
        await(() -> ((ProgressBar) activity.findViewById(R.id.videoPlayerProgressBar)).getSecondaryProgress() == 100);
        // while it prepares, a start fails it, as a real player does; it starts once prepared, and the page stays
        await(() -> !players.isEmpty());
        // From here a start before prepare fails as on a real player, so reaching playback shows
        // the page waits for prepare.
        players.get(0).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        await(() -> players.get(0).isReallyPlaying());
        assertTrue(page() instanceof CameraVideoPlaybackFragment);
        // One accelerometer listener exists while the page shows, and back must remove it.
        assertEquals(1, sensors.getListeners().size()); // the page turns with the phone
        activity.onBackPressed();
        await(() -> page() instanceof DashboardFragment);
        assertTrue(sensors.getListeners().isEmpty());

        row(R.id.shellDashboardEventList, "Porch Camera").findViewById(R.id.dashboardEventItemCardDownload).performClick();
        await(() -> page() instanceof CameraVideoPlaybackFragment && page().getView() != null);
        // The second open plays the file already downloaded, so a second player is made.
        surfaceAvailable(R.id.videoPlayerTextureView); // the copy on the phone plays at once
        await(() -> players.size() == 2);
        // Dropping the camera's sessions sends the page back to the dashboard and ends the playing
        // player.
        camera.dropSessions();
        await(() -> page() instanceof DashboardFragment);
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
    }
}
