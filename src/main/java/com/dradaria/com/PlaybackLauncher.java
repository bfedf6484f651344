package com.dradaria.com;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

final class PlaybackLauncher {
    private PlaybackLauncher() {
    }

    /** Opens the title's details screen, where its episodes or movie sources are played from. */
    static void open(Context context, DradaRiaModels.CatalogItem item) {
        if (context == null || item == null) return;
        Intent intent = new Intent(context, DetailsActivity.class).putExtra(DetailsActivity.EXTRA_ITEM, item);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
