/*
 * Adapts the adapter's entry-click callback to the activity, passing the tapped entry straight to
 * openContinueWatching with no handling of its own.
 */
package com.dradaria.com;

final class ContinueWatchingClickListener implements ContinueWatchingAdapter.OnEntryClick {

    private final DradaRiaActivity activity;

    ContinueWatchingClickListener(DradaRiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onEntry(ContinueWatchingStore.Entry entry) {
        activity.openContinueWatching(entry);
    }
}
