package com.dradaria.com;

import android.view.View;

/**
 * Forwards each click, with its view, to NativePlayerSupport.onLumigoControlClicked13.
 */
final class LumigoControlClickListener13 implements View.OnClickListener {
    private final NativePlayerSupport owner;

    LumigoControlClickListener13(NativePlayerSupport owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.onLumigoControlClicked13(v);
    }
}
