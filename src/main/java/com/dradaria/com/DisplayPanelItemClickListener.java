package com.dradaria.com;

import android.view.View;

/**
 * Forwards each click, with its view, to NativePlayerSupport.onDisplayPanelItemClicked.
 */
final class DisplayPanelItemClickListener implements View.OnClickListener {
    private final NativePlayerSupport owner;

    DisplayPanelItemClickListener(NativePlayerSupport owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.onDisplayPanelItemClicked(v);
    }
}
