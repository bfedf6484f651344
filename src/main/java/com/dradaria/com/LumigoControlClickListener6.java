package com.dradaria.com;

import android.view.View;

/**
 * Forwards each click, with its view, to NativePlayerSupport.onLumigoControlClicked6.
 */
final class LumigoControlClickListener6 implements View.OnClickListener {
    private final NativePlayerSupport owner;

    LumigoControlClickListener6(NativePlayerSupport owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.onLumigoControlClicked6(v);
    }
}
