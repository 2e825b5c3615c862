package com.fenvarel.info;

/**
 * The gateway's entry delay (reply 28).
 */
public class JswEntryDelayState extends JswDelayState {

    public static JswEntryDelayState parseData(byte[] data) {
        return parse(data, new JswEntryDelayState());
    }
}
