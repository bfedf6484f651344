/*
 * Runnable that calls the activity's showProfileMenu each time it runs and keeps no other state.
 */
package com.dradaria.com;

final class ShowProfileMenuTask implements Runnable {

    private final DradaRiaActivity activity;

    ShowProfileMenuTask(DradaRiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.showProfileMenu();
    }
}
