/*
 * Shows the add-device screen: one grid of device tiles from AddDeviceRecycleViewAdapter, plus a
 * fixed set of device buttons, a Nest button and a cancel button. onCreateView looks up the views,
 * wires them, and counts the gateway's existing sub-devices into cameraCount, sensorCount and
 * AllSirenCount. A button click first checks the matching counts against integer-resource limits;
 * if a limit is reached it shows a dialog, otherwise it calls the registered OnActionListener.
 * Tile taps from the adapter come back through OnAddDeviceActionListener, which fires performClick
 * on the matching button, so they pass the same limit checks. The counts are taken only when the
 * view is created, not in onResume.
 */
package jsw.omg.shc.v15.page.adding;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvarel.enums.JswSubDeviceModelEnum;
import com.fenvarel.ifaces.IJswSubDevice;
import com.jswutils.MLog;

import jsw.omg.shc.v15.R;
import jsw.omg.shc.v15.gateway.GatewayProxy;

public class AddDeviceFragment extends Fragment {
    private static final MLog Log = new MLog(true);

    /**
     * getClass() gives the runtime class, and the hex identity hash sets this instance apart from
     * others in the log output.
     */
    private final String TAG = AddDeviceFragment.this.getClass().getSimpleName() + "@" + Integer.toHexString(AddDeviceFragment.this.hashCode());
    /**
     * May stay null; every click path checks for null and then does nothing, but limit dialogs
     * still appear.
     */
    private OnActionListener mListener;
    /**
     * Created with the fragment, but its methods touch button fields that initViewIDs assigns only
     * in onCreateView, so the adapter must not call it before the view exists.
     */
    private OnAddDeviceActionListener onAddDeviceActionListener = new OnAddDeviceActionListener();

    public AddDeviceFragment() {
    }

    /**
     * Passes no arguments Bundle; the listener has to be supplied separately through
     * setOnActionListener.
     */
    public static AddDeviceFragment newInstance() {
        return new AddDeviceFragment();
    }

    /**
     * Can be called before or after the view is built, because clicks read mListener when they
     * happen.
     */
    public void setOnActionListener(OnActionListener listener) {
        Log.i(TAG, "setOnActionListener:");
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_device, container, false);
        // Order matters: initViews uses the fields that initViewIDs fills, and the limit checks
        // rely on the counts from fetchSubdeviceCount.
        initViewIDs(rootView);
        initViews();
        fetchSubdeviceCount();
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public interface OnActionListener {
        void onAddCamera();

        void onClickDisconnectNest();

        void onAddSensorToWizardHome(JswSubDeviceModelEnum name);

        void onClickNestSetup();

        void onClickConnectToNest();

        void onClickCancel();
    }

    /**
     * Chooses which title and tip strings displayDialogMsg puts in the limit dialog.
     */
    enum MSG_TYPE {
        CAMERA_MAX,
        SENSOR_MAX,
        SIREN_MAX,
    }

    private View addDeviceBtnCamera;
    private View addDeviceBtnPower;
    private View addDeviceBtnInDoorSiren;
    private View addDeviceBtnOutDoorSiren;
    private View addDeviceBtnPir;
    private View addDeviceBtnSmoke;
    private View addDeviceBtnRemote;
    private View addDeviceBtnMag;
    private View addDeviceBtnWater;
    private View addDeviceBtnKeypad;
    private View addDeviceBtnNest;
    private TextView addDeviceLabelNest;
    private View buttonNegative;
    private RecyclerView adddeviceSensorRecycleView;
    private AddDeviceRecycleViewAdapter addDeviceRecycleViewAdapter;
    /**
     * Filled by fetchSubdeviceCount; a siren adds to both sensorCount and AllSirenCount, so sirens
     * also count toward the sensor limit.
     */
    private int cameraCount;
    private int sensorCount;
    private int AllSirenCount;
    /**
     * Holds the most recently shown limit dialog; each dialog's OK button dismisses whatever this
     * field points to when pressed.
     */
    private AlertDialog mDialog;
    private TextView tv_class_camera;
    private LinearLayout ll_class_camera;
    private int mDeviceCount;

    /**
     * Each id must exist in fragment_add_device, or the setOnClickListener calls in initViews
     * would throw on a null view.
     */
    private void initViewIDs(View rootView) {

        adddeviceSensorRecycleView = rootView.findViewById(R.id.adddeviceSensorListContainer);
        addDeviceBtnCamera = rootView.findViewById(R.id.addDeviceBtnCamera);
        addDeviceBtnPower = rootView.findViewById(R.id.addDeviceBtnPower);
        addDeviceBtnInDoorSiren = rootView.findViewById(R.id.addDeviceBtnInDoorSiren);
        addDeviceBtnOutDoorSiren = rootView.findViewById(R.id.addDeviceBtnOutDoorSiren);
        addDeviceBtnPir = rootView.findViewById(R.id.addDeviceBtnPir);
        addDeviceBtnSmoke = rootView.findViewById(R.id.addDeviceBtnSmoke);
        addDeviceBtnRemote = rootView.findViewById(R.id.addDeviceBtnRemote);
        addDeviceBtnMag = rootView.findViewById(R.id.addDeviceBtnMag);
        addDeviceBtnWater = rootView.findViewById(R.id.addDeviceBtnWater);
        addDeviceBtnKeypad = rootView.findViewById(R.id.addDeviceBtnKeypad);
        addDeviceBtnNest = rootView.findViewById(R.id.addDeviceBtnNest);
        addDeviceLabelNest = rootView.findViewById(R.id.addDeviceLabelNest);
        buttonNegative = rootView.findViewById(R.id.buttonNegative);
        tv_class_camera = rootView.findViewById(R.id.tv_class_camera);
        ll_class_camera = rootView.findViewById(R.id.ll_class_camera);
    }

    private void initViews() {
        // One shared listener instance serves every button and tells them apart by view id.
        DeviceButtonOnClickListener deviceButtonOnClickListener = new DeviceButtonOnClickListener();
        addDeviceBtnCamera.setOnClickListener(deviceButtonOnClickListener);
        addDeviceBtnPower.setOnClickListener(deviceButtonOnClickListener);
        addDeviceBtnInDoorSiren.setOnClickListener(deviceButtonOnClickListener);
        addDeviceBtnOutDoorSiren.setOnClickListener(deviceButtonOnClickListener);
        addDeviceBtnPir.setOnClickListener(deviceButtonOnClickListener);
        addDeviceBtnSmoke.setOnClickListener(deviceButtonOnClickListener);
        addDeviceBtnRemote.setOnClickListener(deviceButtonOnClickListener);
        addDeviceBtnMag.setOnClickListener(deviceButtonOnClickListener);
        addDeviceBtnWater.setOnClickListener(deviceButtonOnClickListener);
        addDeviceBtnKeypad.setOnClickListener(deviceButtonOnClickListener);
        addDeviceBtnNest.setOnClickListener(deviceButtonOnClickListener);
        buttonNegative.setOnClickListener(deviceButtonOnClickListener);

        // getContext() is non-null here because onCreateView runs only while the fragment is
        // attached.
        addDeviceRecycleViewAdapter=new AddDeviceRecycleViewAdapter(getContext());
        addDeviceRecycleViewAdapter.setOnAddDeviceActionListener(onAddDeviceActionListener);
        // The separate camera section is shown only when the adapter reports a camera, and in that
        // case RemoveCameraFromList is called on the adapter first; otherwise the section is
        // hidden.
        if(!addDeviceRecycleViewAdapter.IsCameraThere()) {
            tv_class_camera.setVisibility(View.GONE);
            ll_class_camera.setVisibility(View.GONE);
        }
        else {
            addDeviceRecycleViewAdapter.RemoveCameraFromList();
            tv_class_camera.setVisibility(View.VISIBLE);
            ll_class_camera.setVisibility(View.VISIBLE);
        }
        adddeviceSensorRecycleView.setAdapter(addDeviceRecycleViewAdapter);
        // Lays the adapter's items out in a grid three columns wide, then scrolls back to the
        // first item.
        adddeviceSensorRecycleView.setLayoutManager(new GridLayoutManager(getActivity(),3));
        adddeviceSensorRecycleView.getLayoutManager().scrollToPosition(0);
        if (mListener == null) {
            Log.i(TAG, "initViews: mListener is null!");
        }
        // Marks each adapter position as changed; for example, a count of 9 refreshes positions 0
        // through 8.
        mDeviceCount=addDeviceRecycleViewAdapter.getDeviceCount();
        for(int i=0;i<mDeviceCount;i++){
            addDeviceRecycleViewAdapter.notifyItemChanged(i);
        }
    }

    /**
     * Resets the three counters first, so running it again recounts rather than adds. Example: 2
     * IPCAM, 1 SIREN_INDOOR and 3 other devices give cameraCount 2, AllSirenCount 1, sensorCount
     * 4.
     */
    private void fetchSubdeviceCount() {
        cameraCount = 0;
        sensorCount = 0;
        AllSirenCount = 0;

        // Reads the gateway's sub-device count on every pass through the loop, so the bound tracks
        // the current list size.
        for (int index = 0; index < GatewayProxy.getInstance().getSubDeviceListCount(); index++) {
            IJswSubDevice dev = GatewayProxy.getInstance().getSubDevice(index);

            // Switching on an enum throws NullPointerException if getType() returns null.
            switch (dev.getType()) {
                case IPCAM:
                    cameraCount++;

                    break;
                case SIREN_OUTDOOR:
                case SIREN_INDOOR:
                    AllSirenCount++;
                    // sirens also count as sensors
                default:
                    // Any type except IPCAM lands here, including types with no case of their own.
                    sensorCount++;

                    break;
            }
        }

        Log.i(TAG, "cameraCount= " + cameraCount);
        Log.i(TAG, "sensorCount= " + sensorCount);
        Log.i(TAG, "AllSirenCount= " + AllSirenCount);
    }

    /**
     * Builds a new dialog on each call; for a type without a case, the title and tip keep their
     * layout defaults and OK gets no listener.
     */
    public void displayDialogMsg(MSG_TYPE msgType) {
            View dialogView = View.inflate(getContext(), R.layout.dialog_dashboard_msg, null);
            TextView dashboardDialogResultTitle = dialogView.findViewById(R.id.dashboardDialogResultTitle);
            TextView dashboardDialogResultTip = dialogView.findViewById(R.id.dashboardDialogResultTip);
            switch (msgType) {
                case CAMERA_MAX:
                    dashboardDialogResultTitle.setText(R.string.add_device_button_dialog_camera_maximum_title);
                    dashboardDialogResultTip.setText(R.string.add_device_button_dialog_camera_maximum_content);
                    dialogView.findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reads the field at click time, which by then has been set by the
                            // create() call below.
                            AddDeviceFragment.this.mDialog.dismiss();
                        }
                    });
                    break;
                case SENSOR_MAX:
                    dashboardDialogResultTitle.setText(R.string.add_device_button_dialog_sensor_maximum_title);
                    dashboardDialogResultTip.setText(R.string.add_device_button_dialog_sensor_maximum_content);
                    dialogView.findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AddDeviceFragment.this.mDialog.dismiss();
                        }
                    });
                    break;
                case SIREN_MAX:
                    dashboardDialogResultTitle.setText(R.string.add_device_button_dialog_siren_maximum_title);
                    dashboardDialogResultTip.setText(R.string.add_device_button_dialog_siren_maximum_content);
                    dialogView.findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AddDeviceFragment.this.mDialog.dismiss();
                        }
                    });
                    break;
                default:
                    break;
            }
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext(), R.style.AppTheme_JswAlertDialog);
            // setCancelable(true) also lets Back or a tap outside close the dialog, besides the OK
            // button.
            dialogBuilder.setView(dialogView).setCancelable(true);
            this.mDialog = dialogBuilder.create();
            this.mDialog.show();

    }

    /**
     * Turns button clicks into listener calls, but only after the relevant limit check passes.
     */
    private class DeviceButtonOnClickListener implements View.OnClickListener {
        private DeviceButtonOnClickListener() {
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.addDeviceBtnCamera:
                    // The limit check runs before the null check on mListener, so the maximum
                    // dialog can appear even when no listener is set.
                    if (!isCameraUpperLimit()) {
                        if (mListener != null) {
                            mListener.onAddCamera();
                        }
                    }
                    break;
                case R.id.addDeviceBtnPower:
                    if (!isSensorUpperLimit()) {
                        if (mListener != null) {
                            mListener.onAddSensorToWizardHome(JswSubDeviceModelEnum.POWER_SWITCH);
                        }
                    }
                    break;
                case R.id.addDeviceBtnInDoorSiren:
                    // The && short-circuits: if the siren limit is reached, only the siren dialog
                    // shows and the sensor limit is not checked; otherwise the sensor check runs
                    // and may show its own dialog. At most one dialog appears per click.
                    if ((!isSirenUpperLimit()) && (!isSensorUpperLimit()))  {
                        if (mListener != null) {
                            mListener.onAddSensorToWizardHome(JswSubDeviceModelEnum.SIREN_INDOOR);
                        }
                    }
                    break;
                case R.id.addDeviceBtnOutDoorSiren:
                    if ((!isSirenUpperLimit()) && (!isSensorUpperLimit())) {
                        if (mListener != null) {
                            mListener.onAddSensorToWizardHome(JswSubDeviceModelEnum.SIREN_OUTDOOR);
                        }
                    }
                    break;
                case R.id.addDeviceBtnPir:
                    if (!isSensorUpperLimit()) {
                        if (mListener != null) {
                            mListener.onAddSensorToWizardHome(JswSubDeviceModelEnum.MOTION_SENSOR);
                        }
                    }
                    break;
                case R.id.addDeviceBtnSmoke:
                    if (!isSensorUpperLimit()) {
                        if (mListener != null) {
                            mListener.onAddSensorToWizardHome(JswSubDeviceModelEnum.SMOKE_SENSOR);
                        }
                    }
                    break;
                case R.id.addDeviceBtnRemote:
                    if (!isSensorUpperLimit()) {
                        if (mListener != null) {
                            mListener.onAddSensorToWizardHome(JswSubDeviceModelEnum.REMOTE_KEY);
                        }
                    }
                    break;
                case R.id.addDeviceBtnMag:
                    if (!isSensorUpperLimit()) {
                        if (mListener != null) {
                            mListener.onAddSensorToWizardHome(JswSubDeviceModelEnum.DOOR_SENSOR);
                        }
                    }
                    break;
                case R.id.addDeviceBtnWater:
                    if (!isSensorUpperLimit()) {
                        if (mListener != null) {
                            mListener.onAddSensorToWizardHome(JswSubDeviceModelEnum.WATER_LEVEL);
                        }
                    }
                    break;
                case R.id.addDeviceBtnKeypad:
                    if (!isSensorUpperLimit()) {
                        if (mListener != null) {
                            mListener.onAddSensorToWizardHome(JswSubDeviceModelEnum.KEYPAD_JSW);
                        }
                    }
                    break;
                case R.id.addDeviceBtnNest:
                    // Nest setup has no count limit.
                    if (mListener != null) {
                        mListener.onClickNestSetup();
                        break;
                    }
                    break;
                case R.id.buttonNegative:
                    // With a null listener this case falls through into default, which only
                    // breaks.
                    if (mListener != null) {
                        mListener.onClickCancel();
                        break;
                    }
                default:
                    break;
            }
        }

        /**
         * Reaching the limit counts as full because of >=. For example, with a limit of 4, four
         * existing sensors block the add and show the SENSOR_MAX dialog, while three allow it.
         */
        private boolean isSensorUpperLimit() {
            boolean isOutOfRange = false;

            int upperLimitOfSensors = getResources().getInteger(R.integer.config_jsw_upper_limit_of_sensors);
            if (sensorCount >= upperLimitOfSensors) {
                isOutOfRange = true;
                displayDialogMsg(MSG_TYPE.SENSOR_MAX);
            }

            return isOutOfRange;
        }

        /**
         * Same >= test as the sensor check, but against the siren counter and its own resource; it
         * shows SIREN_MAX when full.
         */
        private boolean isSirenUpperLimit() {
            boolean isOutOfRange = false;
            int upperLimitOfAllSirens = getResources().getInteger(R.integer.config_jsw_upper_limit_of_all_sirens);

            if (AllSirenCount >= upperLimitOfAllSirens) {
                isOutOfRange = true;
                displayDialogMsg(MSG_TYPE.SIREN_MAX);
            }

            return isOutOfRange;
        }

        /**
         * Compares cameraCount with the camera limit resource and shows CAMERA_MAX when the limit
         * is reached.
         */
        private boolean isCameraUpperLimit() {
            boolean isOutOfRange = false;
            int upperLimitOfCameras = getResources().getInteger(R.integer.config_jsw_upper_limit_of_cameras);

            if (cameraCount >= upperLimitOfCameras) {
                isOutOfRange = true;
                displayDialogMsg(MSG_TYPE.CAMERA_MAX);
            }

            return isOutOfRange;
        }
    }

    /**
     * Sends adapter tile actions through performClick on the matching button, so limit checks and
     * listener calls are kept in one place, DeviceButtonOnClickListener.
     */
    private class OnAddDeviceActionListener implements AddDeviceRecycleViewAdapter.OnAddDeviceAction{
        @Override
        public void onClickNestSetup() {
            addDeviceBtnNest.performClick();
        }

        @Override
        public void onAddSensorToWizardHome(JswSubDeviceModelEnum sensorType) {
            // Types without a case here, for example IPCAM, do nothing; a null sensorType throws
            // in the enum switch.
            switch (sensorType){
                case MOTION_SENSOR:
                    addDeviceBtnPir.performClick();
                    break;
                case POWER_SWITCH:
                    addDeviceBtnPower.performClick();
                    break;
                case SIREN_INDOOR:
                    addDeviceBtnInDoorSiren.performClick();
                    break;
                case SIREN_OUTDOOR:
                    addDeviceBtnOutDoorSiren.performClick();
                    break;
                case REMOTE_KEY:
                    addDeviceBtnRemote.performClick();
                    break;
                case SMOKE_SENSOR:
                    addDeviceBtnSmoke.performClick();
                    break;
                case DOOR_SENSOR:
                    addDeviceBtnMag.performClick();
                    break;
                case WATER_LEVEL:
                    addDeviceBtnWater.performClick();
                    break;
                case KEYPAD_JSW:
                    addDeviceBtnKeypad.performClick();
                    break;
            }
        }

        @Override
        public void onAddCamera() {
            // Goes through the camera button, so isCameraUpperLimit still applies before
            // onAddCamera reaches the listener.
            addDeviceBtnCamera.performClick();
        }
    }
}
