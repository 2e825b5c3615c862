/*
 * Stand-in for the P2P network library (client side): connect to a device by its DID, then read,
 * write and close by channel. No address is built in: the setting settingKey(did) ("host:port", a
 * System property) says where the device with that DID listens on this machine.
 */
package com.p2p.net;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public final class P2PNet {
    public static final int ERROR_NONE = 0;
    public static final int ERROR_TIMEOUT = -3;
    public static final int ERROR_INVALID_ID = -4;
    public static final int ERROR_DEVICE_NOT_ONLINE = -6;
    public static final int ERROR_INVALID_HANDLE = -11;
    public static final int ERROR_SESSION_CLOSED = -12;

    private static final Map<Integer, P2PLink> sessions = new HashMap<>();
    private static int nextHandle = 0;

    private P2PNet() {
    }

    public static String settingKey(String did) {
        return "p2p.address." + did;
    }

    public static int connect(String did) {
        String address = did == null ? null : System.getProperty(settingKey(did));
        if (address == null || address.lastIndexOf(':') < 0) {
            return ERROR_INVALID_ID;
        }
        int colon = address.lastIndexOf(':');
        try {
            P2PLink link = new P2PLink(new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))));
            synchronized (sessions) {
                sessions.put(nextHandle, link);
                return nextHandle++;
            }
        } catch (IOException | NumberFormatException e) {
            return ERROR_DEVICE_NOT_ONLINE;
        }
    }

    private static P2PLink link(int handle) {
        synchronized (sessions) {
            return sessions.get(handle);
        }
    }

    public static int read(int handle, byte channel, byte[] buf, int off, int size, int timeoutMs) {
        P2PLink link = link(handle);
        return link == null ? ERROR_INVALID_HANDLE : link.read(channel, buf, off, size, timeoutMs);
    }

    public static int write(int handle, byte channel, byte[] buf, int off, int size) {
        P2PLink link = link(handle);
        return link == null ? ERROR_INVALID_HANDLE : link.write(channel, buf, off, size);
    }

    public static void close(int handle) {
        P2PLink link;
        synchronized (sessions) {
            link = sessions.remove(handle);
        }
        if (link != null) {
            link.close();
        }
    }
}
