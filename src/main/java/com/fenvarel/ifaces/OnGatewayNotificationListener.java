/*
 * Receives notification information from the gateway as a JswNotificationInfo.
 */
package com.fenvarel.ifaces;

import com.fenvarel.info.JswNotificationInfo;

public interface OnGatewayNotificationListener {
    void onNotificationInfo(JswNotificationInfo info);
}
