/*
 * Click adapter that passes each clicked view to onLumigoForwardClicked; it keeps a strong
 * reference to its owner while attached.
 */
package com.dradaria.com;

import android.view.View;

/**
 * Forwards each click, with its view, to NativePlayerSupport.onLumigoForwardClicked.
 */
final class LumigoForwardClickListener implements View.OnClickListener {
    private final NativePlayerSupport owner;

    LumigoForwardClickListener(NativePlayerSupport owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.onLumigoForwardClicked(v);
    }
}
