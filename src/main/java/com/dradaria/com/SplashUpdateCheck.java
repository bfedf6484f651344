/*
 * Runnable that calls checkForRequiredUpdate on the SplashActivity it was given.
 */
package com.dradaria.com;

public final class SplashUpdateCheck implements Runnable {
    public final SplashActivity activity;

    public SplashUpdateCheck(SplashActivity splashActivity) {
        this.activity = splashActivity;
    }

    @Override
    public final void run() {
        this.activity.checkForRequiredUpdate();
    }
}
