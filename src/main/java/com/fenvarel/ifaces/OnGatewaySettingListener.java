/*
 * Receives a gateway auto-off time; the value is in seconds.
 */
package com.fenvarel.ifaces;

public interface OnGatewaySettingListener {
    void onAutoOffTime(int seconds);
}
