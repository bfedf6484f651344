package com.dradaria.com;

import android.view.View;

/**
 * Forwards each click, with its view, to NativePlayerSupport.onLumigoControlClicked9.
 */
final class LumigoControlClickListener9 implements View.OnClickListener {
    private final NativePlayerSupport owner;

    LumigoControlClickListener9(NativePlayerSupport owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.onLumigoControlClicked9(v);
    }
}
