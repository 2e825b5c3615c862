/*
 * Receives the siren properties or a failure reading them, and whether writing them succeeded or
 * failed with a reason.
 */
package com.fenvarel.ifaces;

import com.fenvarel.enums.GeneralResultEnum;
import com.fenvarel.info.JswSirenInfo;

public interface OnGatewaySirenPropListener {
    void onGatewaySirenProp(JswSirenInfo info);
    void onGatewaySirenFail(GeneralResultEnum error);
    void onSetGatewaySirenSuccess();
    void onSetGatewaySirenFail(GeneralResultEnum error);
}
