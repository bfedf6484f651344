package com.dradaria.com;

import android.content.Context;
import android.content.Intent;

final class PlaybackLauncher {
    private PlaybackLauncher() {
    }

    static void open(Context context, DradaRiaModels.CatalogItem item) {
    }
}
