package com.dradaria.com;

import android.view.View;

/**
 * Forwards each click, with its view, to NativePlayerSupport.onLumigoControlClicked11.
 */
final class LumigoControlClickListener11 implements View.OnClickListener {
    private final NativePlayerSupport owner;

    LumigoControlClickListener11(NativePlayerSupport owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.onLumigoControlClicked11(v);
    }
}
