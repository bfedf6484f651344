package com.dradaria.com;

/**
 * Runnable that calls showMoviesTab when run, for posting or scheduling.
 */
final class MoviesTabTask implements Runnable {

    private final DradaRiaActivity activity;

    MoviesTabTask(DradaRiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.showMoviesTab();
    }
}
