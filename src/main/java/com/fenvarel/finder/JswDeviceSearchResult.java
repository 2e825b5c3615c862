package com.fenvarel.finder;

/**
 * A device found by a search (no search is made yet).
 */
public class JswDeviceSearchResult {
}
