/*
 * Click adapter that passes each clicked view to onLumigoEpisodesClicked; it keeps a strong
 * reference to its owner while attached.
 */
package com.dradaria.com;

import android.view.View;

/**
 * Forwards each click, with its view, to NativePlayerSupport.onLumigoEpisodesClicked.
 */
final class LumigoEpisodesClickListener implements View.OnClickListener {
    private final NativePlayerSupport owner;

    LumigoEpisodesClickListener(NativePlayerSupport owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.onLumigoEpisodesClicked(v);
    }
}
