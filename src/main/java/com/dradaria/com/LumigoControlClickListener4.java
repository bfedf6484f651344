package com.dradaria.com;

import android.view.View;

/**
 * Forwards each click, with its view, to NativePlayerSupport.onLumigoControlClicked4.
 */
final class LumigoControlClickListener4 implements View.OnClickListener {
    private final NativePlayerSupport owner;

    LumigoControlClickListener4(NativePlayerSupport owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.onLumigoControlClicked4(v);
    }
}
