/*
 * Runnable that calls bindLumigoControls on its NativePlayerSupport owner each time it runs.
 */
package com.dradaria.com;

final class BindLumigoControlsRunnable implements Runnable {
    private final NativePlayerSupport owner;

    BindLumigoControlsRunnable(NativePlayerSupport owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.bindLumigoControls();
    }
}
