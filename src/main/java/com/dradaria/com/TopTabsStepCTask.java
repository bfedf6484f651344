package com.dradaria.com;

/**
 * Runnable that calls refreshTopTabsStepC when run, for posting or scheduling.
 */
final class TopTabsStepCTask implements Runnable {

    private final DradaRiaActivity activity;

    TopTabsStepCTask(DradaRiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.refreshTopTabsStepC();
    }
}
