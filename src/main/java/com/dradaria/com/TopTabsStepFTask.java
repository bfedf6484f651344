package com.dradaria.com;

/**
 * Runnable that calls refreshTopTabsStepF when run, for posting or scheduling.
 */
final class TopTabsStepFTask implements Runnable {

    private final DradaRiaActivity activity;

    TopTabsStepFTask(DradaRiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.refreshTopTabsStepF();
    }
}
