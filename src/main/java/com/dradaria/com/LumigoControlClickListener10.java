package com.dradaria.com;

import android.view.View;

/**
 * Forwards each click, with its view, to NativePlayerSupport.onLumigoControlClicked10.
 */
final class LumigoControlClickListener10 implements View.OnClickListener {
    private final NativePlayerSupport owner;

    LumigoControlClickListener10(NativePlayerSupport owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.onLumigoControlClicked10(v);
    }
}
