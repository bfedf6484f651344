package com.dradaria.com;

import android.view.View;

/**
 * Forwards each click, with its view, to NativePlayerSupport.onDisplayPanelToggleClicked.
 */
final class DisplayPanelToggleClickListener implements View.OnClickListener {
    private final NativePlayerSupport owner;

    DisplayPanelToggleClickListener(NativePlayerSupport owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.onDisplayPanelToggleClicked(v);
    }
}
