package com.dradaria.com;

import android.view.View;

/**
 * Forwards each click, with its view, to NativePlayerSupport.onLumigoControlClicked7.
 */
final class LumigoControlClickListener7 implements View.OnClickListener {
    private final NativePlayerSupport owner;

    LumigoControlClickListener7(NativePlayerSupport owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.onLumigoControlClicked7(v);
    }
}
