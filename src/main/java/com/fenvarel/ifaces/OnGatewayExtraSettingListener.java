/*
 * Receives the gateway's extra settings as a JswGatewayExtraSetting.
 */
package com.fenvarel.ifaces;

import com.p2p.pppp_api.JswGatewayExtraSetting;

public interface OnGatewayExtraSettingListener {
    void onExtraSettingEvent(JswGatewayExtraSetting setting);
}
