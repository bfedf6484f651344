/*
 * Forwards each fullscreen button click from a media3 PlayerView, with its isFullscreen flag, to
 * the owner's onFullscreenToggled.
 */
package com.dradaria.com;

import androidx.media3.ui.PlayerView;

final class FullscreenToggleListener implements PlayerView.FullscreenButtonClickListener {
    private final NativePlayerSupport owner;

    FullscreenToggleListener(NativePlayerSupport owner) {
        this.owner = owner;
    }

    @Override
    public void onFullscreenButtonClick(boolean isFullscreen) {
        owner.onFullscreenToggled(isFullscreen);
    }
}
