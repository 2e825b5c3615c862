/*
 * Receives the result of connecting to a P2P device: success, failure with its reason, or
 * successful authentication.
 */
package com.fenvarel.ifaces;

import com.fenvarel.device.JswP2PDevice;
import com.fenvarel.enums.GeneralResultEnum;

public interface OnDeviceConnectListener {
    void OnConnectSuccess(JswP2PDevice device);
    void OnConnectFail(JswP2PDevice device, GeneralResultEnum reason);
    void OnAuthSuccess(JswP2PDevice device);
}
