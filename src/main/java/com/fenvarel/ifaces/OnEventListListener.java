/*
 * Receives found events as lists, and a call when the event search finishes.
 */
package com.fenvarel.ifaces;

import com.fenvarel.event.JswEventInfo;

import java.util.List;

public interface OnEventListListener {
    void OnEventSearchResult(List<JswEventInfo> eventList);
    void OnEventSearchFinish();
}
