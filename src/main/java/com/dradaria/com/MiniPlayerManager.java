package com.dradaria.com;

import androidx.appcompat.app.AppCompatActivity;

/** The one mini player session left by a watch screen; it lives as long as the process. */
final class MiniPlayerManager {
    private static Session active;

    private MiniPlayerManager() {
    }

    static final class Session {
        final DradaRiaModels.CatalogItem item;
        /** Null for a movie. */
        final DradaRiaModels.Episode episode;
        final DradaRiaModels.PlaybackSource source;
        final String pageUrl;
        long positionMs;

        Session(DradaRiaModels.CatalogItem item, DradaRiaModels.Episode episode, DradaRiaModels.PlaybackSource source,
                String pageUrl, long positionMs) {
            this.item = item;
            this.episode = episode;
            this.source = source;
            this.pageUrl = pageUrl;
            this.positionMs = Math.max(0L, positionMs);
        }
    }

    static boolean hasActive() {
        return active != null;
    }

    static Session current() {
        return active;
    }

    static void start(Session session) {
        active = session;
    }

    static void updatePosition(long positionMs) {
        if (active != null) active.positionMs = Math.max(0L, positionMs);
    }

    static void clear() {
        active = null;
    }

    /** Reopens the session's watch screen at its position; that screen then ends the session. */
    static void expand(AppCompatActivity activity) {
        Session s = active;
        if (s == null || activity == null) return;
        activity.startActivity(s.episode != null
                ? WatchActivity.intent(activity, s.item, s.episode, s.positionMs)
                : MovieWatchActivity.intent(activity, s.item, s.source, s.positionMs));
    }
}
