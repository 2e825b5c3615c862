package com.fenvarel.ifaces;

import android.view.Surface;

import com.fenvarel.camera.p2pcamera.model.ModelTypeGM;
import com.fenvarel.enums.DeviceModelEnum;
import com.fenvarel.event.JswEventInfo;

/**
 * Commands of an IP camera; results come back through the OnCameraListeners of its
 * IJswSubDeviceIpCamObserver.
 */
public interface IJswSubDeviceIpCamApi {

    ModelTypeGM getModelHelper();

    DeviceModelEnum getDevModel();

    String getCameraName();

    boolean isSupportIntercom();

    int getCamIndex();

    void setCamIndex(int index);

    void startStream(Surface surface);

    void stopStream();

    void changeSurface(Surface surface);

    /** Plays a recorded event as snapshot frames (GET_SNAPSHOT results). */
    void startPlayback(JswEventInfo event, Surface surface);

    /** Downloads the MP4 of the event recorded at eventTimeMillis. */
    void startPlayback(long eventTimeMillis, OnEventDownloadListener listener);

    void stopPlayback();

    void setMute(boolean muted);

    void setVideoOn(boolean on);

    void startRecord();

    void startIntercom();

    void stopIntercom();

    void unlockDoor01(String adminPassword);

    void unlockDoor02(String adminPassword);

    void calibrationPT();

    void savePtConfig(int position);

    void setPtConfig(int position);

    void fetchSensorList();
}
