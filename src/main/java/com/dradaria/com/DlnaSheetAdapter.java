/*
 * Feeds the device rows of the DLNA sheet: setDevices replaces its own copy of the list, each row
 * shows the device title, and a tap passes that device to the callback given at construction.
 */
package com.dradaria.com;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

final class DlnaSheetAdapter extends RecyclerView.Adapter<DlnaSheetAdapter.Holder> {
    interface OnDeviceClick {
        void onClick(DlnaCastManager.DlnaDevice device);
    }

    /**
     * The adapter's own copy, so later changes to the caller's list do not show until setDevices
     * is called again.
     */
    private final List<DlnaCastManager.DlnaDevice> devices = new ArrayList<>();
    private final OnDeviceClick onDeviceClick;

    DlnaSheetAdapter(OnDeviceClick onDeviceClick) {
        this.onDeviceClick = onDeviceClick;
    }

    /**
     * Null clears all rows; every call redraws the whole list.
     */
    void setDevices(List<DlnaCastManager.DlnaDevice> values) {
        devices.clear();
        if (values != null) {
            devices.addAll(values);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.nx_dlna_sheet_row, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        DlnaCastManager.DlnaDevice device = devices.get(position);
        holder.title.setText(device.title());
        // The subtitle view is always hidden here.
        holder.subtitle.setVisibility(View.GONE);
        // The click captures the device bound at this moment; rebinding the row replaces the
        // listener.
        holder.itemView.setOnClickListener(v -> {
            if (onDeviceClick != null) {
                onDeviceClick.onClick(device);
            }
        });
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    /**
     * Looks up the title and subtitle views once per row view, for reuse by onBindViewHolder.
     */
    static final class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;

        Holder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.nx_dlna_item_title);
            subtitle = itemView.findViewById(R.id.nx_dlna_item_subtitle);
        }
    }
}
