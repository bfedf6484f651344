/*
 * Click adapter that passes each clicked view to onLumigoLockClicked; it keeps a strong reference
 * to its owner while attached.
 */
package com.dradaria.com;

import android.view.View;

/**
 * Forwards each click, with its view, to NativePlayerSupport.onLumigoLockClicked.
 */
final class LumigoLockClickListener implements View.OnClickListener {
    private final NativePlayerSupport owner;

    LumigoLockClickListener(NativePlayerSupport owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.onLumigoLockClicked(v);
    }
}
