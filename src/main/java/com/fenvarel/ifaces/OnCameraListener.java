package com.fenvarel.ifaces;

import com.fenvarel.enums.CamRecordStatusEnum;
import com.fenvarel.enums.GeneralResultEnum;
import com.fenvarel.enums.IpCamCmdEnum;
import com.fenvarel.enums.PlaybackStatusEnum;

/** Called on the camera's own threads. */
public interface OnCameraListener {

    void onRecordStatudChange(CamRecordStatusEnum status);

    void onFirstVideoFrame();

    void onDisconnect(GeneralResultEnum e);

    void onPlaybackStatusChange(PlaybackStatusEnum status);

    /** result: a Bitmap for GET_SNAPSHOT, byte[] for FETCH_PT_ACTION_CMD and FETCH_SENSOR_LIST. */
    void onCameraCommandSuccess(IpCamCmdEnum cmd, Object result);

    void onCameraCommandFail(IpCamCmdEnum cmd, GeneralResultEnum err);
}
