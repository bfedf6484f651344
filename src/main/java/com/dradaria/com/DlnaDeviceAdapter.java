/*
 * Lists devices in a RecyclerView, one row with title and subtitle per device, and passes a tapped
 * device to the callback given at construction. setDevices replaces the whole list and redraws
 * every row.
 */
package com.dradaria.com;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

final class DlnaDeviceAdapter extends RecyclerView.Adapter<DlnaDeviceAdapter.DeviceHolder> {
    interface OnDeviceClick {
        void onClick(DlnaCastManager.DlnaDevice device);
    }

    /**
     * The adapter keeps its own list, so replacing it never changes the caller's list.
     */
    private final List<DlnaCastManager.DlnaDevice> devices = new ArrayList<>();
    private final OnDeviceClick onDeviceClick;

    DlnaDeviceAdapter(OnDeviceClick onDeviceClick) {
        this.onDeviceClick = onDeviceClick;
    }

    void setDevices(List<DlnaCastManager.DlnaDevice> items) {
        devices.clear();
        // A null list leaves the adapter empty instead of failing.
        if (items != null) devices.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.nx_dlna_device_row, parent, false);
        return new DeviceHolder(view);
    }

    @Override
    public void onBindViewHolder(DeviceHolder holder, int position) {
        DlnaCastManager.DlnaDevice device = devices.get(position);
        holder.title.setText(device.title());
        holder.subtitle.setText(device.subtitle());
        // The listener keeps the device bound at this moment; with no callback set, taps do
        // nothing.
        holder.itemView.setOnClickListener(v -> {
            if (onDeviceClick != null) onDeviceClick.onClick(device);
        });
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    static final class DeviceHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;

        DeviceHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.nx_dlna_item_title);
            subtitle = itemView.findViewById(R.id.nx_dlna_item_subtitle);
        }
    }
}
