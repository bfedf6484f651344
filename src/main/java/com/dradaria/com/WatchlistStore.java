/*
 * Keeps the watchlist in a SharedPreferences file per user scope as one JSON array under "items".
 * set reads the whole list, removes every entry with the same key, puts the item first when adding
 * and writes the array back; list and contains decode the JSON on each call. Entries are matched
 * by a key of playable type and id.
 */
package com.dradaria.com;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/** The signed-in user's watchlist as last confirmed by the backend, newest first, kept per user. */
final class WatchlistStore {
    private static final String PREFS = "dradaria_watchlist";
    private static final Gson GSON = new Gson();
    /**
     * The TypeToken gives Gson the element type, so entries decode as CatalogItem.
     */
    private static final Type ITEM_LIST_TYPE = new TypeToken<List<DradaRiaModels.CatalogItem>>() {}.getType();

    private WatchlistStore() {
    }

    static void set(Context context, DradaRiaModels.CatalogItem item, boolean inWatchlist) {
        if (context == null || item == null) return;
        List<DradaRiaModels.CatalogItem> items = list(context);
        String key = key(item);
        // Removing first means re-adding moves the item to the front and never duplicates it.
        items.removeIf(old -> key.equals(key(old)));
        if (inWatchlist) items.add(0, item);
        prefs(context).edit().putString("items", GSON.toJson(items)).apply();
    }

    static boolean contains(Context context, DradaRiaModels.CatalogItem item) {
        if (item == null) return false;
        for (DradaRiaModels.CatalogItem saved : list(context)) if (key(item).equals(key(saved))) return true;
        return false;
    }

    static List<DradaRiaModels.CatalogItem> list(Context context) {
        List<DradaRiaModels.CatalogItem> items = GSON.fromJson(prefs(context).getString("items", "[]"), ITEM_LIST_TYPE);
        // A fresh mutable list, also when the stored JSON decodes to null.
        return items == null ? new ArrayList<>() : new ArrayList<>(items);
    }

    private static String key(DradaRiaModels.CatalogItem item) {
        // E.g. a movie with tmdbId " 603 " keys as "movie:603"; a blank tmdbId falls back to id.
        String id = item.tmdbId != null && !item.tmdbId.trim().isEmpty() ? item.tmdbId.trim() : String.valueOf(item.id);
        return item.playableType() + ":" + id;
    }

    private static SharedPreferences prefs(Context context) {
        // The user scope key in the file name gives each user a separate list.
        return context.getSharedPreferences(PREFS + "_" + AuthSession.userScopeKey(context), Context.MODE_PRIVATE);
    }
}
