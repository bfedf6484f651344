/*
 * Runnable whose only job is to call the activity's hideStartupSplash whenever it is run.
 */
package com.dradaria.com;

final class HideStartupSplashTask implements Runnable {

    private final DradaRiaActivity activity;

    HideStartupSplashTask(DradaRiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.hideStartupSplash();
    }
}
