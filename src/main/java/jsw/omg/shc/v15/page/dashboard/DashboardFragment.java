/*
 * Fills the home page from GatewayProxy callbacks, which it receives only between onResume and
 * onPause. A device list change rebuilds the checked-device list, the gateway plus every
 * sub-device, and starts an event search. The finished search replaces the whole event list, while
 * a live status change adds one event on top. Each scenario menu replaces the scenario adapter.
 * Clicks on events, downloads, scenarios and the add button go to the listener set by the host
 * page, and a long press puts the event list in edit mode, which back leaves first.
 */
package jsw.omg.shc.v15.page.dashboard;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvarel.device.JswSubDevice;
import com.fenvarel.enums.JswSubDeviceModelEnum;
import com.fenvarel.enums.SubDeviceStatusEnum;
import com.fenvarel.event.JswEventInfo;
import com.fenvarel.ifaces.IJswSubDevice;
import com.fenvarel.info.JswScenario;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jsw.omg.shc.v15.R;
import jsw.omg.shc.v15.gateway.GatewayProxy;
import jsw.omg.shc.v15.page.transformer.TransformerFragment;

/**
 * The home page: the event list of all sub-devices (newest on top) and the scenario list, with a
 * button to the add device page.
 */
public class DashboardFragment extends Fragment implements GatewayProxy.DashboardListener,
        EventListAdapter.OnActionListener, TransformerFragment.KeyEventListener {
    public interface OnActionListener extends ScenarioItemAdapter.OnActionListener {
        void onClickAddDevice();

        void onClickEvent(JswEventInfo event);

        void onClickDownload(JswEventInfo event);
    }

    private OnActionListener mListener;
    /**
     * Handed to the adapter at creation; the fragment only clears and refills these lists, never
     * replaces them, then asks the adapter to refresh.
     */
    private final ArrayList<JswEventInfo> mSearchResult = new ArrayList<>();
    private final ArrayList<IJswSubDevice> mCheckedDevices = new ArrayList<>();
    private EventListAdapter mEventAdapter;
    private RecyclerView mEventListView;
    private RecyclerView mScenarioListView;
    /**
     * True after a long press, until back turns it off.
     */
    private boolean mEditMode;

    public static DashboardFragment newInstance(String gatewayName) {
        DashboardFragment fragment = new DashboardFragment();
        Bundle args = new Bundle();
        args.putString("name", gatewayName);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnActionListener(OnActionListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.shell_dashboard, container, false);
        ((TextView) rootView.findViewById(R.id.shellDashboardTitle)).setText(getArguments().getString("name"));
        rootView.findViewById(R.id.shellDashboardAddDevice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.onClickAddDevice();
            }
        });
        mEventListView = rootView.findViewById(R.id.shellDashboardEventList);
        mEventListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mEventAdapter = new EventListAdapter(getContext(), mSearchResult, mCheckedDevices);
        mEventAdapter.setOnActionListener(this);
        mEventListView.setAdapter(mEventAdapter);
        mScenarioListView = rootView.findViewById(R.id.shellDashboardScenarioList);
        mScenarioListView.setLayoutManager(new LinearLayoutManager(getContext()));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        GatewayProxy proxy = GatewayProxy.getInstance();
        proxy.setDashboardListener(this);
        // The proxy only reaches a registered listener, so what arrived while paused is caught up
        // here: the device list is rebuilt and searched again, and the cached scenario menu is
        // shown.
        onDeviceListChanged();
        if (proxy.getScenarioList() != null) onScenarioMenu(proxy.getScenarioList());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops proxy callbacks from touching this page's views while it is paused.
        GatewayProxy.getInstance().setDashboardListener(null);
    }

    /** Every sub-device and the gateway itself (serial id 0) are checked; then the list is searched. */
    @Override
    public void onDeviceListChanged() {
        GatewayProxy proxy = GatewayProxy.getInstance();
        mCheckedDevices.clear();
        // The gateway entry is placed first, ahead of the sub-devices in gateway order.
        mCheckedDevices.add(new JswSubDevice(JswSubDeviceModelEnum.GATEWAY, proxy.getName(), "", 0));
        for (int i = 0; i < proxy.getSubDeviceListCount(); i++) {
            mCheckedDevices.add(proxy.getSubDevice(i));
        }
        // The proxy drops this before login and parks it while another search runs.
        proxy.getEventList(null, null);
    }

    @Override
    public void onDeviceStatusChanged(IJswSubDevice dev, SubDeviceStatusEnum status) {
        // A camera that comes online adds its own events to the search.
        if (status == SubDeviceStatusEnum.CONNECTED) GatewayProxy.getInstance().getEventList(null, null);
        // Connection changes are not shown as rows: CONNECTED only starts a search, and
        // DISCONNECTED does nothing.
        if (status == SubDeviceStatusEnum.CONNECTED || status == SubDeviceStatusEnum.DISCONNECTED) return;
        // Added on top without a search; the next search result replaces the whole list.
        mEventAdapter.addEventItem(dev.toJswEventInfo());
        mEventListView.scrollToPosition(0);
    }

    @Override
    public void onEventSearchResult(List<JswEventInfo> eventList) {
        // Sorted in place by JswEventInfo's own ordering; the proxy hands each listener a separate
        // list, so the alarm page's copy is untouched.
        Collections.sort(eventList);
        mSearchResult.clear();
        mSearchResult.addAll(eventList);
        mEventAdapter.refreshList();
    }

    @Override
    public void onScenarioMenu(List<JswScenario> list) {
        // A fresh adapter over a copy each time, so the adapter never holds the proxy's cached
        // menu list.
        ScenarioItemAdapter adapter = new ScenarioItemAdapter(getContext(), new ArrayList<>(list));
        // The host's listener also takes the scenario clicks.
        adapter.setOnActionListener(mListener);
        mScenarioListView.setAdapter(adapter);
    }

    @Override
    public void onClickEvent(@NonNull JswEventInfo eventItem) {
        if (mListener != null) mListener.onClickEvent(eventItem);
    }

    @Override
    public void onLongClickEvent(@NonNull JswEventInfo eventItem) {
        mEditMode = true;
        mEventAdapter.changeMode(EventListAdapter.EVENT_MODE_TYPE.EDIT_MODE);
    }

    @Override
    public void onClickDownload(@NonNull JswEventInfo eventItem) {
        if (mListener != null) mListener.onClickDownload(eventItem);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // No key is consumed here, so the host does its default handling.
        return false;
    }

    /** Back leaves edit mode first. */
    @Override
    public boolean onBackPressed() {
        if (!mEditMode) return false;
        mEditMode = false;
        mEventAdapter.changeMode(EventListAdapter.EVENT_MODE_TYPE.NORMAL_MODE);
        return true;
    }
}
