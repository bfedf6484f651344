/*
 * Persists a short list of recent search queries as a JSON array in SharedPreferences. The key
 * includes AuthSession.userScopeKey, so each scope keeps its own history. Entries are kept most
 * recent first, capped at five, and duplicates are removed ignoring case. Every method is
 * synchronized on the class, so the read-modify-write in add does not interleave with get or
 * clear.
 */
package com.dradaria.com;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class SearchHistoryStore {
    private static final String PREFS_NAME = "dradaria_search_history";
    private static final int MAX_ITEMS = 5;
    private static final Gson gson = new Gson();

    private SearchHistoryStore() {
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String getKey(Context context) {
        return "history_" + AuthSession.userScopeKey(context);
    }

    /**
     * A missing, blank, null-parsing or unparseable value yields a new empty list instead of an
     * exception. The result is always mutable, which add relies on.
     */
    public static synchronized List<String> get(Context context) {
        String json = getPrefs(context).getString(getKey(context), null);
        if (json == null || json.trim().isEmpty()) {
            return new ArrayList<>();
        }
        try {
            Type type = new TypeToken<ArrayList<String>>() {}.getType();
            List<String> parsed = gson.fromJson(json, type);
            return parsed == null ? new ArrayList<>() : parsed;
        } catch (Throwable t) {
            return new ArrayList<>();
        }
    }

    public static synchronized void add(Context context, String query) {
        if (query == null) {
            return;
        }

        query = query.trim();
        if (query.length() < 2) {
            return;
        }

        List<String> history = get(context);
        for (Iterator<String> iterator = history.iterator(); iterator.hasNext();) {
            String item = iterator.next();
            // Dedup ignores case. For example, with ["alpha", "beta"], adding " BETA " removes
            // "beta" and then stores ["BETA", "alpha"].
            if (item != null && item.equalsIgnoreCase(query)) {
                iterator.remove();
            }
        }

        history.add(0, query);
        // When the list exceeds MAX_ITEMS, the oldest entries at the tail are trimmed; a sixth
        // distinct query drops the last one.
        while (history.size() > MAX_ITEMS) {
            history.remove(history.size() - 1);
        }

        getPrefs(context)
                .edit()
                .putString(getKey(context), gson.toJson(history))
                .apply();
    }

    public static synchronized void clear(Context context) {
        getPrefs(context).edit().remove(getKey(context)).apply();
    }
}
