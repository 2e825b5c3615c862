package com.fenvarel.info;

/**
 * An emergency contact of the gateway (contacts are not kept by the gateway client yet).
 */
public class JswContactInfo {
}
