package com.fenvarel.info;

/**
 * The gateway's exit delay (reply 27).
 */
public class JswExitDelayState extends JswDelayState {

    public static JswExitDelayState parseData(byte[] data) {
        return parse(data, new JswExitDelayState());
    }
}
