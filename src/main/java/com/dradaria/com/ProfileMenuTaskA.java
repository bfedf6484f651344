/*
 * Runnable that opens the activity's profile menu through showProfileMenu each time it runs.
 */
package com.dradaria.com;

final class ProfileMenuTaskA implements Runnable {

    private final DradaRiaActivity activity;

    ProfileMenuTaskA(DradaRiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.showProfileMenu();
    }
}
