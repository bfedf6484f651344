package com.dradaria.com;

import android.widget.CompoundButton;

/**
 * Forwards each checked-state change, with the button and its new state, to
 * onLumigoAutoplayCheckedChanged.
 */
final class LumigoAutoplayCheckListener implements CompoundButton.OnCheckedChangeListener {
    private final NativePlayerSupport owner;

    LumigoAutoplayCheckListener(NativePlayerSupport owner) {
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        owner.onLumigoAutoplayCheckedChanged(buttonView, isChecked);
    }
}
