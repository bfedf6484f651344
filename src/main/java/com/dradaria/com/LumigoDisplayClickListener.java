/*
 * Click adapter that passes each clicked view to onLumigoDisplayClicked; it keeps a strong
 * reference to its owner while attached.
 */
package com.dradaria.com;

import android.view.View;

/**
 * Forwards each click, with its view, to NativePlayerSupport.onLumigoDisplayClicked.
 */
final class LumigoDisplayClickListener implements View.OnClickListener {
    private final NativePlayerSupport owner;

    LumigoDisplayClickListener(NativePlayerSupport owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.onLumigoDisplayClicked(v);
    }
}
