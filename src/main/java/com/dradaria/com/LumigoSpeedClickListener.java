/*
 * Click adapter that passes each clicked view to onLumigoSpeedClicked; it keeps a strong reference
 * to its owner while attached.
 */
package com.dradaria.com;

import android.view.View;

/**
 * Forwards each click, with its view, to NativePlayerSupport.onLumigoSpeedClicked.
 */
final class LumigoSpeedClickListener implements View.OnClickListener {
    private final NativePlayerSupport owner;

    LumigoSpeedClickListener(NativePlayerSupport owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.onLumigoSpeedClicked(v);
    }
}
