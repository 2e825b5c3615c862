/*
 * Receives the gateway's schedule list, with one JswSchedule per entry.
 */
package com.fenvarel.ifaces;

import com.fenvarel.info.JswSchedule;

import java.util.List;

public interface OnGatewayScheduleListener {
    void onScheduleList(List<JswSchedule> list);
}
