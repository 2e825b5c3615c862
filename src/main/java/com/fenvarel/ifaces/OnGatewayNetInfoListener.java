/*
 * Receives the gateway's network settings as read from the gateway.
 */
package com.fenvarel.ifaces;

import com.fenvarel.info.JswGatewayNetInfo;

public interface OnGatewayNetInfoListener {
    void OnGatewayNetInfo(JswGatewayNetInfo info);
}
