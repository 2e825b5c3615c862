/*
 * Receives the id of a sub-device once pairing succeeds.
 */
package com.fenvarel.ifaces;

public interface OnSubDevicePairListener {
    void OnPairSuccess(int did);
}
