/*
 * Saves a list of partly watched movies and episodes as JSON in SharedPreferences. saveMovie and
 * saveSeries build an Entry, clamp its position and duration, and derive its progress. upsert then
 * replaces any entry with the same key, keeps the twelve newest by watchedAt and writes the list
 * back, and list reads it back newest first. Every access goes through prefs, whose file name
 * includes the AuthSession user scope key, so each scope key has its own list.
 */
package com.dradaria.com;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

final class ContinueWatchingStore {
    private static final String PREFS = "dradaria_continue_watching";
    private static final String KEY_ENTRIES = "entries";
    private static final int MAX_ENTRIES = 12;
    private static final Gson GSON = new Gson();
    /**
     * The TypeToken lets Gson keep the List<Entry> element type at runtime.
     */
    private static final Type ENTRY_LIST_TYPE = new TypeToken<List<Entry>>() {}.getType();

    private ContinueWatchingStore() {
    }

    /**
     * Returns a new mutable list, sorted by watchedAt with the newest first.
     */
    static List<Entry> list(Context context) {
        List<Entry> entries = read(context);
        Collections.sort(entries, (first, second) -> Long.compare(second.watchedAt, first.watchedAt));
        return entries;
    }

    /**
     * Clears the whole preferences file for the current scope key, not only the entries key.
     */
    static void clear(Context context) {
        prefs(context).edit().clear().apply();
    }

    /**
     * The key is built from the show, not the episode, so saving any episode replaces the entry
     * kept for that show.
     */
    static void saveSeries(Context context, DradaRiaModels.CatalogItem item, DradaRiaModels.Episode episode, long positionMs, long durationMs, String pageUrl) {
        if (context == null || item == null || episode == null) return;
        Entry entry = new Entry();
        entry.item = item;
        entry.series = true;
        entry.seasonNumber = episode.seasonNumber;
        entry.episodeNumber = episode.episodeNumber;
        entry.episodeTitle = episode.name;
        // Negative positions and durations are stored as 0.
        entry.positionMs = Math.max(0L, positionMs);
        entry.durationMs = Math.max(0L, durationMs);
        entry.progress = computeProgress(entry.positionMs, entry.durationMs);
        entry.pageUrl = pageUrl;
        // watchedAt sets both the display order and which entries trimming drops.
        entry.watchedAt = System.currentTimeMillis();
        upsert(context, entry);
    }

    static void saveMovie(Context context, DradaRiaModels.CatalogItem item, long positionMs, long durationMs, String pageUrl) {
        if (context == null || item == null) return;
        Entry entry = new Entry();
        entry.item = item;
        entry.series = false;
        entry.positionMs = Math.max(0L, positionMs);
        entry.durationMs = Math.max(0L, durationMs);
        entry.progress = computeProgress(entry.positionMs, entry.durationMs);
        entry.pageUrl = pageUrl;
        entry.watchedAt = System.currentTimeMillis();
        upsert(context, entry);
    }

    /**
     * Removes at most one entry with the same key, appends the new one and re-sorts newest first,
     * so cutting from the end drops the oldest. With twelve stored and a new key, the list briefly
     * holds thirteen and the oldest is removed.
     */
    private static void upsert(Context context, Entry entry) {
        List<Entry> entries = read(context);
        String key = entry.key();
        Iterator<Entry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Entry old = iterator.next();
            // Null elements read from stored JSON are skipped, not compared.
            if (old != null && key.equals(old.key())) {
                iterator.remove();
                break;
            }
        }
        entries.add(entry);
        Collections.sort(entries, (first, second) -> Long.compare(second.watchedAt, first.watchedAt));
        while (entries.size() > MAX_ENTRIES) {
            entries.remove(entries.size() - 1);
        }
        write(context, entries);
    }

    private static float computeProgress(long positionMs, long durationMs) {
        if (durationMs > 0L) {
            // For example, 30000ms of 120000ms gives 0.25, and a position past the end clamps to
            // 1.
            return Math.max(0f, Math.min(1f, (float) positionMs / (float) durationMs));
        }
        // Unknown duration: show a small stub of progress once playback has started.
        return positionMs > 0L ? 0.12f : 0f;
    }

    private static List<Entry> read(Context context) {
        // A missing key reads as an empty JSON array.
        String json = prefs(context).getString(KEY_ENTRIES, "[]");
        List<Entry> entries = GSON.fromJson(json, ENTRY_LIST_TYPE);
        // Copying always yields a mutable ArrayList, and a null parse result becomes an empty
        // list.
        return entries == null ? new ArrayList<>() : new ArrayList<>(entries);
    }

    private static void write(Context context, List<Entry> entries) {
        // apply saves the change without waiting for the disk write.
        prefs(context).edit().putString(KEY_ENTRIES, GSON.toJson(entries)).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS + "_" + AuthSession.userScopeKey(context), Context.MODE_PRIVATE);
    }

    /**
     * Gson maps this class by field name, so renaming a field loses that value in JSON already
     * stored.
     */
    static final class Entry implements Serializable {
        DradaRiaModels.CatalogItem item;
        boolean series;
        int seasonNumber;
        int episodeNumber;
        String episodeTitle;
        long positionMs;
        long durationMs;
        float progress;
        String pageUrl;
        long watchedAt;

        /**
         * Uses the trimmed tmdbId when it is non-blank, otherwise the numeric id, or 0 when there
         * is no item. The prefix keeps a movie and a series with the same id apart, for example
         * movie:42 and series:42.
         */
        String key() {
            String id = item != null && item.tmdbId != null && !item.tmdbId.trim().isEmpty()
                    ? item.tmdbId.trim()
                    : String.valueOf(item == null ? 0 : item.id);
            return (series ? "series:" : "movie:") + id;
        }

        /**
         * For season 2, episode 5 this gives T2:E5.
         */
        String badgeText() {
            if (!series) return "FILME";
            return "T" + seasonNumber + ":E" + episodeNumber;
        }

        /**
         * A movie shows its resume time or a generic label. A series shows the episode title, or
         * else its season and episode numbers, with the time appended when there is one.
         */
        String metaText() {
            String time = resumeTimeText();
            if (!series) return time.isEmpty() ? "Continuar filme" : "Parou em " + time;
            if (episodeTitle != null && !episodeTitle.trim().isEmpty()) {
                return time.isEmpty() ? episodeTitle.trim() : episodeTitle.trim() + "  •  " + time;
            }
            String base = "Temporada " + seasonNumber + " • Episódio " + episodeNumber;
            return time.isEmpty() ? base : base + "  •  " + time;
        }

        /**
         * For example, 3725000ms is 3725s, which gives 1:02:05, and 95000ms gives 01:35. Locale.US
         * keeps the digits ASCII.
         */
        String resumeTimeText() {
            if (positionMs <= 0L) return "";
            long totalSeconds = positionMs / 1000L;
            long hours = totalSeconds / 3600L;
            long minutes = (totalSeconds % 3600L) / 60L;
            long seconds = totalSeconds % 60L;
            if (hours > 0L) {
                return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
            }
            return String.format(Locale.US, "%02d:%02d", minutes, seconds);
        }

    }
}
