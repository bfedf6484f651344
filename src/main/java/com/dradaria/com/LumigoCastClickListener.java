/*
 * Click adapter that passes each clicked view to onLumigoCastClicked; it keeps a strong reference
 * to its owner while attached.
 */
package com.dradaria.com;

import android.view.View;

/**
 * Forwards each click, with its view, to NativePlayerSupport.onLumigoCastClicked.
 */
final class LumigoCastClickListener implements View.OnClickListener {
    private final NativePlayerSupport owner;

    LumigoCastClickListener(NativePlayerSupport owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.onLumigoCastClicked(v);
    }
}
