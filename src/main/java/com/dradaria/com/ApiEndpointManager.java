/*
 * Keeps the backend address and the stored /app/config answer in two static fields, and the class
 * lock guards both. initialize must run before the URL getters; until then the base is empty and
 * the config object has no keys. refresh re-reads the preferences, posts this build's version to
 * /app/config, and replaces and persists the config only on a good answer. Each URL getter falls
 * back to the base address when its config key is missing or blank.
 */
package com.dradaria.com;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Where the backend lives. The base address is a setting: the string resource api_base_url,
 * overridden by the "api_base_url" preference of PREFS. The backend's /app/config answer (index,
 * catalog, watch-sync and site URLs, web mode and the update info) is stored so the next start uses
 * it before the refresh ends.
 */
final class ApiEndpointManager {
    static final String PREFS = "dradaria_endpoints";
    static final String KEY_BASE_URL = "api_base_url";
    static final String KEY_CONFIG = "config";
    /**
     * One client is shared by every refresh, so connection pools are reused.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Gson GSON = new Gson();

    /**
     * Empty until initialize runs; url() falls back to this value.
     */
    private static String baseUrl = "";
    private static JsonObject config = new JsonObject();

    private ApiEndpointManager() {
    }

    static synchronized void initialize(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A stored preference wins over the resource. All trailing slashes are trimmed so that
        // "/app/config" joins cleanly, e.g. "host/api//" becomes "host/api".
        baseUrl = trimSlash(prefs.getString(KEY_BASE_URL, context.getString(R.string.api_base_url)));
        // A missing or unparsable stored config becomes an empty object, not null.
        config = parseObject(prefs.getString(KEY_CONFIG, null));
    }

    /** Fetches the endpoint config and stores it; done runs on the main thread in every case. */
    static void refresh(Context context, Runnable done) {
        final Context appContext = context.getApplicationContext();
        // Re-reading here makes a changed base address apply to this very request.
        initialize(appContext);
        final Handler main = new Handler(Looper.getMainLooper());
        JsonObject body = new JsonObject();
        body.addProperty("version_code", AppVersionInfo.versionCode(appContext));
        body.addProperty("version_name", AppVersionInfo.versionName(appContext));
        Request.Builder builder = new Request.Builder();
        // An unusable base, such as an empty string, makes url() throw. done is then still posted,
        // with no request sent.
        try {
            builder.url(baseUrl + "/app/config");
        } catch (IllegalArgumentException badSetting) {
            main.post(done);
            return;
        }
        builder.post(RequestBody.create(body.toString(), MediaType.get("application/json; charset=utf-8")));
        AppSecurity.addHeaders(builder);
        CLIENT.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(done);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the response on every path.
                try (Response closing = response) {
                    JsonObject json = parseObject(closing.body() != null ? closing.body().string() : null);
                    JsonElement data = json.get("data");
                    // Only a 2xx answer whose "data" is a JSON object replaces the config;
                    // anything else leaves the stored one in place.
                    if (closing.isSuccessful() && data != null && data.isJsonObject()) {
                        // Assigned under the class lock, matching the synchronized readers.
                        synchronized (ApiEndpointManager.class) {
                            config = data.getAsJsonObject();
                        }
                        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                                .putString(KEY_CONFIG, config.toString()).apply();
                    }
                } catch (IOException | RuntimeException ignored) {
                    // A broken answer keeps the stored config.
                } finally {
                    // In finally, so done reaches the main thread even after a read or parse
                    // failure.
                    main.post(done);
                }
            }
        });
    }

    static String indexUrl() {
        return url("index_url");
    }

    static String catalogUrl() {
        return url("catalog_url");
    }

    static String watchSyncUrl() {
        return url("watch_sync_url");
    }

    /**
     * A null path adds nothing, leaving just the site address.
     */
    static String siteUrl(String path) {
        return url("site_url") + (path == null ? "" : path);
    }

    static synchronized boolean isWebModeEnabled() {
        JsonElement value = config.get("web_mode");
        // Both conditions must hold: web_mode must be a true primitive, and web_mode_url must be
        // non-blank.
        return value != null && value.isJsonPrimitive() && value.getAsBoolean() && !webModeUrl().isEmpty();
    }

    static String webModeUrl() {
        return string("web_mode_url");
    }

    /** The stored update info when it names a newer version than this one, else null. */
    static synchronized DradaRiaModels.AppUpdateInfo requiredUpdate(Context context) {
        JsonElement update = config.get("update");
        if (update == null || !update.isJsonObject()) return null;
        DradaRiaModels.AppUpdateInfo info = GSON.fromJson(update, DradaRiaModels.AppUpdateInfo.class);
        // Strictly greater: an update naming this same version code yields null.
        return info != null && info.versionCode > AppVersionInfo.versionCode(context) ? info : null;
    }

    private static String url(String key) {
        String value = string(key);
        // Example: with no "catalog_url" in the config, catalogUrl() returns the base address.
        return value.isEmpty() ? baseUrl : trimSlash(value);
    }

    private static synchronized String string(String key) {
        JsonElement value = config.get(key);
        // Objects, arrays and JSON null all read as "".
        return value != null && value.isJsonPrimitive() ? value.getAsString().trim() : "";
    }

    private static String trimSlash(String value) {
        String url = value == null ? "" : value.trim();
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url;
    }

    private static JsonObject parseObject(String text) {
        try {
            // Malformed text throws a runtime exception from the parser, which is caught below and
            // turned into an empty object.
            JsonElement element = text == null ? null : JsonParser.parseString(text);
            return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }
}
