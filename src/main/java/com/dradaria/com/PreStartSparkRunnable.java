/*
 * Holds a play button view and a title view so that, when run, it hands both to the owner's
 * startPreStartSparkAnimation.
 */
package com.dradaria.com;

import android.view.View;

final class PreStartSparkRunnable implements Runnable {
    private final NativePlayerSupport owner;
    private final View playButton;
    private final View titleView;

    PreStartSparkRunnable(NativePlayerSupport owner, View playButton, View titleView) {
        this.owner = owner;
        this.playButton = playButton;
        this.titleView = titleView;
    }

    @Override
    public void run() {
        owner.startPreStartSparkAnimation(playButton, titleView);
    }
}
