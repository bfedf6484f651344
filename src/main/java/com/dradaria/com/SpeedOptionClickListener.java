/*
 * Keeps a speed value and its option view; on click it passes both, plus the clicked view, to the
 * owner's onSpeedOptionClicked.
 */
package com.dradaria.com;

import android.view.View;

final class SpeedOptionClickListener implements View.OnClickListener {
    private final NativePlayerSupport owner;
    private final float speed;
    private final View optionView;

    SpeedOptionClickListener(NativePlayerSupport owner, float speed, View optionView) {
        this.owner = owner;
        this.speed = speed;
        this.optionView = optionView;
    }

    @Override
    public void onClick(View v) {
        owner.onSpeedOptionClicked(speed, optionView, v);
    }
}
