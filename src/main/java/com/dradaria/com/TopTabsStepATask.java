package com.dradaria.com;

/**
 * Runnable that calls refreshTopTabsStepA when run, for posting or scheduling.
 */
final class TopTabsStepATask implements Runnable {

    private final DradaRiaActivity activity;

    TopTabsStepATask(DradaRiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.refreshTopTabsStepA();
    }
}
