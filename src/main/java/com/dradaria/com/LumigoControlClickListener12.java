package com.dradaria.com;

import android.view.View;

/**
 * Forwards each click, with its view, to NativePlayerSupport.onLumigoControlClicked12.
 */
final class LumigoControlClickListener12 implements View.OnClickListener {
    private final NativePlayerSupport owner;

    LumigoControlClickListener12(NativePlayerSupport owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.onLumigoControlClicked12(v);
    }
}
