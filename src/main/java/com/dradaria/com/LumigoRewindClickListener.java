/*
 * Click adapter that passes each clicked view to onLumigoRewindClicked; it keeps a strong
 * reference to its owner while attached.
 */
package com.dradaria.com;

import android.view.View;

/**
 * Forwards each click, with its view, to NativePlayerSupport.onLumigoRewindClicked.
 */
final class LumigoRewindClickListener implements View.OnClickListener {
    private final NativePlayerSupport owner;

    LumigoRewindClickListener(NativePlayerSupport owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.onLumigoRewindClicked(v);
    }
}
