package com.dradaria.com;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.Locale;

/**
 * The signed-in account, kept in SharedPreferences: its token, e-mail, name, id and the last
 * profile the backend sent.
 */
final class AuthSession {
    private static final String PREFS = "dradaria_session";
    private static final String GUEST_SCOPE = "guest";
    private static final Gson GSON = new Gson();

    private AuthSession() {
    }

    static void save(Context context, DradaRiaApi.AuthResult result) {
        prefs(context).edit()
                .putString("token", result.token)
                .putString("email", result.email)
                .putString("name", result.name)
                .putString("user_id", result.userId)
                .remove("profile")
                .apply();
    }

    static void saveProfile(Context context, DradaRiaModels.UserProfile profile) {
        if (profile == null) return;
        prefs(context).edit().putString("profile", GSON.toJson(profile)).apply();
    }

    static DradaRiaModels.UserProfile cachedProfile(Context context) {
        String json = prefs(context).getString("profile", null);
        if (json != null) {
            try {
                return GSON.fromJson(json, DradaRiaModels.UserProfile.class);
            } catch (RuntimeException ignored) {
                // A profile that no longer parses is rebuilt from the session below.
            }
        }
        if (!isLoggedIn(context)) return null;
        DradaRiaModels.UserProfile profile = new DradaRiaModels.UserProfile();
        profile.name = prefs(context).getString("name", null);
        profile.email = prefs(context).getString("email", null);
        return profile;
    }

    static String token(Context context) {
        String token = prefs(context).getString("token", null);
        return token == null ? "" : token;
    }

    static boolean isLoggedIn(Context context) {
        return !token(context).trim().isEmpty();
    }

    /**
     * Names the per-user stores: the user id, else the e-mail, made safe for a file name; a fixed
     * key while signed out.
     */
    static String userScopeKey(Context context) {
        if (!isLoggedIn(context)) return GUEST_SCOPE;
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString("user_id", null);
        String key = id != null && !id.trim().isEmpty() ? "u" + id.trim() : prefs.getString("email", "");
        key = key == null ? "" : key.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_");
        return key.isEmpty() ? GUEST_SCOPE : "user_" + key;
    }

    /** Forgets the account, for log-out and before switching to another one. */
    static void clear(Context context) {
        prefs(context).edit().clear().apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
