package com.fenvarel.ifaces;

import com.fenvarel.enums.GeneralResultEnum;

/**
 * Progress of a gateway firmware update.
 */
public interface OnJswGatewayUpdate {
    void onStart(int totalBytes);
    void onProgress(int sentBytes);
    void onFinish();
    void onFail(GeneralResultEnum error);
}
