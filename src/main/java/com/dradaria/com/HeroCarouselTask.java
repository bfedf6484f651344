/*
 * Each time this Runnable runs, it asks the activity to advance its hero carousel; it holds no
 * other state.
 */
package com.dradaria.com;

final class HeroCarouselTask implements Runnable {

    private final DradaRiaActivity activity;

    HeroCarouselTask(DradaRiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.advanceHeroCarousel();
    }
}
