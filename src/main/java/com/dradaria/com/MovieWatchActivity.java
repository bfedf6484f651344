package com.dradaria.com;

import android.content.Context;
import android.content.Intent;

/** The watch screen for a movie: no episode, the source from the details screen when it had one. */
public class MovieWatchActivity extends WatchActivity {
    static final String EXTRA_POSITION = "dradaria.movie_watch.position";

    static Intent intent(Context context, DradaRiaModels.CatalogItem item, DradaRiaModels.PlaybackSource source, long positionMs) {
        return new Intent(context, MovieWatchActivity.class)
                .putExtra("dradaria.movie_watch.item", item)
                .putExtra("dradaria.movie_watch.source", source)
                .putExtra(EXTRA_POSITION, positionMs);
    }

    @Override
    boolean readExtras(Intent intent) {
        item = (DradaRiaModels.CatalogItem) intent.getSerializableExtra("dradaria.movie_watch.item");
        source = (DradaRiaModels.PlaybackSource) intent.getSerializableExtra("dradaria.movie_watch.source");
        startMs = intent.getLongExtra(EXTRA_POSITION, 0L);
        episode = null;
        return item != null;
    }
}
