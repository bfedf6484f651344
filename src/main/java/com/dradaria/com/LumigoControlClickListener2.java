package com.dradaria.com;

import android.view.View;

/**
 * Forwards each click, with its view, to NativePlayerSupport.onLumigoControlClicked2.
 */
final class LumigoControlClickListener2 implements View.OnClickListener {
    private final NativePlayerSupport owner;

    LumigoControlClickListener2(NativePlayerSupport owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.onLumigoControlClicked2(v);
    }
}
