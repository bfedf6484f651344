package com.dradaria.com;

/**
 * Runnable that calls refreshTopTabsStepE when run, for posting or scheduling.
 */
final class TopTabsStepETask implements Runnable {

    private final DradaRiaActivity activity;

    TopTabsStepETask(DradaRiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.refreshTopTabsStepE();
    }
}
