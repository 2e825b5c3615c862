/*
 * Receives a temperature and humidity reading from the gateway.
 */
package com.fenvarel.ifaces;

public interface OnGatewayTempHumidListener {
    void OnTempAndHumid(double temp, double humid);
}
