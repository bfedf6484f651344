/*
 * Lets a display-panel control call back into its player owner, held strongly.
 */
package com.dradaria.com;

import android.view.View;

/**
 * Forwards each click, with its view, to NativePlayerSupport.onDisplayPanelResetClicked.
 */
final class DisplayPanelResetClickListener implements View.OnClickListener {
    private final NativePlayerSupport owner;

    DisplayPanelResetClickListener(NativePlayerSupport owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.onDisplayPanelResetClicked(v);
    }
}
