/*
 * Stand-in for the P2P network library (device side): the device stand-ins listen here for sessions
 * to their DID. It listens on a free loopback port and points the setting P2PNet.settingKey(did) at it.
 */
package com.p2p.net;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.Consumer;

public final class P2PDeviceServer implements Closeable {
    private final ServerSocket server;

    public P2PDeviceServer(String did, final Consumer<P2PLink> onSession) throws IOException {
        server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        System.setProperty(P2PNet.settingKey(did), "localhost:" + server.getLocalPort());
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final P2PLink link = new P2PLink(server.accept());
                        Thread session = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                onSession.accept(link);
                            }
                        }, "P2PDevice-session");
                        session.setDaemon(true);
                        session.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "P2PDevice-" + did);
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }
}
