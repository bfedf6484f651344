/*
 * Click adapter that passes each clicked view to onLumigoPreviousClicked; it keeps a strong
 * reference to its owner while attached.
 */
package com.dradaria.com;

import android.view.View;

/**
 * Forwards each click, with its view, to NativePlayerSupport.onLumigoPreviousClicked.
 */
final class LumigoPreviousClickListener implements View.OnClickListener {
    private final NativePlayerSupport owner;

    LumigoPreviousClickListener(NativePlayerSupport owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.onLumigoPreviousClicked(v);
    }
}
