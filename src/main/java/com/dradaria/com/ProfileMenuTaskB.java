/*
 * Makes the same showProfileMenu call as ProfileMenuTaskA and ShowProfileMenuTask, holding only
 * the activity.
 */
package com.dradaria.com;

final class ProfileMenuTaskB implements Runnable {

    private final DradaRiaActivity activity;

    ProfileMenuTaskB(DradaRiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.showProfileMenu();
    }
}
