package com.dradaria.com;

import android.view.View;

/**
 * Forwards each click, with its view, to NativePlayerSupport.onLumigoControlClicked15.
 */
final class LumigoControlClickListener15 implements View.OnClickListener {
    private final NativePlayerSupport owner;

    LumigoControlClickListener15(NativePlayerSupport owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.onLumigoControlClicked15(v);
    }
}
