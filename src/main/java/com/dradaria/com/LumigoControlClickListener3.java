package com.dradaria.com;

import android.view.View;

/**
 * Forwards each click, with its view, to NativePlayerSupport.onLumigoControlClicked3.
 */
final class LumigoControlClickListener3 implements View.OnClickListener {
    private final NativePlayerSupport owner;

    LumigoControlClickListener3(NativePlayerSupport owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.onLumigoControlClicked3(v);
    }
}
