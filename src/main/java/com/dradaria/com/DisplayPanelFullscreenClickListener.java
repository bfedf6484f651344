/*
 * Lets a display-panel control call back into its player owner, which the listener holds strongly.
 */
package com.dradaria.com;

import android.view.View;

/**
 * Forwards each click, with its view, to NativePlayerSupport.onDisplayPanelFullscreenClicked.
 */
final class DisplayPanelFullscreenClickListener implements View.OnClickListener {
    private final NativePlayerSupport owner;

    DisplayPanelFullscreenClickListener(NativePlayerSupport owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.onDisplayPanelFullscreenClicked(v);
    }
}
