/*
 * Stand-in for the P2P network library: one session between the app and a device, carried over a
 * TCP socket on this machine. Every write is framed as [channel:1][length:4, little-endian][payload];
 * a reader thread sorts the payloads into one byte stream per channel.
 */
package com.p2p.net;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public final class P2PLink implements Closeable {
    private final Socket socket;
    private final OutputStream out;
    private final ByteArrayOutputStream[] channels = new ByteArrayOutputStream[256];
    private volatile boolean closed;

    public P2PLink(Socket socket) throws IOException {
        this.socket = socket;
        socket.setTcpNoDelay(true);
        out = socket.getOutputStream();
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] head = new byte[5];
                try {
                    while (true) {
                        in.readFully(head);
                        int len = (head[1] & 0xff) | (head[2] & 0xff) << 8 | (head[3] & 0xff) << 16 | (head[4] & 0xff) << 24;
                        byte[] data = new byte[len];
                        in.readFully(data);
                        synchronized (P2PLink.this) {
                            stream(head[0]).write(data, 0, len);
                            P2PLink.this.notifyAll();
                        }
                    }
                } catch (IOException e) {
                    close();
                }
            }
        }, "P2PLink-reader");
        reader.setDaemon(true);
        reader.start();
    }

    private ByteArrayOutputStream stream(byte channel) {
        int i = channel & 0xff;
        if (channels[i] == null) {
            channels[i] = new ByteArrayOutputStream();
        }
        return channels[i];
    }

    /** Waits until size bytes are there, copies them and returns size; else a P2PNet error, consuming nothing. */
    public synchronized int read(byte channel, byte[] buf, int off, int size, int timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        ByteArrayOutputStream s = stream(channel);
        while (s.size() < size) {
            if (closed) {
                return P2PNet.ERROR_SESSION_CLOSED;
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return P2PNet.ERROR_TIMEOUT;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                return P2PNet.ERROR_TIMEOUT;
            }
        }
        byte[] all = s.toByteArray();
        System.arraycopy(all, 0, buf, off, size);
        s.reset();
        s.write(all, size, all.length - size);
        return size;
    }

    public int write(byte channel, byte[] buf, int off, int size) {
        byte[] frame = new byte[5 + size];
        frame[0] = channel;
        for (int i = 0; i < 4; i++) {
            frame[1 + i] = (byte) (size >> (8 * i));
        }
        System.arraycopy(buf, off, frame, 5, size);
        try {
            synchronized (out) {
                out.write(frame);
                out.flush();
            }
            return size;
        } catch (IOException e) {
            close();
            return P2PNet.ERROR_SESSION_CLOSED;
        }
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        synchronized (this) {
            notifyAll();
        }
    }
}
