package com.dradaria.com;

/**
 * Runnable that calls showAnimeTab when run, for posting or scheduling.
 */
final class AnimeTabTask implements Runnable {

    private final DradaRiaActivity activity;

    AnimeTabTask(DradaRiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.showAnimeTab();
    }
}
