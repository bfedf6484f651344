package com.dradaria.com;

import android.view.View;

/**
 * Forwards each click, with its view, to NativePlayerSupport.onDisplayPanelActionClicked.
 */
final class DisplayPanelActionClickListener implements View.OnClickListener {
    private final NativePlayerSupport owner;

    DisplayPanelActionClickListener(NativePlayerSupport owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.onDisplayPanelActionClicked(v);
    }
}
