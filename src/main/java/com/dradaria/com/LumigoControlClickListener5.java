package com.dradaria.com;

import android.view.View;

/**
 * Forwards each click, with its view, to NativePlayerSupport.onLumigoControlClicked5.
 */
final class LumigoControlClickListener5 implements View.OnClickListener {
    private final NativePlayerSupport owner;

    LumigoControlClickListener5(NativePlayerSupport owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.onLumigoControlClicked5(v);
    }
}
