/*
 * Ties a fixed position to a click: each click calls the playlist adapter's onNumberItemClicked
 * with that position and the clicked view.
 */
package com.dradaria.com;

import android.view.View;

final class PlaylistAdapterNumberItemClickListener implements View.OnClickListener {
    private final NativePlayerSupport.PlaylistAdapter adapter;
    private final int position;

    PlaylistAdapterNumberItemClickListener(NativePlayerSupport.PlaylistAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        adapter.onNumberItemClicked(position, v);
    }
}
