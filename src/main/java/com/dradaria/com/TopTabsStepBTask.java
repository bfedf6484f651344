package com.dradaria.com;

/**
 * Runnable that calls refreshTopTabsStepB when run, for posting or scheduling.
 */
final class TopTabsStepBTask implements Runnable {

    private final DradaRiaActivity activity;

    TopTabsStepBTask(DradaRiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.refreshTopTabsStepB();
    }
}
