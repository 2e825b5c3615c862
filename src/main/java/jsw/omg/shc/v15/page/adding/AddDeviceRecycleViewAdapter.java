/*
 * Builds the card list of device types a user can choose to add, and turns a tap on a card into a
 * callback. The constructor reads two parallel string-array resources of titles and on/off flags.
 * With the fixed DeviceViewType table, it keeps only the flagged entries in arrayTitles and
 * arrayViewTypes, which share indexes and whose size is cached in mDeviceCount. RecyclerView then
 * asks getItemCount and getItemViewType, and onBindViewHolder picks a picture from the view type.
 * A click reads the view type at the card's adapter position and calls the matching
 * OnAddDeviceAction method, and RemoveCameraFromList can drop the camera entry after construction.
 */
package jsw.omg.shc.v15.page.adding;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvarel.enums.JswSubDeviceModelEnum;
import com.jswutils.MLog;

import java.util.ArrayList;

import jsw.omg.shc.v15.R;

public class AddDeviceRecycleViewAdapter extends RecyclerView.Adapter<AddDeviceRecycleViewAdapter.AddDeviceViewHolder> {

    private static final MLog Log = new MLog(true);
    /**
     * Simple class name plus this instance's hash in hex, so log lines from different adapter
     * instances can be told apart.
     */
    private final String TAG = getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());


    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    /**
     * Cached size of arrayTitles. getItemCount returns it, so it is recomputed after every change
     * to the two lists.
     */
    private int mDeviceCount;
    private String[] deviceTitles, deviceControls; // deviceTitles为显示字符串，deviceControls控制对应的view是否显示
    /**
     * Kept titles and their view types in arrayViewTypes are index-aligned: position p has title
     * arrayTitles[p] and type arrayViewTypes[p], and every add or remove touches both lists.
     */
    public ArrayList<String> arrayTitles = new ArrayList<>();
    ArrayList<Integer> arrayViewTypes = new ArrayList<>();

    /**
     * View type for the nest setup card. It is negative, unlike every other entry of
     * DeviceViewType, and is the last entry of that table.
     */
    public final int VIEW_TYPE_NESTSETUP = -1;
    // camera, power switch, indoor siren, outdoor siren, motion, smoke, remote, door, water, keypad, nest setup
    public int[] DeviceViewType = {1, 5, 7, 16, 4, 8, 6, 3, 10, 2, VIEW_TYPE_NESTSETUP};

    /**
     * Read at click time, not at bind time, so a listener set after cards are bound still receives
     * taps; while it is null, taps produce only a log line.
     */
    private OnAddDeviceAction mListener;

    public void setOnAddDeviceActionListener(OnAddDeviceAction listener) {
        mListener = listener;
    }

    /**
     * Builds the filtered lists at once, so counts and view types are ready before RecyclerView
     * first queries the adapter.
     */
    public AddDeviceRecycleViewAdapter(Context context) {
        Log.i(TAG, "AddDeviceRecycleViewAdapter:");

        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);

        initDeviceTables();
    }

    /**
     * Scans every kept entry for view type 1, the camera type in DeviceViewType.
     */
    public boolean IsCameraThere() {
        boolean value = false;
        for (int i = 0; i < mDeviceCount; i++) {
            if (getDeviceViewType(i) == 1)
                value = true;
        }
        Log.i(TAG, "IsCameraThere: " + value);
        return value;
    }

    /**
     * Returns the last position whose view type is 1, so types [5, 1, 4] give 1. With no camera it
     * returns 0, which is a real position of some other entry, so callers check IsCameraThere
     * first, as RemoveCameraFromList does.
     */
    public int GetCameraIndex() {
        int value = 0;
        for (int i = 0; i < mDeviceCount; i++) {
            if (getDeviceViewType(i) == 1)
                value = i;
        }
        Log.i(TAG, "GetCameraIndex: " + value);
        return value;
    }


    /**
     * Index i of the titles array, the controls array and DeviceViewType all describe the same
     * device. Example: controls ["true", "false", "true", ...] keep titles 0 and 2 with view types
     * 1 and 7, so list position 1 becomes the indoor siren card.
     */
    private void initDeviceTables() { // 根据Controls的TRUE/FALSE，去更新显示的设备列表
        Log.i(TAG, "initDeviceTables:");

        arrayTitles.clear();
        arrayViewTypes.clear();

        Resources resources = mContext.getResources();
        deviceTitles = resources.getStringArray(R.array.add_device_titles);
        deviceControls = resources.getStringArray(R.array.add_device_controls);
        Log.i(TAG, "initDeviceTables: deviceTitles = " + deviceTitles.length);
        Log.i(TAG, "initDeviceTables: deviceControls = " + deviceControls.length);

        for (int i = 0; i < deviceTitles.length; i++) {
            // The test uses contains, not equals, so any control string holding the substring
            // "true" enables the entry. A title with no control entry gets "" from
            // getdeviceControls and is left out.
            if (getdeviceControls(i).contains("true")) { // 如果这个是true，就add进来
                arrayTitles.add(deviceTitles[i]);
                arrayViewTypes.add(DeviceViewType[i]);
            }
        }

        mDeviceCount = arrayTitles.size();
    }

    /**
     * Removes only one camera entry, the last one, and does nothing when none is present.
     */
    public void RemoveCameraFromList() {
        Log.i(TAG, "RemoveCameraFromList:");

        if (IsCameraThere()) {

            int index = GetCameraIndex();
            // index is a primitive int, so both calls use ArrayList.remove(int) and remove by
            // position rather than by value, keeping the two lists aligned.
            arrayTitles.remove(index);
            arrayViewTypes.remove(index);

            mDeviceCount = arrayTitles.size();
        }
    }


    public int getDeviceCount() {
        return mDeviceCount;
    }

    /**
     * Out-of-range positions yield an empty title instead of throwing.
     */
    private String getdeviceTitles(int index) {
        if (index < 0 || index >= arrayTitles.size()) {
            return "";
        }
        return arrayTitles.get(index);

    }

    private String getdeviceControls(int index) {
        if (index < 0 || index >= deviceControls.length) {
            return "";
        }
        return deviceControls[index];
    }

    /**
     * No bounds check here: an out-of-range position makes ArrayList.get throw
     * IndexOutOfBoundsException, so callers pass positions below mDeviceCount.
     */
    private int getDeviceViewType(int position) {
        return arrayViewTypes.get(position);
    }

    @Override
    public AddDeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.i(TAG, "onCreateViewHolder:");

        // Every view type uses the same card layout. viewType is ignored here and only chooses the
        // image in onBindViewHolder.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adddevice_home_sensor_card, parent, false);

        return new AddDeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AddDeviceViewHolder holder, int position) {
        Log.i(TAG, "onBindViewHolder:");


        TextView tv_name = holder.tv_name;
        ImageView iv_device = holder.iv_device;
        tv_name.setText(getdeviceTitles(position));

        // Types not listed in the switch fall to default and leave the image view as it was.
        int viewtype = getItemViewType(position);

        switch (viewtype) {
            case VIEW_TYPE_NESTSETUP: {
                iv_device.setImageResource(R.drawable.add_device_selector_nest);
                break;
            }
            case 4: {
                iv_device.setImageResource(R.drawable.add_device_selector_pir);
                break;
            }
            case 10: {
                iv_device.setImageResource(R.drawable.add_device_selector_water);
                break;
            }
            case 8: {
                iv_device.setImageResource(R.drawable.add_device_selector_smoke);
                break;
            }
            case 1: {
                iv_device.setImageResource(R.drawable.add_device_selector_camera);
                break;
            }
            case 6: {
                iv_device.setImageResource(R.drawable.add_device_selector_remote);
                break;
            }
            case 3: {
                iv_device.setImageResource(R.drawable.add_device_selector_mag);
                break;
            }
            case 5: {
                iv_device.setImageResource(R.drawable.add_device_selector_power_switch);
                break;
            }
            case 7: {
                iv_device.setImageResource(R.drawable.add_device_selector_siren_indoor);
                break;
            }
            case 16: {
                iv_device.setImageResource(R.drawable.add_device_selector_siren_outdoor);
                break;
            }
            case 2: {
                iv_device.setImageResource(R.drawable.add_device_selector_keypad);
                break;
            }

            default: {
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return getDeviceCount();
    }

    @Override
    public int getItemViewType(int position) {
        int viewtype = 1; // 通常都是Camera拉
        int count = getDeviceCount();

        // Positions at or past the count fall back to 1, the camera type, instead of reaching
        // getDeviceViewType, which would throw.
        if (position < count) {
            viewtype = getDeviceViewType(position);
        }
        return viewtype;
    }

    /**
     * Inner rather than static, so the click handler can read the adapter's arrayViewTypes and
     * mListener.
     */
    public class AddDeviceViewHolder extends RecyclerView.ViewHolder {

        final String TAG = getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
        TextView tv_name;
        ImageView iv_device;

        public AddDeviceViewHolder(View itemView) {
            super(itemView);
            tv_name = itemView.findViewById(R.id.tv_name);
            iv_device = itemView.findViewById(R.id.iv_device);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // A card being removed or rebound has no position; the tap is dropped.
                    if (position == RecyclerView.NO_POSITION)
                        return;
                    // The view type, not the title, selects the callback: -1 goes to
                    // onClickNestSetup, 1 goes to onAddCamera, and each sensor type goes to
                    // onAddSensorToWizardHome with its model enum. Other values do nothing.
                    int viewtype = getDeviceViewType(position);
                    Log.i(TAG, "onClick: position = " + position + ", viewtype = " + viewtype);

                    if (mListener == null)
                        Log.i(TAG, "onClick: VIEW_TYPE_CAMERA: mListener = null.");
                    else {
                        switch (viewtype) {
                            case VIEW_TYPE_NESTSETUP: {
                                mListener.onClickNestSetup();
                                break;
                            }
                            case 7: {
                                mListener.onAddSensorToWizardHome(JswSubDeviceModelEnum.SIREN_INDOOR);
                                break;
                            }
                            case 16: {
                                mListener.onAddSensorToWizardHome(JswSubDeviceModelEnum.SIREN_OUTDOOR);
                                break;
                            }
                            case 5: {
                                mListener.onAddSensorToWizardHome(JswSubDeviceModelEnum.POWER_SWITCH);
                                break;
                            }
                            case 4: {
                                mListener.onAddSensorToWizardHome(JswSubDeviceModelEnum.MOTION_SENSOR);
                                break;
                            }
                            case 8: {
                                mListener.onAddSensorToWizardHome(JswSubDeviceModelEnum.SMOKE_SENSOR);
                                break;
                            }
                            case 6: {
                                mListener.onAddSensorToWizardHome(JswSubDeviceModelEnum.REMOTE_KEY);
                                break;
                            }

                            case 3: {
                                mListener.onAddSensorToWizardHome(JswSubDeviceModelEnum.DOOR_SENSOR);
                                break;
                            }

                            case 10: {
                                mListener.onAddSensorToWizardHome(JswSubDeviceModelEnum.WATER_LEVEL);
                                break;
                            }
                            case 2: {
                                mListener.onAddSensorToWizardHome(JswSubDeviceModelEnum.KEYPAD_JSW);
                                break;
                            }
                            case 1: {
                                mListener.onAddCamera();
                                break;
                            }
                            default:
                                break;
                        }
                    }

                }
            });
        }
    }

    /**
     * Callbacks for the three kinds of card: nest setup, a sensor type, and the camera.
     */
    public interface OnAddDeviceAction {
        void onClickNestSetup();

        void onAddSensorToWizardHome(JswSubDeviceModelEnum sensorType);

        void onAddCamera();
    }
}
