package com.dradaria.com;

/**
 * Runnable that calls showNovelaTab when run, for posting or scheduling.
 */
final class NovelaTabTask implements Runnable {

    private final DradaRiaActivity activity;

    NovelaTabTask(DradaRiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.showNovelaTab();
    }
}
