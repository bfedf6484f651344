/*
 * Click adapter that passes each clicked view to onLumigoMiniPlayerClicked; it keeps a strong
 * reference to its owner while attached.
 */
package com.dradaria.com;

import android.view.View;

/**
 * Forwards each click, with its view, to NativePlayerSupport.onLumigoMiniPlayerClicked.
 */
final class LumigoMiniPlayerClickListener implements View.OnClickListener {
    private final NativePlayerSupport owner;

    LumigoMiniPlayerClickListener(NativePlayerSupport owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.onLumigoMiniPlayerClicked(v);
    }
}
