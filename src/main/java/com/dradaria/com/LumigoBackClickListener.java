/*
 * Click adapter that passes each clicked view to onLumigoBackClicked; it keeps a strong reference
 * to its owner while attached.
 */
package com.dradaria.com;

import android.view.View;

/**
 * Forwards each click, with its view, to NativePlayerSupport.onLumigoBackClicked.
 */
final class LumigoBackClickListener implements View.OnClickListener {
    private final NativePlayerSupport owner;

    LumigoBackClickListener(NativePlayerSupport owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.onLumigoBackClicked(v);
    }
}
