/*
 * Callbacks fall into these groups: command results, connection loss, sub-device changes, arm and
 * alarm transitions, scenario lists and the Nest link.
 */
package com.fenvarel.ifaces;

import com.fenvarel.enums.DeviceArmTypeEnum;
import com.fenvarel.enums.GatewayCmdEnum;
import com.fenvarel.enums.GeneralResultEnum;
import com.fenvarel.enums.SubDeviceStatusEnum;
import com.fenvarel.info.JswNestInfo;
import com.fenvarel.info.JswScenario;
import com.fenvarel.info.JswScenarioAction;

import java.util.List;

/**
 * Receives every gateway callback. Calls come on the gateway's read thread or command thread.
 */
public interface OnGatewayListener {
    /**
     * cmd names which GatewayCmdEnum request finished, on success or with its failure reason.
     */
    void onCmdSuccess(GatewayCmdEnum cmd);
    void onCmdFail(GatewayCmdEnum cmd, GeneralResultEnum error);
    void onDisconnect(GeneralResultEnum error);
    /**
     * dev is the sub-device whose state changed, and status is its new decoded state.
     */
    void onDeviceStatusChanged(IJswSubDevice dev, SubDeviceStatusEnum status);
    void onSubDeviceCountChanged();
    void onArmStatusChanged(DeviceArmTypeEnum armType);
    void onAlarmOn();
    void onAlarmOff();
    void onDisArm();
    void onDelayEntry();
    void onDelayExit();
    void onDoorOpen();
    void onPanic();
    void onScenarioMenu(List<JswScenario> list);
    void onScenarioActions(List<JswScenarioAction> list);
    void onNestTokenNeverBind();
    void onNestTokenChanged(String accessToken);
    /**
     * JswNestInfo.ACTION maps every code other than 1 to UNBIND, so only UNBIND or BIND arrive
     * here.
     */
    void onNestActionChanged(JswNestInfo.ACTION action);
    /**
     * The element type of the list is left open by the wildcard.
     */
    void onNestDeviceCountChanged(List<?> nestDeviceList);
}
