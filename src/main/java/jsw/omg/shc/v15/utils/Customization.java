package jsw.omg.shc.v15.utils;

import android.os.Environment;

import com.fenvarel.event.JswEventInfo;
import com.fenvarel.ifaces.IJswSubDevice;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Texts and file places of the app. Files live under <external storage>/SHC/<camera DID>/:
 * Snapshot/ for pictures, Video/<event ms>.mp4 for event videos kept on the phone and
 * Download/<event ms>.mp4 for the event video the camera is still sending.
 */
public final class Customization {
    private static final String APP_FOLDER = "SHC";

    private Customization() { }

    /** Epoch milliseconds as local time in the given SimpleDateFormat pattern. */
    public static String parseUtcToString(long utcMillis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(utcMillis));
    }

    /** "<device name> yyyy-MM-dd HH:mm:ss" of the event. */
    public static String getPlaybackTitle(JswEventInfo event) {
        return event.getName() + " " + parseUtcToString(event.getTime().getTime(), "yyyy-MM-dd HH:mm:ss");
    }

    public static File createScreenShotFile(IJswSubDevice camera) {
        return new File(getCameraFolder(camera), "Snapshot");
    }

    public static String createCameraPlaybackLocalMP4FileName(IJswSubDevice camera, JswEventInfo event) {
        return getEventVideo(camera, event, "Video").getPath();
    }

    /** The file the camera's download writes into; its folder is made here. */
    public static String createCameraPlaybackRemoteMP4FileName(IJswSubDevice camera, JswEventInfo event) {
        File file = getEventVideo(camera, event, "Download");
        file.getParentFile().mkdirs();
        return file.getPath();
    }

    private static File getCameraFolder(IJswSubDevice camera) {
        return new File(new File(Environment.getExternalStorageDirectory(), APP_FOLDER), camera.getCamDid());
    }

    private static File getEventVideo(IJswSubDevice camera, JswEventInfo event, String folder) {
        return new File(new File(getCameraFolder(camera), folder), event.getTime().getTime() + ".mp4");
    }
}
