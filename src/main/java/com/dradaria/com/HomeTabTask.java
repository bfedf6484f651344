package com.dradaria.com;

/**
 * Runnable that calls showHomeTab when run, for posting or scheduling.
 */
final class HomeTabTask implements Runnable {

    private final DradaRiaActivity activity;

    HomeTabTask(DradaRiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.showHomeTab();
    }
}
