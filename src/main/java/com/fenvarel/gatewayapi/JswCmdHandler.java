/*
 * Runs gateway commands one at a time. Callers on any thread enqueue JswGatewayCmd objects, and a
 * single daemon worker takes them and runs them in the order they were added. start and stop are
 * synchronized on the handler, and the worker checks isCurrent on each pass, so a stopped thread
 * exits even after start() has made a new one.
 */
package com.fenvarel.gatewayapi;

import com.jswutils.MLog;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs queued gateway commands one by one, in order, on its own thread. stop() drops the commands
 * not yet run; start() after stop() begins a new thread.
 */
public class JswCmdHandler {
    private static final String TAG = "JswCmdHandler";
    private static final MLog Log = new MLog(false);

    private final LinkedBlockingQueue<JswGatewayCmd> queue = new LinkedBlockingQueue<>();
    private Thread thread = null;

    public synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread("JswCmdHandler") {
            @Override
            public void run() {
                // Interrupting a thread that is blocked in take() ends it through the catch. The
                // identity check also stops a thread whose command swallowed the interrupt.
                while (isCurrent(this)) {
                    try {
                        queue.take().run();
                    } catch (InterruptedException e) {
                        break;
                    } catch (RuntimeException e) {
                        Log.d(TAG, "Command failed: " + e);
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    private synchronized boolean isCurrent(Thread t) {
        return thread == t;
    }

    public synchronized void stop() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        // Commands queued before stop() are dropped; ones added after it wait for the next
        // start().
        queue.clear();
    }

    public void addToCmdQueue(JswGatewayCmd cmd) {
        queue.add(cmd);
    }
}
