package com.dradaria.com;

import android.view.View;

/**
 * Forwards each click, with its view, to NativePlayerSupport.onLumigoControlClicked8.
 */
final class LumigoControlClickListener8 implements View.OnClickListener {
    private final NativePlayerSupport owner;

    LumigoControlClickListener8(NativePlayerSupport owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.onLumigoControlClicked8(v);
    }
}
