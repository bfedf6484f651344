package com.dradaria.com;

import android.view.View;

/**
 * Forwards each click, with its view, to NativePlayerSupport.onDisplayPanelOptionClicked.
 */
final class DisplayPanelOptionClickListener implements View.OnClickListener {
    private final NativePlayerSupport owner;

    DisplayPanelOptionClickListener(NativePlayerSupport owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.onDisplayPanelOptionClicked(v);
    }
}
