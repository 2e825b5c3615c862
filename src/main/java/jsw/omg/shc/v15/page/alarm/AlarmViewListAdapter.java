/*
 * Shows cameras and events in one RecyclerView: positions from 0 to the camera count minus one are
 * cameras, the rest are events, so every index into mEvents subtracts the camera count. Events are
 * prepended and cameras appended to their block, and each change sends the matching insert or
 * remove notification instead of a full refresh. Row clicks are split by the same position rule
 * into the camera or event callback.
 */
package jsw.omg.shc.v15.page.alarm;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvarel.enums.JswSubDeviceModelEnum;
import com.fenvarel.event.JswEventInfo;
import com.fenvarel.ifaces.IJswSubDevice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import jsw.omg.shc.v15.R;
import jsw.omg.shc.v15.utils.Translation;

/**
 * The alarm page's list: the camera rows first, then the event rows, the newest event on top.
 */
public class AlarmViewListAdapter extends RecyclerView.Adapter<AlarmViewListAdapter.ItemHolder> {
    /**
     * Formats event times in the device's default locale and time zone.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private final Context mContext;
    private final List<IJswSubDevice> mCameras = new ArrayList<>();
    private final List<JswEventInfo> mEvents = new ArrayList<>();
    private OnActionListener mListener;

    public interface OnActionListener {
        void onClickCamera(IJswSubDevice jswSubDevice);

        void onClickEvent(JswEventInfo jswEventInfo);
    }

    public AlarmViewListAdapter(Context context) {
        mContext = context;
    }

    public void setOnActionListener(OnActionListener listener) {
        mListener = listener;
    }

    public void addCamera(IJswSubDevice camera) {
        mCameras.add(camera);
        // The new camera takes the last camera position, so every event row shifts down by one.
        notifyItemInserted(mCameras.size() - 1);
    }

    public void addEvent(JswEventInfo event) {
        // Newest first: with 2 cameras and 3 events, a new event lands at position 2 and the older
        // ones move to 3, 4 and 5.
        mEvents.add(0, event);
        notifyItemInserted(mCameras.size());
    }

    public void clearEvents() {
        int count = mEvents.size();
        mEvents.clear();
        // Removes the event block, which starts right after the cameras; with 2 cameras and 3
        // events that is positions 2 to 4.
        notifyItemRangeRemoved(mCameras.size(), count);
    }

    public int getItemCountCamera() {
        return mCameras.size();
    }

    @Override
    public int getItemCount() {
        return mCameras.size() + mEvents.size();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(mContext).inflate(R.layout.shell_alarm_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        if (position < mCameras.size()) {
            IJswSubDevice camera = mCameras.get(position);
            // Holders are recycled between both row kinds, so each branch sets all four views.
            holder.icon.setVisibility(View.VISIBLE);
            holder.name.setText(camera.getName());
            holder.status.setText(camera.isConnected() ? R.string.dashboard_camera_card_status_connected
                    : R.string.dashboard_camera_card_status_disconnected);
            holder.time.setText("");
        } else {
            JswEventInfo event = mEvents.get(position - mCameras.size());
            // INVISIBLE hides the icon but keeps its space, so event text lines up with camera
            // text.
            holder.icon.setVisibility(View.INVISIBLE);
            // as on the dashboard, the gateway's own events carry its localized name
            holder.name.setText(event.getType() == JswSubDeviceModelEnum.GATEWAY
                    ? mContext.getString(R.string.dashboard_event_gateway_default_name) : event.getName());
            holder.status.setText(Translation.getEventStatusString(event.getSubDeviceStatus(), mContext));
            holder.time.setText(sdf.format(event.getTime()));
        }
    }

    class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView icon;
        final TextView name;
        final TextView status;
        final TextView time;

        ItemHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.shellAlarmItemIcon);
            name = itemView.findViewById(R.id.shellAlarmItemName);
            status = itemView.findViewById(R.id.shellAlarmItemStatus);
            time = itemView.findViewById(R.id.shellAlarmItemTime);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // NO_POSITION comes while the adapter is changing; such clicks are ignored.
            if (mListener == null || position == RecyclerView.NO_POSITION) return;
            if (position < mCameras.size()) {
                mListener.onClickCamera(mCameras.get(position));
            } else {
                mListener.onClickEvent(mEvents.get(position - mCameras.size()));
            }
        }
    }
}
