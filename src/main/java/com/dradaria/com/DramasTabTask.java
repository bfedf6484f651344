package com.dradaria.com;

/**
 * Runnable that calls showDramasTab when run, for posting or scheduling.
 */
final class DramasTabTask implements Runnable {

    private final DradaRiaActivity activity;

    DramasTabTask(DradaRiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.showDramasTab();
    }
}
