package com.fenvarel.device;

import com.fenvarel.enums.DeviceStatusEnum;
import com.fenvarel.enums.GeneralResultEnum;
import com.fenvarel.enums.JswP2PDeviceModelEnum;
import com.fenvarel.ifaces.OnDeviceConnectListener;
import com.jswutils.MLog;
import com.p2p.net.P2PNet;

/**
 * A device reached over a P2P session by its DID. connect() opens the session on a thread and then
 * reads the device's messages there, calling handleIoctrl() until it returns false or disconnect()
 * is called.
 */
public abstract class JswP2PDevice {

    private static final String TAG = "JswP2PDevice";
    private static final MLog Log = new MLog(true);

    protected String did;
    protected String password;
    protected volatile DeviceStatusEnum status = DeviceStatusEnum.NULL;
    protected OnDeviceConnectListener connectListener;
    protected volatile int sessionHandle = -1;
    protected String firmwareVersion = "";
    protected final JswP2PCmd p2pcmd = new JswP2PCmd();

    private volatile Thread sessionThread = null;

    /** model and name are not kept: nothing reads them. */
    public JswP2PDevice(JswP2PDeviceModelEnum model, String did, String name, String password) {
        this.did = did;
        this.password = password;
    }

    public String getDid() {
        return did;
    }

    /**
     * Reads and handles one message; returns false when the session can no longer be read.
     */
    protected abstract boolean handleIoctrl();

    public void connect(OnDeviceConnectListener listener) {
        connectListener = listener;
        Thread t = new Thread("P2PDevice-" + did) {
            @Override
            public void run() {
                int handle = P2PNet.connect(did);
                if (handle < 0) {
                    Log.d(TAG, "Connect " + did + " failed=" + handle);
                    if (sessionThread == this && connectListener != null) {
                        connectListener.OnConnectFail(JswP2PDevice.this,
                                handle == P2PNet.ERROR_TIMEOUT ? GeneralResultEnum.TIMEOUT : GeneralResultEnum.DEVICE_OFFLINE);
                    }
                    return;
                }
                sessionHandle = handle;
                if (sessionThread == this && connectListener != null) {
                    connectListener.OnConnectSuccess(JswP2PDevice.this);
                }
                while (sessionThread == this && handleIoctrl()) {
                }
                P2PNet.close(handle);
            }
        };
        sessionThread = t;
        t.start();
    }

    /**
     * Stops the read loop (it ends after its current read) and closes the session.
     */
    public void disconnect() {
        Thread t = sessionThread;
        sessionThread = null;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        P2PNet.close(sessionHandle);
    }
}
