/*
 * Turns a flat list of scenarios into a sectioned RecyclerView list and binds each row. The
 * constructor sorts scenarios by main-device type into gateway, door sensor, motion and camera
 * sections, in that display order. Each non-empty section is preceded by a default-constructed
 * JswScenario that acts as a header marker. getItemViewType tells markers from rows by whether a
 * main device is present, and the view holder binds either a section title or a scenario card.
 * Tapping a card goes to the registered OnActionListener, while toggling its switch goes straight
 * to the GatewayProxy singleton.
 */
package jsw.omg.shc.v15.page.dashboard;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvarel.info.JswScenario;
import com.jswutils.MLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import jsw.omg.shc.v15.R;
import jsw.omg.shc.v15.gateway.GatewayProxy;

public class ScenarioItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The hex hash code makes log lines from different adapter instances distinguishable.
     */
    private final String TAG = this.getClass().getSimpleName() + "@" + Integer.toHexString(this.hashCode());
    private static final MLog Log = new MLog(true);

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;

    private final Context mContext;
    private LayoutInflater mInflater;
    /**
     * The final flattened list the RecyclerView reads. It is filled once by the constructor, and
     * every position refers into it.
     */
    private ArrayList<JswScenario> mScenarioItemList = new ArrayList<>();
    /**
     * Per-type staging lists, filled in input order before being copied into mScenarioItemList.
     */
    private ArrayList<JswScenario> motionList = new ArrayList<>();
    private ArrayList<JswScenario> magList = new ArrayList<>();
    private ArrayList<JswScenario> cameraList = new ArrayList<>();
    private ArrayList<JswScenario> gatewayList = new ArrayList<>();
    /**
     * The layout order is fixed here. Later changes to scenarioList are not seen, because the
     * adapter keeps its own copies.
     */
    public ScenarioItemAdapter(Context context, ArrayList<JswScenario> scenarioList) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        seperateSectionAndSetmScenarioList(scenarioList);
    }

    @Override
    public int getItemCount() {
        return mScenarioItemList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // a scenario without main device marks a section header
        return (mScenarioItemList.get(position).getMainDevice() != null ? TYPE_ITEM : TYPE_SEPARATOR);
    }

    /**
     * getItemViewType only ever yields these two types, so each picks a layout, and the holder
     * looks up only the views that layout contains.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ScenarioViewHolder scenarioHolder = null;
        Log.i(TAG, "onCreateViewHolder(), viewType= " + (viewType == TYPE_ITEM ? "TYPE_ITEM" : "TYPE_SEPARATOR"));
        switch (viewType) {
            case TYPE_ITEM:
                scenarioHolder = new ScenarioViewHolder(mInflater.inflate(R.layout.scenario_item_card, parent, false),viewType);
                break ;
            case TYPE_SEPARATOR:
                scenarioHolder = new ScenarioViewHolder(mInflater.inflate(R.layout.scenario_item_card_header, parent, false),viewType);
                break ;
        }
        return scenarioHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Log.i(TAG, "onBindViewHolder(), position= " + position );
        ScenarioViewHolder scenarioHolder = null;
        JswScenario scenarioItem = null;
        if (holder instanceof ScenarioViewHolder) {
            scenarioHolder = (ScenarioViewHolder) holder ;
            scenarioItem = mScenarioItemList.get(position) ;
            // The type is recomputed from the data rather than taken from the holder, so it
            // matches the item now at this position.
            switch (getItemViewType(position)) {
                case TYPE_ITEM:
                    scenarioHolder.bindItemView(scenarioItem);
                    break ;
                case TYPE_SEPARATOR:
                    // header title is taken from the first item of its section
                    scenarioHolder.bindHeaderView(mScenarioItemList.get(position+1));
                    break ;
            }
        }
    }

    /**
     * The id is just the position, so it changes whenever items shift.
     */
    @Override
    public long getItemId(int i) {
        return i  ;
    }
    /**
     * One class serves both row kinds. Fields for the other kind stay null, so each bind method
     * must only be called on a holder of its own type.
     */
    private class ScenarioViewHolder extends RecyclerView.ViewHolder {

        LinearLayout scenarioItemLayout;
        SwitchCompat scenarioEnableSwitch;
        TextView scenarioDeviceName;
        TextView scenarioLocation;
        ImageView scenarioViewType;
        ImageView magStatusImageView;

        private TextView scenarioCardHeaderText;
        private ScenarioItemClickListener mOnClickListener = new ScenarioItemClickListener();
        private ScenarioItemSwitchListener scenarioItemSwitchListener = new ScenarioItemSwitchListener();
        /**
         * The scenario last bound to this holder. The click and switch listeners read it when
         * fired, so a recycled holder acts on its newest scenario.
         */
        private JswScenario mScenario;
        public ScenarioViewHolder(View itemView,int viewType) {
            super(itemView);
            switch (viewType) {
                case TYPE_ITEM:
                    scenarioItemLayout = itemView.findViewById(R.id.scenarioItemLayout) ;
                    scenarioEnableSwitch = itemView.findViewById(R.id.scenarioEnableSwitch) ;
                    scenarioDeviceName = itemView.findViewById(R.id.dashboardScenarioItemCardName) ;
                    scenarioLocation = itemView.findViewById(R.id.dashboardScenarioItemCardLocation) ;
                    scenarioViewType = itemView.findViewById(R.id.dashboardScenarioItemCardView) ;
                    // The same listener object handles both click and long click, telling them
                    // apart by view id.
                    scenarioItemLayout.setOnClickListener(mOnClickListener);
                    scenarioItemLayout.setOnLongClickListener(mOnClickListener);
                    scenarioEnableSwitch.setOnCheckedChangeListener(scenarioItemSwitchListener);
                    magStatusImageView = itemView.findViewById(R.id.magStatusImageView);
                    break ;
                case TYPE_SEPARATOR:
                    scenarioCardHeaderText = itemView.findViewById(R.id.scenarioCardHeaderText) ;
                    break ;
            }

        }
        private void bindItemView(JswScenario scenarioItem) {
            mScenario=scenarioItem;
            Log.i(TAG, " - deviceName= " + scenarioItem.getMainDevice().getName() + ", device Type= " + scenarioItem.getMainDevice().getType() + ", getActionCount= " + mScenario.getActionCount());
            scenarioDeviceName.setText(scenarioItem.getMainDevice().getName());
            scenarioLocation.setText(scenarioItem.getMainDevice().getLocation());
            // With no actions there is nothing to enable, so the switch is hidden. INVISIBLE keeps
            // its space, so card layouts stay aligned.
            if (mScenario.getActionCount() == 0) {
                scenarioEnableSwitch.setVisibility(View.INVISIBLE);
            } else {
                scenarioEnableSwitch.setVisibility(View.VISIBLE);
            }
            Log.i(TAG, " - scenarioItem.isEnabled()= " + scenarioItem.isEnabled());
            // The switch listener is already attached, so if a recycled switch held the other
            // state, this call fires onCheckedChanged and sends this scenario's own enabled value
            // to the gateway proxy.
            scenarioEnableSwitch.setChecked(scenarioItem.isEnabled());

            // The status icon is hidden first, so a recycled card that showed a door sensor does
            // not keep the icon. Only the DOOR_SENSOR case below shows it again.
            try {
                magStatusImageView.setVisibility(View.INVISIBLE);
            } finally {
                switch(scenarioItem.getMainDevice().getType()) {
                    case MOTION_SENSOR:
                        scenarioViewType.setImageResource(R.mipmap.icon_pir_sensor);
                        break;
                    case DOOR_SENSOR:
                        magStatusImageView.setVisibility(View.VISIBLE);
                        // isON picks the open image, otherwise the closed one.
                        if (mScenario.isON()) {
                            magStatusImageView.setImageResource(R.mipmap.btn_open_setting);
                        }else{
                            magStatusImageView.setImageResource(R.mipmap.btn_close_setting);
                        }
                        scenarioViewType.setImageResource(R.mipmap.icon_mag_sensor);
                        break;
                    case IPCAM:
                        scenarioViewType.setImageResource(R.mipmap.icon_camera_sensor);
                        break;
                    case GATEWAY:
                        scenarioViewType.setImageResource(R.mipmap.icon_gateway_sensor);

                        break;
                }
            }
        }

        /**
         * Receives the first real scenario of the section, not the marker, since the marker has no
         * main device to read a type from.
         */
        private void bindHeaderView(JswScenario scenarioItem) {
            switch(scenarioItem.getMainDevice().getType()) {
                case MOTION_SENSOR:
                    scenarioCardHeaderText.setText(mContext.getString(R.string.add_device_sensor_title_pir));
                    break;
                case DOOR_SENSOR:
                    scenarioCardHeaderText.setText(mContext.getString(R.string.add_device_sensor_title_mag));
                    break;
                case IPCAM:
                    scenarioCardHeaderText.setText(mContext.getString(R.string.add_device_sensor_title_camera));
                    break;
                case GATEWAY:
                    scenarioCardHeaderText.setText(mContext.getString(R.string.add_device_sensor_title_gateway));
                    break;
            }
        }

        private class ScenarioItemClickListener implements View.OnClickListener, View.OnLongClickListener {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.scenarioItemLayout:
                        mListner.onClickScenarioItem(mScenario);
                        break ;
                }
            }

            @Override
            public boolean onLongClick(View v) {
                switch(v.getId()) {
                    case R.id.scenarioItemLayout:
                        mListner.onLongClickScenarioItem(mScenario);
                        break;
                }
                // Returning false leaves the long press unconsumed, so the view may also deliver
                // onClick when the press is released.
                return false;
            }
        }

        private class ScenarioItemSwitchListener implements CompoundButton.OnCheckedChangeListener {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Uses the holder's current mScenario, so the toggle applies to whichever scenario
                // this row shows now.
                mGatewayProxy.setScenarioEnable(mScenario,isChecked);
            }
        }
    }

    public interface OnActionListener {
        public void onClickScenarioItem(JswScenario scenario);
        public void onLongClickScenarioItem(JswScenario scenario);
    }

    /**
     * Until this is called mListner is null, and the click listener calls it without a check.
     */
    public void setOnActionListener(OnActionListener listner) {
        mListner = listner;
    }

    private OnActionListener mListner;
    private GatewayProxy mGatewayProxy = GatewayProxy.getInstance() ;

    /**
     * Scenarios without a main device, or with a type outside the four handled cases, are dropped.
     * Example: gateway g1, door d1 on serial 7, motion m1, door d2 on serial 3, door d3 on serial
     * 7. This yields [H, g1, H, d1, d3, d2, H, m1], a count of 8 with three headers.
     */
    private void seperateSectionAndSetmScenarioList(ArrayList<JswScenario> scenarioList) {
        // Group numbers start at 1 and rise by one for each new serial id, so they record
        // first-appearance order.
        int magGroupIndex = 1;
        // door sensor scenarios are grouped per device serial id, in order of first appearance
        TreeMap<Integer, List<JswScenario>> magMap = new TreeMap<Integer,List<JswScenario>>();
        // Maps a door sensor's serial id to its group number in magMap. A hit means that device
        // already has a group, and the scenario joins it.
        TreeMap<Integer, Integer> magIDMap = new TreeMap<Integer, Integer>();
        List<JswScenario> scenarioGroup ;


        for (JswScenario sce : scenarioList) {
            if(sce.getMainDevice() != null){
                switch (sce.getMainDevice().getType()) {
                    case MOTION_SENSOR:
                        motionList.add(sce);
                        break;
                    case DOOR_SENSOR:
                        if(magIDMap.get(sce.getMainDevice().getSerialId())!=null) {
                            magMap.get(magIDMap.get(sce.getMainDevice().getSerialId())).add(sce);
                            Log.w(TAG, "magMap.get(magGroupIndex)= " + magMap.get(magIDMap.get(sce.getMainDevice().getSerialId()))+", magGroupIndex= "+magIDMap.get(sce.getMainDevice().getSerialId()));

                        } else {
                            scenarioGroup = new ArrayList<>();
                            scenarioGroup.add(sce);
                            // Example: serials 7, 3, 7 give magIDMap {7:1, 3:2} and magMap
                            // {1:[first, third], 2:[second]}.
                            magMap.put(magGroupIndex,scenarioGroup);
                            magIDMap.put(sce.getMainDevice().getSerialId(),magGroupIndex);
                            magGroupIndex++;
                        }
                        break;
                    case IPCAM:
                        cameraList.add(sce);
                        break ;
                    case GATEWAY:
                        gatewayList.add(sce);
                        break;
                }
            }
        }
        // A header marker is added only for a non-empty section. This guarantees that position+1
        // after any marker is a real item of that section, as onBindViewHolder relies on.
        if (gatewayList.size() != 0) {
            mScenarioItemList.add(new JswScenario()) ;
            mScenarioItemList.addAll(gatewayList) ;
        }
        // Door sensor groups must be flattened into magList before the size check below, or that
        // section would always look empty.
        handleMag(magMap);
        if (magList.size() != 0) {
            mScenarioItemList.add(new JswScenario());
            mScenarioItemList.addAll(magList);
        }
        if (motionList.size() != 0) {
            mScenarioItemList.add(new JswScenario());
            mScenarioItemList.addAll(motionList);
        }
        if (cameraList.size() != 0) {
            mScenarioItemList.add(new JswScenario());
            mScenarioItemList.addAll(cameraList);
        }
    }
    /**
     * Flattens the groups into magList. The TreeMap iterates keys in ascending order, so groups
     * come out by first appearance and each keeps its input order inside.
     */
    private void handleMag(TreeMap<Integer, List<JswScenario>> magMap)
    {
        Set<Integer> keySet = magMap.keySet();
        List<JswScenario> tempList;
        for (int key : keySet)
        {
            tempList = magMap.get(key);
            for (JswScenario sce : tempList) {
                magList.add(sce);
            }

        }


    }
}
