package com.dradaria.com;

/**
 * Runnable that calls showSeriesTab when run, for posting or scheduling.
 */
final class SeriesTabTask implements Runnable {

    private final DradaRiaActivity activity;

    SeriesTabTask(DradaRiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.showSeriesTab();
    }
}
