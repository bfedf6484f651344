/*
 * Forwards each controller visibility change from a media3 PlayerView, as the int visibility
 * value, to the owner's onControllerVisibilityChanged.
 */
package com.dradaria.com;

import androidx.media3.ui.PlayerView;

final class ControllerVisibilityChangeListener implements PlayerView.ControllerVisibilityListener {
    private final NativePlayerSupport owner;

    ControllerVisibilityChangeListener(NativePlayerSupport owner) {
        this.owner = owner;
    }

    @Override
    public void onVisibilityChanged(int visibility) {
        owner.onControllerVisibilityChanged(visibility);
    }
}
