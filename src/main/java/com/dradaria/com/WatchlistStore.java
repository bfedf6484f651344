package com.dradaria.com;

import android.content.Context;

final class WatchlistStore {
    private WatchlistStore() {
    }

    static void set(Context context, DradaRiaModels.CatalogItem item, boolean inWatchlist) {
    }
}
