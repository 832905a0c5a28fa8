/*
 * Binds device rows in a RecyclerView and routes taps to a single OnItemClickListener. Each row
 * shows the name, the MAC address, an online or offline label in green or red, and the formatted
 * TQC count. The holder sets itself as click and long-click listener on four child views and on
 * the row. It forwards each event with the current adapter position, which the listener uses to
 * index the list from getDevices.
 */
package com.cybelio.tqccloud.ui.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybelio.tqccloud.R;
import com.cybelio.tqccloud.bean.TQCDevice;
import com.cybelio.tqccloud.utils.CommonUtils;

import java.util.List;

/**
 * Device rows. A click hands the clicked view to the listener, which switches on its id:
 * the name area (ll_device_info) opens the details, iv_edit_deviceName renames,
 * tv_device_state checks the network and tv_device_coin shows the awards.
 * A long press anywhere on the row calls onItemLongClick.
 */
public class TqcDeviceAdapter extends RecyclerView.Adapter<TqcDeviceAdapter.DeviceHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    private Context context;
    /**
     * Held by reference and may be null; setDevices only swaps it, so callers must notify the
     * adapter afterwards.
     */
    private List<TQCDevice> devices;
    /**
     * Optional; with none set, taps and long presses are ignored.
     */
    private OnItemClickListener listener;

    public TqcDeviceAdapter(Context context, List<TQCDevice> devices) {
        this.context = context;
        this.devices = devices;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setDevices(List<TQCDevice> devices) {
        this.devices = devices;
    }

    public List<TQCDevice> getDevices() {
        return devices;
    }

    @Override
    public DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_device, parent, false);
        return new DeviceHolder(view);
    }

    @Override
    public void onBindViewHolder(DeviceHolder holder, int position) {
        TQCDevice device = devices.get(position);
        // Only the exact string "1" counts as online; null or any other value shows offline.
        boolean online = "1".equals(device.getOnlineStatus());
        holder.nameText.setText(device.getDeviceName());
        holder.addressText.setText(device.getMacAddress());
        holder.stateText.setText(online ? "在线" : "离线");
        holder.stateText.setTextColor(ContextCompat.getColor(context, online ? android.R.color.holo_green_light : android.R.color.holo_red_light));
        holder.coinText.setText(CommonUtils.splitStr(device.getTqcNumber()));
    }

    @Override
    public int getItemCount() {
        return devices == null ? 0 : devices.size();
    }

    /**
     * Inner rather than static, so the holder reads the adapter's current listener when an event
     * happens.
     */
    class DeviceHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView nameText, addressText, stateText, coinText;

        DeviceHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_device_name);
            addressText = itemView.findViewById(R.id.tv_device_address);
            stateText = itemView.findViewById(R.id.tv_device_state);
            coinText = itemView.findViewById(R.id.tv_device_coin);
            ImageView editImage = itemView.findViewById(R.id.iv_edit_deviceName);
            View infoLayout = itemView.findViewById(R.id.ll_device_info);
            // Clickable children take the touch, so each also gets the long-press listener.
            for (View v : new View[]{infoLayout, editImage, stateText, coinText}) {
                v.setOnClickListener(this);
                v.setOnLongClickListener(this);
            }
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is NO_POSITION while a row is being removed or before layout;
            // such taps are dropped, so the listener never receives -1.
            int position = getAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener.onItemClick(v, position);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int position = getAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION) {
                // Passes the whole row, not the pressed child, so the listener gets the same view
                // wherever the press landed.
                listener.onItemLongClick(itemView, position);
            }
            // Always consumes the press, so no click follows a long press, even when no listener
            // is set.
            return true;
        }
    }
}
