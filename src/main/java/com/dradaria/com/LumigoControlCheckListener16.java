package com.dradaria.com;

import android.widget.CompoundButton;

/**
 * Forwards each checked-state change, with the button and its new state, to
 * onLumigoControlCheckedChanged16.
 */
final class LumigoControlCheckListener16 implements CompoundButton.OnCheckedChangeListener {
    private final NativePlayerSupport owner;

    LumigoControlCheckListener16(NativePlayerSupport owner) {
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        owner.onLumigoControlCheckedChanged16(buttonView, isChecked);
    }
}
