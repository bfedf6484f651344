package com.dradaria.com;

import android.view.View;

/**
 * Captures both views at construction; startPreStartSparkAnimation receives them in the same order
 * when this runs.
 */
final class PreStartSparkRunnable implements Runnable {
    private final NativePlayerSupport owner;
    private final View firstView;
    private final View secondView;

    PreStartSparkRunnable(NativePlayerSupport owner, View firstView, View secondView) {
        this.owner = owner;
        this.firstView = firstView;
        this.secondView = secondView;
    }

    @Override
    public void run() {
        owner.startPreStartSparkAnimation(firstView, secondView);
    }
}
