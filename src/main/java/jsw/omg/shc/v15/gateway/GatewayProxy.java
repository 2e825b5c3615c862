/*
 * Keeps one connection to a gateway for the whole app and relays its callbacks to up to three
 * listeners: the host, the dashboard and the alarm page. start() builds a JswP2PGateway, registers
 * this object for its gateway callbacks and connects on a new thread. The connect result arrives
 * through OnConnectFail or OnAuthSuccess, and a successful login fetches the sub-device list,
 * which in turn fetches the scenario menu. Each callback that reaches a listener is posted to the
 * main looper first. Accessors that forward to the gateway need start() to have run, since the
 * gateway field is null until then.
 */
package jsw.omg.shc.v15.gateway;

import android.os.Handler;
import android.os.Looper;

import com.fenvarel.device.JswP2PDevice;
import com.fenvarel.device.JswP2PGateway;
import com.fenvarel.device.JswSubDevice;
import com.fenvarel.enums.DeviceArmTypeEnum;
import com.fenvarel.enums.GatewayCmdEnum;
import com.fenvarel.enums.GeneralResultEnum;
import com.fenvarel.enums.JswSubDeviceModelEnum;
import com.fenvarel.enums.SubDeviceStatusEnum;
import com.fenvarel.event.JswEventInfo;
import com.fenvarel.ifaces.IJswGatewayApi;
import com.fenvarel.ifaces.IJswSubDevice;
import com.fenvarel.ifaces.IJswSubDeviceIpCamApi;
import com.fenvarel.ifaces.IJswSubDeviceIpCamObserver;
import com.fenvarel.ifaces.OnDeviceConnectListener;
import com.fenvarel.ifaces.OnEventListListener;
import com.fenvarel.ifaces.OnGatewayListener;
import com.fenvarel.info.JswAlarmState;
import com.fenvarel.info.JswNestInfo;
import com.fenvarel.info.JswScenario;
import com.fenvarel.info.JswScenarioAction;
import com.jswutils.MLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The app's one gateway. Gateway callbacks arrive on SDK threads; they are moved to the main thread
 * and handed to the host (login, alarm on/off), the dashboard and the alarm page, whichever listens.
 * Calls that reach the network at once are run on a worker thread.
 */
public class GatewayProxy implements OnGatewayListener, OnDeviceConnectListener {
    private static final String TAG = "GatewayProxy";
    private static final MLog Log = new MLog(true);

    /**
     * Created lazily under the class lock by getInstance() and never cleared, so every page shares
     * the same proxy and its cached state.
     */
    private static GatewayProxy sInstance;

    public interface AlarmViewListener {
        void onAlarmModeOn();

        void onDeviceStatusChanged(IJswSubDevice dev, SubDeviceStatusEnum status);

        void onEventSearchResult(List<JswEventInfo> eventList);
    }

    public interface HostListener {
        /** error is null after a successful login. */
        void onLoginResult(GeneralResultEnum error);

        void onAlarmOn();

        void onAlarmOff();
    }

    public interface DashboardListener {
        void onDeviceListChanged();

        void onDeviceStatusChanged(IJswSubDevice dev, SubDeviceStatusEnum status);

        void onEventSearchResult(List<JswEventInfo> eventList);

        void onScenarioMenu(List<JswScenario> list);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private IJswGatewayApi mGateway;
    private String mDid;
    private String mName;
    /**
     * True from start() until stop(); start() uses it with mDid to skip reconnecting to the
     * gateway already in use.
     */
    private boolean mRunning;
    /**
     * Volatile because OnAuthSuccess and onDisconnect write it on SDK threads while getEventList
     * reads it; while false, every event search is dropped.
     */
    private volatile boolean mLoggedIn;
    /**
     * True while an event search runs; a request arriving meanwhile is parked in mSearchAgain
     * instead of replacing the gateway's single search listener.
     */
    private boolean mSearching;
    /**
     * Holds only the latest start and end asked for during a running search; an earlier parked
     * request is overwritten.
     */
    private Date[] mSearchAgain;
    /**
     * Identity token of the current search: a finish whose token no longer matches, because
     * start() cleared it or a newer search replaced it, is dropped.
     */
    private Object mSearch;
    /**
     * Cached so that a dashboard registering after the menu arrived can still show it in onResume.
     */
    private List<JswScenario> mScenarioList;
    private HostListener mHostListener;
    private DashboardListener mDashboardListener;
    private AlarmViewListener mAlarmViewListener;

    public static synchronized GatewayProxy getInstance() {
        if (sInstance == null) {
            sInstance = new GatewayProxy();
        }
        return sInstance;
    }

    private GatewayProxy() {
    }

    /**
     * Connects and logs in; the same DID while running changes nothing.
     */
    public void start(String did, String name, String password) {
        // The name and password are not compared, so new credentials for the same DID take effect
        // only after stop().
        if (mRunning && did != null && did.equals(mDid)) {
            return;
        }
        // Detaches and disconnects any previous gateway before its fields are overwritten; stop()
        // does nothing when not running.
        stop();
        Log.d(TAG, "start(): " + did);
        mDid = did;
        mName = name;
        // Search state is reset so a search of the old gateway cannot block or feed the new one;
        // its finish is ignored since mSearch no longer matches.
        mScenarioList = null;
        mSearching = false;
        mSearchAgain = null;
        mSearch = null;
        mRunning = true;
        mLoggedIn = false;
        final IJswGatewayApi gateway = new JswP2PGateway(did, name, password);
        mGateway = gateway;
        // Gateway callbacks (OnGatewayListener) come through this registration; connect and login
        // results come through the listener passed to connect().
        gateway.setListener(this);
        // connect() reaches the network, so it runs on its own thread; its outcome arrives later
        // as OnConnectFail or OnAuthSuccess.
        new Thread(new Runnable() {
            @Override
            public void run() {
                gateway.connect(GatewayProxy.this);
            }
        }).start();
    }

    public void stop() {
        // Only a running proxy is stopped, so a second stop() or one before start() is a no-op.
        if (mRunning) {
            mRunning = false;
            mLoggedIn = false;
            final IJswGatewayApi gateway = mGateway;
            // The listener is removed on the caller's thread before the disconnect thread is
            // started.
            gateway.setListener(null);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    gateway.disconnect();
                }
            }).start();
        }
    }

    public void setHostListener(HostListener listener) {
        mHostListener = listener;
    }

    public void setDashboardListener(DashboardListener listener) {
        mDashboardListener = listener;
    }

    public void setAlarmViewListener(AlarmViewListener listener) {
        mAlarmViewListener = listener;
    }

    public String getDid() {
        return mDid;
    }

    public String getName() {
        return mName;
    }

    /** The last scenario menu of the gateway, or null before it arrived. */
    public List<JswScenario> getScenarioList() {
        return mScenarioList;
    }

    public int getSubDeviceListCount() {
        // Forwards to the gateway of the last start(); the sub-device list is filled after login
        // by fetchSubDeviceList.
        return mGateway.getSubDeviceListCount();
    }

    public IJswSubDevice getSubDevice(int index) {
        return mGateway.getSubDevice(index);
    }

    public IJswSubDevice getSubDeviceById(int serialId) {
        return mGateway.getSubDeviceById(serialId);
    }

    public JswAlarmState getAlarmState() {
        return mGateway.getAlarmState();
    }

    public void setArmType(DeviceArmTypeEnum armType) {
        mGateway.setArmType(armType);
    }

    public IJswSubDeviceIpCamApi getIpCamApi(IJswSubDevice camera) {
        return mGateway.getIpCamApi(camera);
    }

    public IJswSubDeviceIpCamObserver getIpCamObserver(IJswSubDevice camera) {
        // Returns the camera itself when it implements the observer interface, otherwise null.
        return camera instanceof IJswSubDeviceIpCamObserver ? (IJswSubDeviceIpCamObserver) camera : null;
    }

    public void setIpCamConnect(final IJswSubDevice camera) {
        // Captured now so the thread works on the gateway current at the call, even if start()
        // swaps mGateway meanwhile.
        final IJswGatewayApi gateway = mGateway;
        new Thread(new Runnable() {
            @Override
            public void run() {
                gateway.setIpCamConnect(camera);
            }
        }).start();
    }

    /** The list's switch also fires when a row is bound; only a change is sent. */
    public void setScenarioEnable(JswScenario scenario, boolean enable) {
        if (scenario.isEnabled() != enable) mGateway.setScenarioEnable(scenario, enable);
    }

    public void pairSubDevice(JswSubDeviceModelEnum type, String name, String location) {
        mGateway.pairSubDevice(new JswSubDevice(type, name, location, 0), null);
    }

    /**
     * Searches the gateway and the connected cameras. The pages of the reply are gathered and handed
     * over, as a new list to each listener, when the search finishes; a camera may still answer
     * after that (the gateway can count its own end before the cameras), and each later finish of
     * the same search hands over the fuller list. Before the login there is nothing to search. The
     * gateway keeps one search listener, so a search asked for while one runs starts when it ends.
     */
    public void getEventList(final Date start, final Date end) {
        // Before login, or after a disconnect, the request is dropped rather than parked; after
        // login the device list refresh triggers the dashboard's search.
        if (!mLoggedIn) return;
        if (mSearching) {
            // Example: a search runs and requests (a,b) then (c,d) arrive; only (c,d) is kept and
            // started once the running search finishes.
            mSearchAgain = new Date[]{start, end};
            return;
        }
        mSearching = true;
        // Filled only on the main thread by posted runnables, so pages and the finish are applied
        // in the order they were posted.
        final List<JswEventInfo> found = new ArrayList<>();
        final Object search = new Object();
        mSearch = search;
        final OnEventListListener listener = new OnEventListListener() {
            @Override
            public void OnEventSearchResult(List<JswEventInfo> eventList) {
                // Copied on the SDK thread before posting, so later changes the SDK makes to its
                // list do not reach found.
                final List<JswEventInfo> page = new ArrayList<>(eventList);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        found.addAll(page);
                    }
                });
            }

            @Override
            public void OnEventSearchFinish() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Drops finishes of a search that start() or a newer search replaced.
                        if (mSearch != search) return;
                        Log.d(TAG, "event search finished: " + found.size());
                        // Each listener gets its own copy, so one may sort or keep it without
                        // affecting the other listener or found.
                        if (mAlarmViewListener != null) mAlarmViewListener.onEventSearchResult(new ArrayList<>(found));
                        if (mDashboardListener != null) mDashboardListener.onEventSearchResult(new ArrayList<>(found));
                        // A later finish of this same search passes the token check again and
                        // hands over found with any camera pages added since.
                        mSearching = false;
                        if (mSearchAgain != null) {
                            Date[] again = mSearchAgain;
                            mSearchAgain = null;
                            // The parked request passes the mSearching check because the flag was
                            // just cleared.
                            getEventList(again[0], again[1]);
                        }
                    }
                });
            }
        };
        final IJswGatewayApi gateway = mGateway;
        new Thread(new Runnable() {
            @Override
            public void run() {
                gateway.getEventList(start, end, true, listener);
            }
        }).start();
    }

    // OnDeviceConnectListener

    @Override
    public void OnConnectSuccess(JswP2PDevice device) {
    }

    @Override
    public void OnConnectFail(JswP2PDevice device, final GeneralResultEnum reason) {
        Log.d(TAG, "OnConnectFail(): " + reason);
        // Results from a gateway replaced by a later start() are ignored.
        if (device != mGateway) return;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // stop() runs before the host hears the failure, so a host that calls start()
                // again from onLoginResult finds the proxy stopped.
                stop();
                if (mHostListener != null) mHostListener.onLoginResult(reason);
            }
        });
    }

    @Override
    public void OnAuthSuccess(JswP2PDevice device) {
        Log.d(TAG, "OnAuthSuccess()");
        if (device != mGateway) return;
        // Set on the SDK thread before the result is posted, so a search triggered from
        // onLoginResult already sees the login.
        mLoggedIn = true;
        // The reply comes as onCmdSuccess(FETCH_SUBDEVICE), which refreshes the device list and
        // asks for the scenario menu.
        mGateway.fetchSubDeviceList();
        mGateway.startAutoConnectCamera();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mHostListener != null) mHostListener.onLoginResult(null);
            }
        });
    }

    // OnGatewayListener

    @Override
    public void onCmdSuccess(GatewayCmdEnum cmd) {
        // Other successful commands are ignored.
        if (cmd == GatewayCmdEnum.FETCH_SUBDEVICE) {
            onSubDeviceCountChanged();
        }
    }

    @Override
    public void onCmdFail(GatewayCmdEnum cmd, GeneralResultEnum error) {
        Log.d(TAG, "onCmdFail(): " + cmd + ", " + error);
    }

    @Override
    public void onDisconnect(GeneralResultEnum error) {
        Log.d(TAG, "onDisconnect(): " + error);
        // Only the login flag changes; the proxy stays running, so start() with the same DID still
        // returns early.
        mLoggedIn = false;
    }

    @Override
    public void onDeviceStatusChanged(final IJswSubDevice dev, final SubDeviceStatusEnum status) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAlarmViewListener != null) mAlarmViewListener.onDeviceStatusChanged(dev, status);
                if (mDashboardListener != null) mDashboardListener.onDeviceStatusChanged(dev, status);
            }
        });
    }

    /** A new device list also changes which scenarios the menu holds. */
    private final Runnable mDeviceListChanged = new Runnable() {
        @Override
        public void run() {
            // Runs on the main thread via onSubDeviceCountChanged; the menu arrives later through
            // onScenarioMenu.
            mGateway.fetchScenarioMenu();
            if (mDashboardListener != null) mDashboardListener.onDeviceListChanged();
        }
    };

    /** Both this and the fetch reply come after a login: one refresh serves both. */
    @Override
    public void onSubDeviceCountChanged() {
        // Removing a pending post first merges count changes that arrive before the main thread
        // runs into one refresh; e.g. the fetch reply and a count change posted back to back yield
        // one fetchScenarioMenu.
        mHandler.removeCallbacks(mDeviceListChanged);
        mHandler.post(mDeviceListChanged);
    }

    @Override
    public void onArmStatusChanged(DeviceArmTypeEnum armType) {
    }

    @Override
    public void onAlarmOn() {
        // The host hears the alarm first; then the alarm page, if registered, is told the mode is
        // on.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mHostListener != null) mHostListener.onAlarmOn();
                if (mAlarmViewListener != null) mAlarmViewListener.onAlarmModeOn();
            }
        });
    }

    @Override
    public void onAlarmOff() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only the host hears that the alarm ended; the alarm page gets no callback.
                if (mHostListener != null) mHostListener.onAlarmOff();
            }
        });
    }

    @Override
    public void onDisArm() {
    }

    @Override
    public void onDelayEntry() {
    }

    @Override
    public void onDelayExit() {
    }

    @Override
    public void onDoorOpen() {
    }

    @Override
    public void onPanic() {
    }

    @Override
    public void onScenarioMenu(final List<JswScenario> list) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Kept as given, not copied; the dashboard copies it into its own adapter.
                mScenarioList = list;
                if (mDashboardListener != null) mDashboardListener.onScenarioMenu(list);
            }
        });
    }

    @Override
    public void onScenarioActions(List<JswScenarioAction> list) {
    }

    @Override
    public void onNestTokenNeverBind() {
    }

    @Override
    public void onNestTokenChanged(String accessToken) {
    }

    @Override
    public void onNestActionChanged(JswNestInfo.ACTION action) {
    }

    @Override
    public void onNestDeviceCountChanged(List<?> nestDeviceList) {
    }
}
