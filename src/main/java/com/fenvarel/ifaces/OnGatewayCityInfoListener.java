/*
 * Receives the gateway's city information as a JswGatewayCityInfo.
 */
package com.fenvarel.ifaces;

import com.p2p.pppp_api.JswGatewayCityInfo;

public interface OnGatewayCityInfoListener {
    void onGatewayCityInfo(JswGatewayCityInfo info);
}
