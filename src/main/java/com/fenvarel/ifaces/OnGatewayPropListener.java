/*
 * Receives the gateway properties or a failure reading them, the result of writing them, and the
 * MCU version string.
 */
package com.fenvarel.ifaces;

import com.fenvarel.enums.GeneralResultEnum;
import com.fenvarel.info.JswGatewayInfo;

public interface OnGatewayPropListener {
    void onGatewayProp(JswGatewayInfo info);
    void onGatewayPropFail(GeneralResultEnum error);
    void onSetGatewayPropSuccess();
    void onSetGatewayPropFail(GeneralResultEnum error);
    void onMcuVersion(String version);
}
