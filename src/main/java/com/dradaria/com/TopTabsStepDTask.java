package com.dradaria.com;

/**
 * Runnable that calls refreshTopTabsStepD when run, for posting or scheduling.
 */
final class TopTabsStepDTask implements Runnable {

    private final DradaRiaActivity activity;

    TopTabsStepDTask(DradaRiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.refreshTopTabsStepD();
    }
}
