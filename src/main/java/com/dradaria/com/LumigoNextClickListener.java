/*
 * Click adapter that passes each clicked view to onLumigoNextClicked; it keeps a strong reference
 * to its owner while attached.
 */
package com.dradaria.com;

import android.view.View;

/**
 * Forwards each click, with its view, to NativePlayerSupport.onLumigoNextClicked.
 */
final class LumigoNextClickListener implements View.OnClickListener {
    private final NativePlayerSupport owner;

    LumigoNextClickListener(NativePlayerSupport owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.onLumigoNextClicked(v);
    }
}
