/*
 * Click adapter that passes each clicked view to onLumigoPlayPauseClicked; it keeps a strong
 * reference to its owner while attached.
 */
package com.dradaria.com;

import android.view.View;

/**
 * Forwards each click, with its view, to NativePlayerSupport.onLumigoPlayPauseClicked.
 */
final class LumigoPlayPauseClickListener implements View.OnClickListener {
    private final NativePlayerSupport owner;

    LumigoPlayPauseClickListener(NativePlayerSupport owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.onLumigoPlayPauseClicked(v);
    }
}
