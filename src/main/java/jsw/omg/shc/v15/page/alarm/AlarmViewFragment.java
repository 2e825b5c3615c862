/*
 * Shows the active-alarm screen: a header icon and text picked from the gateway's alarm state, an
 * elapsed-minutes counter in the action bar, and a list of cameras and events. While resumed it
 * registers a listener with the GatewayProxy singleton, which pushes alarm changes, device status
 * changes and event search results into the list adapter. onPause clears that listener and cancels
 * the handler's pending work. Clicks from the buttons, the call dialog and the list rows all go
 * through one AlarmViewClickListener. That listener disarms, opens the dial dialog, or passes
 * camera and event clicks on to the host's OnActionListener.
 */
package jsw.omg.shc.v15.page.alarm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvarel.enums.DeviceArmTypeEnum;
import com.fenvarel.enums.JswSubDeviceModelEnum;
import com.fenvarel.enums.SubDeviceStatusEnum;
import com.fenvarel.event.JswEventInfo;
import com.fenvarel.ifaces.IJswSubDevice;
import com.fenvarel.info.JswAlarmState;
import com.jswutils.MLog;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import jsw.omg.shc.v15.R;
import jsw.omg.shc.v15.data.Constants;
import jsw.omg.shc.v15.gateway.GatewayProxy;
import jsw.omg.shc.v15.page.transformer.TransformerFragment;
import jsw.omg.shc.v15.view.ActionBarNormal;
import jsw.omg.shc.v15.view.SimpleDividerItemDecoration;

public class AlarmViewFragment extends Fragment implements TransformerFragment.KeyEventListener {
    private static final MLog Log = new MLog(false);
    private final String TAG = getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());

    /**
     * The timer and refresh tasks run on this one Handler, so removeCallbacks on it cancels every
     * pending tick or refresh.
     */
    private Handler mHandler = new Handler();
    /**
     * Single instances are kept so that removeCallbacks can find and cancel exactly the posts made
     * earlier.
     */
    private Runnable mRefreshEventRunnable = new RefreshEventRunnable();
    private Runnable mAlarmTimerRunnable = new AlarmTimerRunnable();

    private GatewayListener mGatewayListener = new GatewayListener();

    private ActionBarNormal mActionbar;
    private View alarmViewHeader;
    private ImageView alarmViewHeaderIcon;
    private TextView alarmViewHeaderDescription;
    private RecyclerView alarmViewListContainer;
    private View alarmViewButtonDisarm;
    private View alarmViewButtonCall911;
    private AlarmViewListAdapter alarmViewListAdapter;
    private AlarmViewClickListener mAlarmViewClickListener;

    private AlertDialog mDialog;
    /**
     * Number shown on the call button and in the dialog and passed to the dialer; it is reloaded
     * from preferences on every resume.
     */
    private String emengencyNumber;

    /**
     * Callbacks to the hosting screen for list taps; the fragment itself does nothing more with a
     * tapped camera or event.
     */
    public interface OnActionListener {
        void onClickCamera(IJswSubDevice jswSubDevice);

        void onClickEvent(JswEventInfo jswEventInfo);
    }

    /**
     * May be null; taps are then only logged.
     */
    private OnActionListener mListener;
    SharedPreferences sp;

    public static AlarmViewFragment newInstance() {
        AlarmViewFragment fragment = new AlarmViewFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public AlarmViewFragment() {
        // Required empty public constructor
    }

    public void setOnActionListener(OnActionListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_alarm_view, container, false);
        initViewIDs(rootView);
        initViews();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause sets this back to null, so gateway callbacks stop touching this fragment's views
        // once it is paused.
        GatewayProxy.getInstance().setAlarmViewListener(mGatewayListener);
        // The timer is removed before reposting so it never ticks twice in parallel. This replaces
        // the immediate post made in initViews with one delayed by 2 s.
        mHandler.removeCallbacks(mAlarmTimerRunnable);
        mHandler.postDelayed(mAlarmTimerRunnable, 2000);
        // Requests the event list once per resume, 2 s after resuming; this runnable does not
        // reschedule itself.
        mHandler.postDelayed(mRefreshEventRunnable, 2000);
        // Re-read on each resume so a number changed on another screen shows up here.
        initEmergencyCall();
    }

    @Override
    public void onPause() {
        super.onPause();
        GatewayProxy.getInstance().setAlarmViewListener(null);
        mHandler.removeCallbacks(mAlarmTimerRunnable);
        mHandler.removeCallbacks(mRefreshEventRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses a call dialog that is still open so it does not outlive the fragment.
        if (null != mDialog && mDialog.isShowing()) mDialog.dismiss();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key events are never consumed here.
        return false;
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    private void initViewIDs(View rootView) {
        mActionbar = rootView.findViewById(R.id.actionbar);
        alarmViewHeader = rootView.findViewById(R.id.alarmViewHeader);
        alarmViewHeaderIcon = rootView.findViewById(R.id.alarmViewHeaderIcon);
        alarmViewHeaderDescription = rootView.findViewById(R.id.alarmViewHeaderDescription);
        alarmViewListContainer = rootView.findViewById(R.id.alarmViewListContainer);
        alarmViewButtonDisarm = rootView.findViewById(R.id.alarmViewButtonDisarm);
        alarmViewButtonCall911 = rootView.findViewById(R.id.alarmViewButtonCall);
    }

    private void initViews() {
        // Takes one snapshot of the alarm state. onAlarmModeOn repeats the same mapping, so both
        // places must change together.
        JswAlarmState jswAlarmState = GatewayProxy.getInstance().getAlarmState();
        JswAlarmState.STATUS jswAlarmStatus = jswAlarmState.getAlarmType();

        // set actionbars
        mActionbar.setRightTextVisibility(jswAlarmStatus == JswAlarmState.STATUS.UNKNOWN ? View.GONE : View.VISIBLE);
        // Posting with no delay fills in the counter text at once instead of after the first 10 s
        // period.
        mHandler.removeCallbacks(mAlarmTimerRunnable);
        mHandler.post(mAlarmTimerRunnable);

        // set header's icon and description
        alarmViewHeader.setVisibility(jswAlarmStatus == JswAlarmState.STATUS.UNKNOWN ? View.GONE : View.VISIBLE);
        // Any status not listed, UNKNOWN included, falls back to the warning icon; for UNKNOWN the
        // header is hidden anyway.
        alarmViewHeaderIcon.setImageResource(jswAlarmStatus == JswAlarmState.STATUS.SOS ? R.mipmap.icon_nest_sos_sensor
                : jswAlarmStatus == JswAlarmState.STATUS.FIRE ? R.mipmap.icon_nest_fire_sensor
                : jswAlarmStatus == JswAlarmState.STATUS.FLOOD ? R.mipmap.icon_nest_water_sensor
                : jswAlarmStatus == JswAlarmState.STATUS.WARNING ? R.mipmap.icon_nest_warning_sensor
                : jswAlarmStatus == JswAlarmState.STATUS.INVASION ? R.mipmap.icon_nest_invasion_sensor
                : R.mipmap.icon_nest_warning_sensor);
        // Same fallback as the icon: unlisted statuses show the warning text, state_04.
        alarmViewHeaderDescription.setText(jswAlarmStatus == JswAlarmState.STATUS.SOS ? R.string.alarm_view_state_01
                : jswAlarmStatus == JswAlarmState.STATUS.FIRE ? R.string.alarm_view_state_02
                : jswAlarmStatus == JswAlarmState.STATUS.FLOOD ? R.string.alarm_view_state_03
                : jswAlarmStatus == JswAlarmState.STATUS.WARNING ? R.string.alarm_view_state_04
                : jswAlarmStatus == JswAlarmState.STATUS.INVASION ? R.string.alarm_view_state_05
                : R.string.alarm_view_state_04);

        // set RecyclerView
        alarmViewListAdapter = new AlarmViewListAdapter(getContext());
        alarmViewListContainer.setAdapter(alarmViewListAdapter);
        alarmViewListContainer.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        alarmViewListContainer.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        GatewayProxy gatewayProxy = GatewayProxy.getInstance();
        // Only IPCAM sub-devices become camera rows; other sub-device types appear only through
        // events.
        for (int i = 0; i < gatewayProxy.getSubDeviceListCount(); i++) {
            IJswSubDevice dev = gatewayProxy.getSubDevice(i);
            if (dev.getType() == JswSubDeviceModelEnum.IPCAM) alarmViewListAdapter.addCamera(dev);
        }

        // set ActionListeners
        mAlarmViewClickListener = new AlarmViewClickListener();
        // One listener instance serves the list rows and both buttons; onClick tells the buttons
        // apart by view ID.
        alarmViewListAdapter.setOnActionListener(mAlarmViewClickListener);
        alarmViewButtonDisarm.setOnClickListener(mAlarmViewClickListener);
        alarmViewButtonCall911.setOnClickListener(mAlarmViewClickListener);
    }

    private void initEmergencyCall() {
        sp = getContext().getSharedPreferences(Constants.ENC_SHARE_EMERGENCY_CALL_LIST, Context.MODE_PRIVATE);
        // Numbers are stored per gateway, keyed by the gateway DID string. When nothing is stored
        // for this gateway, "911" is used.
        emengencyNumber = sp.getString(GatewayProxy.getInstance().getDid().toString(), "911");
        ((TextView) alarmViewButtonCall911).setText(getActivity().getResources().getString(R.string.alarm_view_button_call_text) + " " + emengencyNumber);
    }

    /**
     * Builds a fresh dialog on each call and stores it in mDialog, where the cancel button and
     * onDestroy look for it.
     */
    private void displayDialogMsg() {
        View dialogView = View.inflate(getContext(), R.layout.dialog_alarm_view_msg, null);
        ((TextView) dialogView.findViewById(R.id.alarmViewDialogTitle)).setText(getActivity().getResources().getString(R.string.alarm_view_button_call_text) + " " + emengencyNumber);
        ((TextView) dialogView.findViewById(R.id.alarmViewDialogTarget)).setText(getActivity().getResources().getString(R.string.alarm_view_button_call_text) + " " + emengencyNumber);
        // The dialog's buttons use the same click listener, so their IDs must stay distinct from
        // the screen's button IDs.
        dialogView.findViewById(R.id.dialogButtonCancel).setOnClickListener(mAlarmViewClickListener);
        dialogView.findViewById(R.id.dialogButtonOK).setOnClickListener(mAlarmViewClickListener);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext(), R.style.AppTheme_JswAlertDialog);
        dialogBuilder.setView(dialogView).setCancelable(true);

        mDialog = dialogBuilder.create();
        if (!mDialog.isShowing()) mDialog.show();
    }

    private class AlarmTimerRunnable implements Runnable {
        @Override
        public void run() {
            Date currentDate = new Date();
            // The arithmetic treats getActiveTime() as epoch seconds and uses integer division, so
            // minutes are truncated. For example, now = 1,000,000 s and active = 999,850 s gives
            // 150 / 60 = 2.
            long counter = (currentDate.getTime() / 1000 - GatewayProxy.getInstance().getAlarmState().getActiveTime()) / 60;
            mActionbar.setRightText(counter + " " + getString(R.string.alarm_view_counter_unit));
            // Reschedules itself every 10 s, so the minute shown can lag by up to 10 s. Only
            // removeCallbacks in onPause, initViews, onResume or onAlarmModeOn stops or restarts
            // it.
            mHandler.postDelayed(mAlarmTimerRunnable, 10 * 1000);
        }
    }

    private class RefreshEventRunnable implements Runnable {
        @Override
        public void run() {
            Log.d(TAG, "RefreshEventRunnable.run(): ");
            // Both filter arguments are passed as null.
            GatewayProxy.getInstance().getEventList(null, null);
        }
    }

    private class GatewayListener implements GatewayProxy.AlarmViewListener {

        @Override
        public void onAlarmModeOn() {
            // Redoes the header and counter setup from initViews when the gateway reports alarm
            // mode on. Restarting the timer makes the counter pick up the new active time at once.
            JswAlarmState jswAlarmState = GatewayProxy.getInstance().getAlarmState();
            JswAlarmState.STATUS jswAlarmStatus = jswAlarmState.getAlarmType();

            // set actionbars
            mActionbar.setRightTextVisibility(jswAlarmStatus == JswAlarmState.STATUS.UNKNOWN ? View.GONE : View.VISIBLE);
            mHandler.removeCallbacks(mAlarmTimerRunnable);
            mHandler.post(mAlarmTimerRunnable);

            // set header's icon and description
            alarmViewHeader.setVisibility(jswAlarmStatus == JswAlarmState.STATUS.UNKNOWN ? View.GONE : View.VISIBLE);
            alarmViewHeaderIcon.setImageResource(jswAlarmStatus == JswAlarmState.STATUS.SOS ? R.mipmap.icon_nest_sos_sensor
                    : jswAlarmStatus == JswAlarmState.STATUS.FIRE ? R.mipmap.icon_nest_fire_sensor
                    : jswAlarmStatus == JswAlarmState.STATUS.FLOOD ? R.mipmap.icon_nest_water_sensor
                    : jswAlarmStatus == JswAlarmState.STATUS.WARNING ? R.mipmap.icon_nest_warning_sensor
                    : jswAlarmStatus == JswAlarmState.STATUS.INVASION ? R.mipmap.icon_nest_invasion_sensor
                    : R.mipmap.icon_nest_warning_sensor);
            alarmViewHeaderDescription.setText(jswAlarmStatus == JswAlarmState.STATUS.SOS ? R.string.alarm_view_state_01
                    : jswAlarmStatus == JswAlarmState.STATUS.FIRE ? R.string.alarm_view_state_02
                    : jswAlarmStatus == JswAlarmState.STATUS.FLOOD ? R.string.alarm_view_state_03
                    : jswAlarmStatus == JswAlarmState.STATUS.WARNING ? R.string.alarm_view_state_04
                    : jswAlarmStatus == JswAlarmState.STATUS.INVASION ? R.string.alarm_view_state_05
                    : R.string.alarm_view_state_04);
        }

        @Override
        public void onDeviceStatusChanged(IJswSubDevice dev, SubDeviceStatusEnum status) {
            // Connect and disconnect changes are ignored; every other status change becomes a new
            // event row.
            if (status == SubDeviceStatusEnum.CONNECTED || status == SubDeviceStatusEnum.DISCONNECTED) return;
            alarmViewListAdapter.addEvent(dev.toJswEventInfo());
            // Jumps to the first row only when the adapter holds no camera rows.
            if (alarmViewListAdapter.getItemCountCamera() == 0)
                alarmViewListContainer.getLayoutManager().scrollToPosition(0);
        }

        @Override
        public void onEventSearchResult(List<JswEventInfo> eventList) {
            // Sorts the caller's list in place by JswEventInfo's natural ordering.
            Collections.sort(eventList);
            // Clearing first means repeated searches replace events rather than duplicate them;
            // camera rows are managed by addCamera and are not re-added here.
            alarmViewListAdapter.clearEvents();
            // Adds in reverse of the sorted order: sorted [a, b, c] is handed to the adapter as c,
            // b, a.
            for (int i = eventList.size() - 1; i >= 0; i--) {
                JswEventInfo event = eventList.get(i);
                alarmViewListAdapter.addEvent(event);
            }
            // Returns to the first row after the list is rebuilt.
            alarmViewListContainer.getLayoutManager().scrollToPosition(0);
        }

    }

    private class AlarmViewClickListener implements View.OnClickListener, AlarmViewListAdapter.OnActionListener {

        @Override
        public void onClick(View view) {
            // Handles clicks from the fragment's two buttons and from the two dialog buttons; any
            // other ID is ignored.
            switch (view.getId()) {

                case R.id.dialogButtonCancel:
                    if (null != mDialog && mDialog.isShowing()) mDialog.dismiss();
                    break;

                case R.id.dialogButtonOK: {
                    // ACTION_DIAL opens the dialer with the number filled in and leaves placing
                    // the call to the user.
                    Uri callUri = Uri.parse("tel://" + emengencyNumber);
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, callUri);
                    startActivity(callIntent);
                }
                break;

                case R.id.alarmViewButtonDisarm:
                    // Only sends the disarm command to the gateway; this screen does not close
                    // itself here.
                    GatewayProxy.getInstance().setArmType(DeviceArmTypeEnum.DISARM);
                    break;

                case R.id.alarmViewButtonCall:
                    displayDialogMsg();
                    break;
                default:
            }
        }

        @Override
        public void onClickCamera(IJswSubDevice jswSubDevice) {
            Log.d(TAG, "onClickCamera(): " + jswSubDevice.getCamDid());
            // Forwarded only when a host has registered through setOnActionListener.
            if (null != mListener) mListener.onClickCamera(jswSubDevice);
        }

        @Override
        public void onClickEvent(JswEventInfo jswEventInfo) {
            Log.d(TAG, "onClickEvent(): " + jswEventInfo.getType() + ", " + jswEventInfo.getName() + ", " + jswEventInfo.getSubDeviceStatus() + ", " + jswEventInfo.getTime());
            // Forwarded only when a host listener is set, the same as for camera taps.
            if (null != mListener) mListener.onClickEvent(jswEventInfo);
        }

    }

}
