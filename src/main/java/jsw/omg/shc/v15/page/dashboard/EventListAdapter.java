/*
 * Shows device events as cards in a RecyclerView, filtered by a set of checked devices.
 * refreshList rebuilds the displayed list from the search-result list given to the constructor,
 * and addEventItem puts single events at the top; both keep only events that pass isAllowEvent.
 * getItemViewType maps each event's device model to a view-type number, onCreateViewHolder uses
 * that number to pick the card icon once, and bindView fills the text each time a card is reused.
 * Edit mode is adapter-wide state read during binding, and clicks on a card are passed to the
 * registered OnActionListener.
 */
package jsw.omg.shc.v15.page.dashboard;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvarel.enums.JswSubDeviceModelEnum;
import com.fenvarel.enums.SubDeviceStatusEnum;
import com.fenvarel.event.JswEventInfo;
import com.fenvarel.ifaces.IJswSubDevice;
import com.jswutils.MLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import jsw.omg.shc.v15.R;
import jsw.omg.shc.v15.utils.Translation;

public class EventListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final static MLog Log = new MLog(false);

    /**
     * Each device model gets its own view type, so RecyclerView reuses a card only for events of
     * the same type. A card's icon is set once, when the card is created, and stays correct after
     * reuse.
     */
    public static final int VIEW_TYPE_CAMERA = 1;
    public static final int VIEW_TYPE_KEYPAD = 2;
    public static final int VIEW_TYPE_MAG = 3;
    public static final int VIEW_TYPE_PIR = 4;
    public static final int VIEW_TYPE_POWER_SWITCH = 5;
    public static final int VIEW_TYPE_REMOTE = 6;
    public static final int VIEW_TYPE_INDOOR_SIREN = 7;
    public static final int VIEW_TYPE_SMOKE = 8;
    public static final int VIEW_TYPE_THERMOSTAT = 9;
    public static final int VIEW_TYPE_WATER = 10;
    public static final int VIEW_TYPE_GATEWAY = 11;
    public static final int VIEW_TYPE_OUTDOOR_SIREN = 12;
    public static final int VIEW_TYPE_NEST_PROTECT = 13;
    public static final int VIEW_TYPE_NEST_THERMOSTAT = 14;

    /**
     * Adapter-wide display mode. bindView reads it to show or hide the selection checkbox on every
     * card.
     */
    protected enum EVENT_MODE_TYPE {
        EDIT_MODE,
        NORMAL_MODE
    }

    /**
     * The hex hash code tells apart the log lines of separate adapter instances.
     */
    private final String TAG = this.getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
    /**
     * One formatter shared by all cards. It renders event times as year-month-day followed by
     * 24-hour hours, minutes and seconds.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    private OnActionListener onActionListener;
    /**
     * The events actually displayed: a filtered copy of the search results, plus events added one
     * at a time. The item count, view types and binding all index into this list.
     */
    private ArrayList<JswEventInfo> mEventList = new ArrayList<>();
    /**
     * Held by reference, not copied, so refreshList sees whatever the caller has put in this list
     * since construction.
     */
    private List<JswEventInfo> eventListOfSearchResult;
    /**
     * Also held by reference. An event is allowed only if its sub-device id matches the serial id
     * of one of these devices.
     */
    private ArrayList<IJswSubDevice> mCheckedDeviceList;
    /**
     * Defaults to normal mode, so checkboxes stay hidden until changeMode switches to edit mode.
     */
    private EVENT_MODE_TYPE mType = EVENT_MODE_TYPE.NORMAL_MODE;

    public EventListAdapter(Context context, List<JswEventInfo>eventListOfSearchResult, ArrayList<IJswSubDevice> checkedDeviceList) {
        this.mContext = context;
        this.eventListOfSearchResult = eventListOfSearchResult;
        this.mCheckedDeviceList = checkedDeviceList;
        this.mLayoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getItemCount() {
        return mEventList == null ? 0 : mEventList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Device models not listed below fall back to the camera view type and therefore get the
        // camera icon.
        JswEventInfo eventItem = mEventList.get(position);
        Log.i(TAG, "getItemViewType(), position= " + position + ", type= " + eventItem.getType());
        int viewType = VIEW_TYPE_CAMERA;
        switch (eventItem.getType()) {
            case IPCAM:
                viewType = VIEW_TYPE_CAMERA;
                break;
            case KEYPAD_JSW:
                viewType = VIEW_TYPE_KEYPAD;
                break;
            case DOOR_SENSOR:
                viewType = VIEW_TYPE_MAG;
                break;
            case MOTION_SENSOR:
                viewType = VIEW_TYPE_PIR;
                break;
            case POWER_SWITCH:
                viewType = VIEW_TYPE_POWER_SWITCH;
                break;
            case REMOTE_KEY:
                viewType = VIEW_TYPE_REMOTE;
                break;
            case SIREN_INDOOR:
                viewType = VIEW_TYPE_INDOOR_SIREN;
                break;
            case SIREN_OUTDOOR:
                viewType = VIEW_TYPE_OUTDOOR_SIREN;
                break;
            case SMOKE_SENSOR:
                viewType = VIEW_TYPE_SMOKE;
                break;
            case TEMPERATURE:
                viewType = VIEW_TYPE_THERMOSTAT;
                break;
            case WATER_LEVEL:
                viewType = VIEW_TYPE_WATER;
                break;
            case GATEWAY:
                viewType = VIEW_TYPE_GATEWAY;
                break;
            case NEST_SMOKE:
                viewType = VIEW_TYPE_NEST_PROTECT;
                break;
            case NEST_THERMOSTAT:
                viewType = VIEW_TYPE_NEST_THERMOSTAT;
                break;
        }
        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.i(TAG, "onCreateViewHolder(), viewType= " + viewType);
        // Every view type inflates the same card layout; initView only changes the icon according
        // to the view type.
        EventViewHolder eventHolder = new EventViewHolder(mLayoutInflater.inflate(R.layout.dashboard_event_item_card, parent, false), this);
        eventHolder.initView(viewType);
        return eventHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Log.i(TAG, "onBindViewHolder(), position= " + position);
        // onCreateViewHolder only ever returns EventViewHolder, so this check always passes for
        // holders this adapter created.
        if (holder instanceof EventViewHolder) {
            final EventViewHolder eventViewHolder = (EventViewHolder) holder;
            final JswEventInfo eventItem = mEventList.get(position);
            eventViewHolder.bindView(eventItem);
        }
    }

    public class EventViewHolder extends RecyclerView.ViewHolder {
        final String TAG = this.getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
        ImageView dashboardEventItemCardView;
        TextView dashboardEventItemCardTitle;
        TextView dashboardHomeSensorCardTime;
        TextView dashboardEventItemCardStatus;
        TextView dashboardHomeSensorCardLocation;
        AppCompatCheckBox eventSelectCheckBox;
        LinearLayout dashboardEventItemCardDownload;

        EventItemCheckedChangeListener eventItemCheckedChangeListener;
        EventItemClickListener eventItemClickListener;

        /**
         * The event most recently bound to this card. The click listeners report this value, so
         * clicks always describe the event currently shown. It is null until the first bind.
         */
        JswEventInfo jswEvent = null;

        EventViewHolder(View view, EventListAdapter adapter) {
            super(view);
            dashboardEventItemCardView = view.findViewById(R.id.dashboardEventItemCardView);
            dashboardEventItemCardTitle = view.findViewById(R.id.dashboardEventItemCardName);
            dashboardEventItemCardStatus = view.findViewById(R.id.dashboardEventItemCardStatus);
            dashboardHomeSensorCardLocation = view.findViewById(R.id.dashboardEventItemCardLocation);
            dashboardHomeSensorCardTime = view.findViewById(R.id.dashboardEventItemCardTime);
            eventSelectCheckBox = view.findViewById(R.id.eventSelectCheckBox);
            dashboardEventItemCardDownload = view.findViewById(R.id.dashboardEventItemCardDownload);

            // One listener object per card serves the checkbox. One click listener handles both
            // the download button and the whole card, and onClick uses the view id to tell them
            // apart.
            eventItemCheckedChangeListener = new EventItemCheckedChangeListener();
            eventSelectCheckBox.setOnCheckedChangeListener(eventItemCheckedChangeListener);


            eventItemClickListener = new EventItemClickListener();
            dashboardEventItemCardDownload.setOnClickListener(eventItemClickListener);
            view.setOnClickListener(eventItemClickListener);
            view.setOnLongClickListener(eventItemClickListener);
        }

        public void initView(int viewType) {
            switch (viewType) {
                case VIEW_TYPE_CAMERA:
                    dashboardEventItemCardView.setImageResource(R.mipmap.icon_camera_sensor);
                    break;
                case VIEW_TYPE_KEYPAD:
                    dashboardEventItemCardView.setImageResource(R.mipmap.icon_keypad_sensor);
                    break;
                case VIEW_TYPE_MAG:
                    dashboardEventItemCardView.setImageResource(R.mipmap.icon_mag_sensor);
                    break;
                case VIEW_TYPE_PIR:
                    dashboardEventItemCardView.setImageResource(R.mipmap.icon_pir_sensor);
                    break;
                case VIEW_TYPE_POWER_SWITCH:
                    dashboardEventItemCardView.setImageResource(R.mipmap.icon_power_sensor);
                    break;
                case VIEW_TYPE_REMOTE:
                    dashboardEventItemCardView.setImageResource(R.mipmap.icon_remote_sensor);
                    break;
                case VIEW_TYPE_INDOOR_SIREN:
                    dashboardEventItemCardView.setImageResource(R.mipmap.icon_indoorsiren_sensor);
                    break;
                case VIEW_TYPE_OUTDOOR_SIREN:
                    dashboardEventItemCardView.setImageResource(R.mipmap.icon_outdoorsiren_sensor);
                    break;
                case VIEW_TYPE_SMOKE:
                    dashboardEventItemCardView.setImageResource(R.mipmap.icon_smoke_sensor);
                    break;
                case VIEW_TYPE_THERMOSTAT:
                    dashboardEventItemCardView.setImageResource(R.mipmap.icon_thermostat_sensor);
                    break;
                case VIEW_TYPE_WATER:
                    dashboardEventItemCardView.setImageResource(R.mipmap.icon_water_sensor);
                    break;
                case VIEW_TYPE_GATEWAY:
                    dashboardEventItemCardView.setImageResource(R.mipmap.icon_gateway_sensor);
                    break;
                case VIEW_TYPE_NEST_PROTECT:
                    dashboardEventItemCardView.setImageResource(R.mipmap.icon_nest_smoke_sensor);
                    break;
                case VIEW_TYPE_NEST_THERMOSTAT:
                    dashboardEventItemCardView.setImageResource(R.mipmap.icon_nest_thermostat_sensor);
                    break;

            }
        }

        /**
         * Runs on every bind, including when a card is reused, so every text field is overwritten
         * here. The checkbox visibility follows the current mode.
         */
        public void bindView(JswEventInfo event) {
            jswEvent = event;
            switch (event.getType()) {
                case GATEWAY:
                    // Gateway events show a fixed localized name instead of the event's own name.
                    // Every title, this one included, gets a trailing space.
                    dashboardEventItemCardTitle.setText(mContext.getString(R.string.dashboard_event_gateway_default_name) + " ");
                    break;
                case NEST_SMOKE:
                    dashboardEventItemCardTitle.setText(event.getName() + " ");
                    break;
                case NEST_THERMOSTAT:
                    dashboardEventItemCardTitle.setText(event.getName() + " ");
                    break;
                    default:
                        dashboardEventItemCardTitle.setText(event.getName() + " ");
                        break;
            }

            // The status text is translated from the device status using the adapter's context and
            // shown in bold.
            dashboardEventItemCardStatus.setText(Translation.getEventStatusString(event.getSubDeviceStatus(), mContext));
            dashboardEventItemCardStatus.setTypeface(null, Typeface.BOLD);
            dashboardHomeSensorCardLocation.setText(jswEvent.getLocation());
            dashboardHomeSensorCardTime.setText(sdf.format(jswEvent.getTime()));

            if (mType.equals(EVENT_MODE_TYPE.EDIT_MODE)) {
                eventSelectCheckBox.setVisibility(View.VISIBLE);
            } else {
                eventSelectCheckBox.setVisibility(View.GONE);
            }

            // Only camera events change the download button's visibility: it is hidden for motion
            // events and shown for any other camera status.
            if (event.getType() == JswSubDeviceModelEnum.IPCAM) {
                dashboardEventItemCardDownload.setVisibility(event.getSubDeviceStatus() == SubDeviceStatusEnum.MOTION ? View.GONE : View.VISIBLE);
            }
        }

        private class EventItemClickListener implements View.OnClickListener, View.OnLongClickListener {

            @Override
            public void onClick(View view) {
                // The download button forwards to onClickDownload. Any other view, meaning the
                // card itself, forwards to onClickEvent. Nothing happens while no listener is set.
                switch (view.getId()) {
                    case R.id.dashboardEventItemCardDownload:
                        if (onActionListener != null)
                            onActionListener.onClickDownload(jswEvent);
                        break;
                    default:
                        if (onActionListener != null)
                            onActionListener.onClickEvent(jswEvent);
                        break;
                }
            }

            @Override
            public boolean onLongClick(View view) {
                if (onActionListener != null)
                    onActionListener.onLongClickEvent(jswEvent);
                // Returning true consumes the long press, so releasing it does not also trigger
                // onClick.
                return true;
            }
        }

        private class EventItemCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        }
    }

    /**
     * A null value is allowed; each click handler checks for null before calling it.
     */
    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    public interface OnActionListener {
        void onClickEvent(@NonNull JswEventInfo eventItem);
        void onLongClickEvent(@NonNull JswEventInfo eventItem);
        void onClickDownload(@NonNull JswEventInfo eventItem);
    }

    /**
     * Rebuilds the list from scratch, keeping the source order and dropping events that fail the
     * filter. notifyDataSetChanged then rebinds every visible card. Synchronized like the other
     * methods that change the list.
     */
    public synchronized void refreshList () {
        Log.i(TAG, "refreshList(), eventListOfSearchResult= " + eventListOfSearchResult.size());
        mEventList.clear();
        int index = 0;
        for (index = 0; index < eventListOfSearchResult.size(); index++) {
            if (isAllowEvent(eventListOfSearchResult.get(index))) {
                mEventList.add(eventListOfSearchResult.get(index));
            }
        }
        notifyDataSetChanged();
    }

    public synchronized void addEventItem(JswEventInfo eventItem) {
        if (isAllowEvent(eventItem)) {
            Log.i(TAG, "addEventItem()");
            // New events go to index 0, so the most recently added event is shown first. An event
            // rejected by the filter is dropped without any notification.
            mEventList.add(0, eventItem);
            notifyItemInserted(0);
        }
    }

    public synchronized void clearAll() {
        Log.i(TAG, "clearAll()");
        // Removes items from the end, so each index passed to notifyItemRemoved is still valid.
        // For example, with three items it removes index 2, then 1, then 0.
        while (mEventList.size() > 0) {
            int index = mEventList.size() - 1;
            mEventList.remove(index);
            notifyItemRemoved(index);
        }
    }

    public synchronized void remove(int position) {
        // Only positions beyond the end are rejected; they are logged as a warning and the list is
        // left unchanged.
        if (position >= mEventList.size()) {
            Log.w(TAG, "There is no sensor!");
            return;
        }

        mEventList.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * A full data-set change is needed because the mode affects every card's checkbox, not just
     * one item.
     */
    public synchronized void changeMode(EVENT_MODE_TYPE type) {
        mType = type;
        notifyDataSetChanged();
    }

    // Camera motion events are never shown; other events only if their device is checked.
    private boolean isAllowEvent(JswEventInfo event) {
        // Starts as false, so an empty checked-device list rejects every event. For example, with
        // checked serial ids 5 and 9 and an event for device 9, index 0 does not match, index 1
        // matches, and the event is allowed.
        boolean isAllowed = false;
        int index = 0;
        for (index = 0; index < mCheckedDeviceList.size(); index++) {
            Log.d(TAG, "index= " + index);
            // The motion check sits inside the loop, so it takes effect only when at least one
            // device is checked. The break leaves isAllowed false.
            if (event.getType() == JswSubDeviceModelEnum.IPCAM) {
                if (event.getSubDeviceStatus() == SubDeviceStatusEnum.MOTION) {
                    break;
                }
            }
            if (event.getSubDeviceId() == mCheckedDeviceList.get(index).getSerialId()) {
                isAllowed = true;
                Log.d(TAG, "Filter= true, index= " + index);
                break;
            }
        }
        return isAllowed;
    }
}
