package com.dradaria.com;

import android.view.View;

/**
 * Forwards each click, with its view, to NativePlayerSupport.onLumigoControlClicked14.
 */
final class LumigoControlClickListener14 implements View.OnClickListener {
    private final NativePlayerSupport owner;

    LumigoControlClickListener14(NativePlayerSupport owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.onLumigoControlClicked14(v);
    }
}
