/*
 * Runnable that, when run, passes the view it was built with to the static
 * NativePlayerSupport.onAnimateVisibilityEnd.
 */
package com.dradaria.com;

import android.view.View;

final class AnimateVisibilityEndRunnable implements Runnable {
    private final View view;

    AnimateVisibilityEndRunnable(View view) {
        this.view = view;
    }

    @Override
    public void run() {
        NativePlayerSupport.onAnimateVisibilityEnd(view);
    }
}
