/*
 * Hosts the app's pages in one child container: the dashboard goes in first with no back stack
 * entry, and every other page replaces the shown one and is pushed under its name.
 * onAttachFragment gives each known page the single PageListener, so page actions come back here
 * and turn into show() or back() calls. Back and key events go first to a shown page that
 * implements KeyEventListener; otherwise back pops one page. back() pops a named page together
 * with everything above it, which lets a flow of several pages close at once.
 */
package jsw.omg.shc.v15.page.transformer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenvarel.enums.JswSubDeviceModelEnum;
import com.fenvarel.event.JswEventInfo;
import com.fenvarel.ifaces.IJswSubDevice;
import com.fenvarel.info.JswScenario;
import com.jswutils.MLog;

import jsw.omg.shc.v15.R;
import jsw.omg.shc.v15.gateway.GatewayProxy;
import jsw.omg.shc.v15.page.adding.AddDeviceFragment;
import jsw.omg.shc.v15.page.adding.SensorWizardGuideLineFragment;
import jsw.omg.shc.v15.page.alarm.AlarmViewFragment;
import jsw.omg.shc.v15.page.camera.CameraLiveViewFragment;
import jsw.omg.shc.v15.page.camera.CameraVideoPlaybackFragment;
import jsw.omg.shc.v15.page.dashboard.DashboardFragment;

/**
 * Shows one page at a time (the dashboard at the bottom, the others on the back stack under their
 * names); its PageListener is the listener of every page. Callbacks of pages this app does not have
 * do what the SDK offers or nothing.
 */
public class TransformerFragment extends Fragment {
    private static final String TAG = "TransformerFragment";
    private static final MLog Log = new MLog(true);

    /**
     * Back stack names; back() and isOnBackStack() find pages only by these.
     */
    private static final String PAGE_ADD = "add";
    private static final String PAGE_GUIDE = "guide";
    private static final String PAGE_ALARM = "alarm";
    private static final String PAGE_CAMERA = "camera";
    private static final String PAGE_VIDEO = "video";

    /** Implemented by the pages that want back and key events before the default handling. */
    public interface KeyEventListener {
        boolean dispatchKeyEvent(KeyEvent event);

        boolean onBackPressed();
    }

    /**
     * One listener for all pages, handed out in onAttachFragment.
     */
    private final PageListener mPageListener = new PageListener();
    /**
     * Used by back() to reach the main thread from camera threads.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static TransformerFragment newInstance(String gatewayName) {
        TransformerFragment fragment = new TransformerFragment();
        Bundle args = new Bundle();
        args.putString("name", gatewayName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.shell_transformer, container, false);
        // After a restore the child manager brings back its own pages; adding the dashboard again
        // would place a second one.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.shellTransformerContainer, DashboardFragment.newInstance(getArguments().getString("name")))
                    .commit();
        }
        return rootView;
    }

    @Override
    public void onAttachFragment(Fragment page) {
        super.onAttachFragment(page);
        // Runs for every attached child, including pages restored after a recreation, so they get
        // the listener back.
        if (page instanceof DashboardFragment) ((DashboardFragment) page).setOnActionListener(mPageListener);
        if (page instanceof AddDeviceFragment) ((AddDeviceFragment) page).setOnActionListener(mPageListener);
        if (page instanceof SensorWizardGuideLineFragment) ((SensorWizardGuideLineFragment) page).setOnActionListener(mPageListener);
        if (page instanceof AlarmViewFragment) ((AlarmViewFragment) page).setOnActionListener(mPageListener);
        if (page instanceof CameraLiveViewFragment) ((CameraLiveViewFragment) page).setOnActionListener(mPageListener);
        if (page instanceof CameraVideoPlaybackFragment) ((CameraVideoPlaybackFragment) page).setOnActionListener(mPageListener);
    }

    /** The page shown. */
    public Fragment getPage() {
        return getChildFragmentManager().findFragmentById(R.id.shellTransformerContainer);
    }

    private void show(Fragment page, String name) {
        Log.d(TAG, "show(): " + name);
        // commitAllowingStateLoss lets a page open after the state was saved without throwing;
        // such a change is not kept in the saved state.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.shellTransformerContainer, page)
                .addToBackStack(name)
                .commitAllowingStateLoss();
    }

    /**
     * Leaves the named page and every page opened from it; does nothing when it is not shown. Camera
     * callbacks come from the camera's thread: the page changes on the main thread.
     */
    private void back(String name) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The post may run after this fragment was removed; then there is nothing to pop.
                if (!isAdded()) return;
                FragmentManager fm = getChildFragmentManager();
                // Popping after the state was saved throws IllegalStateException, so the page then
                // stays. Example: with add and guide on the stack, back of add pops both and shows
                // the dashboard, while back of guide pops only guide.
                if (!fm.isStateSaved()) fm.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });
    }

    private boolean isOnBackStack(String name) {
        FragmentManager fm = getChildFragmentManager();
        // Checks the names of all entries, not just the top one.
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            if (name.equals(fm.getBackStackEntryAt(i).getName())) return true;
        }
        return false;
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        Fragment page = getPage();
        // Pages without KeyEventListener never see keys; false lets the host handle the key.
        return page instanceof KeyEventListener && ((KeyEventListener) page).dispatchKeyEvent(event);
    }

    public boolean onBackPressed() {
        Fragment page = getPage();
        // The page may consume back, as the dashboard does when leaving edit mode.
        if (page instanceof KeyEventListener && ((KeyEventListener) page).onBackPressed()) return true;
        FragmentManager fm = getChildFragmentManager();
        // With no entries the dashboard is shown, so false hands back to the host; false also when
        // popping would throw after a state save.
        if (fm.getBackStackEntryCount() == 0 || fm.isStateSaved()) return false;
        fm.popBackStack();
        return true;
    }

    public void showAlarm() {
        // Repeated alarms open the alarm page once; while it is anywhere on the stack nothing is
        // pushed.
        if (!isOnBackStack(PAGE_ALARM)) show(AlarmViewFragment.newInstance(), PAGE_ALARM);
    }

    public void closeAlarm() {
        back(PAGE_ALARM);
    }

    private void showCamera(IJswSubDevice camera, JswEventInfo event, boolean video) {
        // A sub-device with no camera API opens no page.
        if (GatewayProxy.getInstance().getIpCamApi(camera) == null) return;
        if (video) {
            // Playback and live view go under different names, so back of video leaves only
            // playback and what was opened above it.
            show(CameraVideoPlaybackFragment.newInstance(camera, event), PAGE_VIDEO);
        } else {
            show(CameraLiveViewFragment.newInstance(camera, event), PAGE_CAMERA);
        }
    }

    private String defaultName(JswSubDeviceModelEnum type) {
        switch (type) {
            case SIREN_INDOOR: return getString(R.string.add_device_sensor_title_siren_In);
            case SIREN_OUTDOOR: return getString(R.string.add_device_sensor_title_siren_Out);
            case POWER_SWITCH: return getString(R.string.add_device_sensor_title_power);
            case MOTION_SENSOR: return getString(R.string.add_device_sensor_title_pir);
            case SMOKE_SENSOR: return getString(R.string.add_device_sensor_title_smoke);
            case DOOR_SENSOR: return getString(R.string.add_device_sensor_title_mag);
            case REMOTE_KEY: return getString(R.string.add_device_sensor_title_remote);
            case WATER_LEVEL: return getString(R.string.add_device_sensor_title_water);
            case KEYPAD_JSW: return getString(R.string.add_device_sensor_title_keypad);
            // Types without a localized title are named by their enum constant.
            default: return type.name();
        }
    }

    /**
     * The pages implement KeyEventListener, so TransformerFragment itself cannot name their listener
     * interfaces (cyclic inheritance); this inner class does.
     */
    private class PageListener implements DashboardFragment.OnActionListener,
            AddDeviceFragment.OnActionListener, SensorWizardGuideLineFragment.OnActionListener,
            AlarmViewFragment.OnActionListener, CameraLiveViewFragment.OnActionListener,
            CameraVideoPlaybackFragment.OnActionListener {

        // dashboard

        @Override
        public void onClickAddDevice() {
            show(AddDeviceFragment.newInstance(), PAGE_ADD);
        }

        /** A camera event plays as snapshots in the live view page; other events open nothing. */
        @Override
        public void onClickEvent(JswEventInfo event) {
            if (event.getType() == JswSubDeviceModelEnum.IPCAM) {
                // The camera is looked up by the event's sub-device id; showCamera opens nothing
                // if it has no camera API.
                showCamera(GatewayProxy.getInstance().getSubDeviceById(event.getSubDeviceId()), event, false);
            }
        }

        @Override
        public void onClickDownload(JswEventInfo event) {
            // Any event's download tries playback; showCamera drops it when the event's sub-device
            // has no camera API.
            showCamera(GatewayProxy.getInstance().getSubDeviceById(event.getSubDeviceId()), event, true);
        }

        /** The scenario editor is not part of this app. */
        @Override
        public void onClickScenarioItem(JswScenario scenario) {
        }

        @Override
        public void onLongClickScenarioItem(JswScenario scenario) {
        }

        // add device

        /** Camera adding is not part of this app. */
        @Override
        public void onAddCamera() {
        }

        @Override
        public void onAddSensorToWizardHome(JswSubDeviceModelEnum type) {
            // The guide gets the localized type name as the default name and an empty location.
            show(SensorWizardGuideLineFragment.newInstance(type, defaultName(type), ""), PAGE_GUIDE);
        }

        /** Nest setup is not part of this app: its callbacks do nothing. */
        @Override
        public void onClickNestSetup() {
        }

        @Override
        public void onClickConnectToNest() {
        }

        @Override
        public void onClickDisconnectNest() {
        }

        @Override
        public void onClickCancel() {
            // Leaves the add page and anything above it, back to the dashboard.
            back(PAGE_ADD);
        }

        // pairing guide

        @Override
        public void onClickToWizardPair(JswSubDeviceModelEnum sensorType, @NonNull String sensorName, String sensorLocation) {
            // After pairing, both the guide and the add page are left at once, back to the
            // dashboard.
            GatewayProxy.getInstance().pairSubDevice(sensorType, sensorName, sensorLocation);
            back(PAGE_ADD);
        }

        @Override
        public void onClickCancelToWizardHome(@NonNull JswSubDeviceModelEnum sensorType, @NonNull String sensorName, String sensorLocation) {
            // Leaves only the guide, back to the add page.
            back(PAGE_GUIDE);
        }

        /** Help videos are not part of this app. */
        @Override
        public void onClickHelp(@NonNull JswSubDeviceModelEnum sensorType, @NonNull String sensorName, String sensorLocation) {
        }

        // alarm

        @Override
        public void onClickCamera(IJswSubDevice camera) {
            // Live view without an event, from the alarm page's camera row.
            showCamera(camera, null, false);
        }

        // cameras

        /** Camera settings are not part of this app. */
        @Override
        public void onClickEditSetting(@NonNull IJswSubDevice cam) {
        }

        @Override
        public void onCameraDisconnected(@NonNull IJswSubDevice sensor) {
            // Leaves the playback page and everything opened from it.
            back(PAGE_VIDEO);
        }

        @Override
        public void onBackTo(@NonNull IJswSubDevice sensor) {
            // Same as a disconnect: the playback page and all above it are left.
            back(PAGE_VIDEO);
        }
    }
}
