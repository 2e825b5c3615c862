package jsw.omg.shc.v15.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.fenvarel.device.JswSubDeviceIpCamV2;
import com.fenvarel.enums.JswSubDeviceModelEnum;
import com.fenvarel.event.JswEventInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CustomizationTest {
    /**
     * The camera writes the event MP4 under a JswEventInfo it makes from the time alone, the
     * playback page looks for it with the gateway's event (another name, e.g. "Door cam-2"): the
     * names depend only on the camera DID and the event time. A download in progress is never
     * taken for a finished local file.
     */
    @Test
    public void eventVideoNamesFollowCameraAndTime() {
        JswSubDeviceIpCamV2 cam1 = new JswSubDeviceIpCamV2("Door cam", "Porch", 3, "CAM-000001-AAAAA", "pw");
        JswSubDeviceIpCamV2 cam2 = new JswSubDeviceIpCamV2("Door cam", "Porch", 4, "CAM-000002-BBBBB", "pw");
        Date t = new Date(1700000000123L);
        JswEventInfo fromCamera = new JswEventInfo(JswSubDeviceModelEnum.IPCAM, "Door cam", "Porch", "", t);
        JswEventInfo fromGateway = new JswEventInfo(JswSubDeviceModelEnum.IPCAM, "Door cam-2", "", "", new Date(t.getTime()));

        String remote = Customization.createCameraPlaybackRemoteMP4FileName(cam1, fromCamera);
        assertEquals(remote, Customization.createCameraPlaybackRemoteMP4FileName(cam1, fromGateway));
        assertEquals(Customization.createCameraPlaybackLocalMP4FileName(cam1, fromCamera),
                Customization.createCameraPlaybackLocalMP4FileName(cam1, fromGateway));
        assertNotEquals(remote, Customization.createCameraPlaybackLocalMP4FileName(cam1, fromCamera));
        assertNotEquals(remote, Customization.createCameraPlaybackRemoteMP4FileName(cam2, fromCamera));
        assertNotEquals(remote, Customization.createCameraPlaybackRemoteMP4FileName(cam1,
                new JswEventInfo(JswSubDeviceModelEnum.IPCAM, "Door cam", "Porch", "", new Date(t.getTime() + 1000))));
        assertTrue(new File(remote).getParentFile().isDirectory());
        assertNotEquals(Customization.createScreenShotFile(cam1), Customization.createScreenShotFile(cam2));
    }
}
