/*
 * Client for a JSON-over-HTTP backend covering catalog, login, profile, feed, tickets, messages
 * and watch-together rooms. Each public method builds a request body, picks a path and a Parser,
 * and hands them to post, postWatchSync or postMultipart, which enqueue the call on one shared
 * OkHttpClient. The response text is parsed leniently, a non-2xx status, non-JSON text or a false
 * "success" flag becomes an error message, and the parser's result is posted to the main looper
 * through DataCallback. The client, the Gson instance and the main-thread Handler are the only
 * state, and all requests share them. A feed video post runs in three chained steps: presign, then
 * PUT to the presigned URL, then the form post with the resulting URL.
 */
package com.dradaria.com;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Most methods return at once and report later. Success and error callbacks are posted to the main
 * looper, not run on OkHttp's worker thread, so UI code may touch views inside them.
 */
final class DradaRiaApi {
    private static final String TAG = "DradaRiaApi";
    /**
     * Sent as include_hidden by listPage, listSection, search and detail. Because it is a
     * compile-time constant, every one of those requests asks for the same setting.
     */
    private static final boolean INCLUDE_HIDDEN = true;

    /**
     * Receives the whole top-level response object after the HTTP and "success" checks have
     * passed, not just its "data" member, so each implementation reaches into data.get("data")
     * itself. If a parser throws, post reports a generic shape error, while postWatchSync and
     * postMultipart report the exception's message.
     */
    interface Parser<T> {
        T parse(JsonObject data);
    }

    /** What ResponseHandleTask and ResponseFailureTask hand a parsed response to. */
    interface ResponseCallback {
        void handleResponse(String message, JsonObject json, Parser parser, DradaRiaModels.DataCallback callback);

        void handleFailure(String message, JsonObject json, Parser parser, DradaRiaModels.DataCallback callback);
    }

    /**
     * Filled by parseAuthResult. email starts as the caller's fallback, and the other fields stay
     * null when the response lacks every key they are read from.
     */
    static final class AuthResult {
        String token;
        String email;
        String name;
        String userId;
    }

    /**
     * The constructor maps null arguments to defaults, so no field is ever null: key and title
     * become "", type becomes "all", sort becomes "recent", and the lists become empty. Non-null
     * lists are stored as given, not copied.
     */
    static final class HomeSection {
        final String key;
        final String title;
        final String type;
        final String sort;
        final List<String> genres;
        final List<DradaRiaModels.CatalogItem> items;

        /**
         * Shortcut for a section with no key and no genre filter, typed "all" and sorted "recent".
         */
        HomeSection(String title, List<DradaRiaModels.CatalogItem> items) {
            this("", title, "all", "recent", null, items);
        }

        HomeSection(String key, String title, String type, String sort, List<String> genres, List<DradaRiaModels.CatalogItem> items) {
            this.key = key == null ? "" : key;
            this.title = title == null ? "" : title;
            this.type = type == null ? "all" : type;
            this.sort = sort == null ? "recent" : sort;
            this.genres = genres == null ? new ArrayList<>() : genres;
            this.items = items == null ? new ArrayList<>() : items;
        }
    }

    /**
     * Content type for every JSON body sent by post and postWatchSync.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * One client is shared by every call in this class, including the PUT to a presigned URL,
     * which carries no AppSecurity headers.
     */
    private final OkHttpClient client = new OkHttpClient.Builder().build();
    private final Gson gson = new Gson();
    /**
     * Bound to the main looper. Every result and error posted through it runs on the UI thread in
     * posting order.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * The path starts with /catalog/, so post sends it to the catalog base URL. The parser prefers
     * server-defined sections and falls back to four fixed sections built from named arrays.
     */
    void home(int limit, DradaRiaModels.DataCallback<List<HomeSection>> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("limit", limit);

        post("/catalog/site-home", body, new Parser<List<HomeSection>>() {
            @Override
            public List<HomeSection> parse(JsonObject data) {
                // A missing or non-object payload yields an empty list rather than an error, so
                // the home screen simply shows no sections.
                JsonObject obj = firstObject(data.get("data"));
                List<HomeSection> sections = new ArrayList<>();
                if (obj == null) return sections;

                // The "sections" member is used only when it is a JSON array; any other shape
                // skips straight to the fixed sections.
                JsonArray customSections = obj.has("sections") && obj.get("sections").isJsonArray() ? obj.getAsJsonArray("sections") : null;
                if (customSections != null) {
                    for (JsonElement sectionElement : customSections) {
                        if (!sectionElement.isJsonObject()) continue;
                        HomeSection section = parseHomeSection(sectionElement.getAsJsonObject());
                        // Only sections holding at least one item are kept; parseHomeSection
                        // returns null for sections without an items array or with an empty one.
                        if (section != null && section.items != null && !section.items.isEmpty()) sections.add(section);
                    }
                    // If the array exists but every entry was dropped, control falls through to
                    // the fixed sections instead of returning an empty list.
                    if (!sections.isEmpty()) return sections;
                }

                // The "series" array is read twice, so these two sections hold the same items and
                // key and differ only in title and sort ("updated" versus "recent").
                addSection(sections, obj, "series", "S\u00E9ries Atualizadas", "tv", "updated", null);
                addSection(sections, obj, "series", "\u00DAltimas S\u00E9ries Adicionadas", "tv", "recent", null);
                addSection(sections, obj, "movies", "\u00DAltimos Filmes Adicionados", "movie", "recent", null);
                // Unlike addSection, this keeps only items whose playableType() is "movie" or
                // "filme", so a mixed "popular" array loses its series entries.
                addMovieSection(sections, obj, "popular", "Filmes Populares", "movie", "popular", null);
                return sections;
            }
        }, callback);
    }

    /**
     * Adapter for callers that need only the items. It drops the paging fields and forwards errors
     * unchanged.
     */
    void list(String type, String sort, int limit, int offset, DradaRiaModels.DataCallback<List<DradaRiaModels.CatalogItem>> callback) {
        listPage(type, sort, limit, offset, new DradaRiaModels.DataCallback<DradaRiaModels.CatalogPage>() {
            @Override
            public void onSuccess(DradaRiaModels.CatalogPage data) {
                // Only a null page is replaced by an empty list; a non-null page's items are
                // passed on as they are.
                callback.onSuccess(data != null ? data.items : new ArrayList<DradaRiaModels.CatalogItem>());
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    /**
     * No genre filter. listPage still sends an empty "genres" array in this case.
     */
    void listPage(String type, String sort, int limit, int offset, DradaRiaModels.DataCallback<DradaRiaModels.CatalogPage> callback) {
        listPage(type, sort, null, limit, offset, callback);
    }

    /**
     * The "genres" array is always present, even when empty. has_sources is always false here.
     */
    void listPage(String type, String sort, List<String> genres, int limit, int offset, DradaRiaModels.DataCallback<DradaRiaModels.CatalogPage> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("limit", limit);
        body.addProperty("offset", offset);
        body.addProperty("type", type);
        body.addProperty("sort", sort);
        JsonArray genreArray = new JsonArray();
        if (genres != null) {
            for (String genre : genres) {
                // Entries are trimmed and blanks dropped, so [" Drama ", "", null] is sent as
                // ["Drama"].
                if (genre != null && !genre.trim().isEmpty()) genreArray.add(genre.trim());
            }
        }
        body.add("genres", genreArray);
        body.addProperty("has_sources", false);
        body.addProperty("include_hidden", INCLUDE_HIDDEN);
        // limit and offset are captured by the parser as fallbacks for responses that do not echo
        // them.
        post("/catalog/list", body, catalogPageParser(limit, offset), callback);
    }

    /**
     * Uses the same /catalog/list path as listPage, but selects the rows by section_key instead of
     * type, sort and genres.
     */
    void listSection(String sectionKey, int limit, int offset, DradaRiaModels.DataCallback<DradaRiaModels.CatalogPage> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("limit", limit);
        body.addProperty("offset", offset);
        body.addProperty("section_key", sectionKey);
        body.addProperty("has_sources", false);
        body.addProperty("include_hidden", INCLUDE_HIDDEN);
        post("/catalog/list", body, catalogPageParser(limit, offset), callback);
    }

    /**
     * Handles two response shapes: a plain array under "data", with paging derived from the
     * request, or an object holding "items" plus optional paging fields.
     */
    private Parser<DradaRiaModels.CatalogPage> catalogPageParser(final int limit, final int offset) {
        return new Parser<DradaRiaModels.CatalogPage>() {
                @Override
                public DradaRiaModels.CatalogPage parse(JsonObject data) {
                    DradaRiaModels.CatalogPage page = new DradaRiaModels.CatalogPage();
                    JsonElement payloadData = data.get("data");
                    // Plain-array shape. The server gives no totals here, so every paging field
                    // comes from the request and the row count.
                    if (payloadData != null && payloadData.isJsonArray()) {
                        page.items = gson.fromJson(payloadData.getAsJsonArray(), new TypeToken<List<DradaRiaModels.CatalogItem>>(){}.getType());
                        page.limit = limit;
                        page.offset = offset;
                        // total counts only the rows on this page, not the whole catalog.
                        page.total = page.items != null ? page.items.size() : 0;
                        // Math.max(limit, 1) keeps the division defined when limit is 0. With
                        // limit 20 and offset 40 the page is 40/20+1 = 3; with limit 0 and offset
                        // 5 it is 5/1+1 = 6.
                        page.currentPage = Math.max(1, offset / Math.max(limit, 1) + 1);
                        // The real page count is unknown, so the current page is treated as the
                        // last one known.
                        page.totalPages = page.currentPage;
                        // A full page is taken to mean more rows may follow. Twenty rows with
                        // limit 20 gives hasNext true even when they are the final rows; nineteen
                        // gives false.
                        page.hasNext = page.items != null && page.items.size() >= limit;
                        page.hasPrev = page.currentPage > 1;
                        return page;
                    }
                    // Object shape. data that is null or a primitive leaves the page at its
                    // defaults with items unset.
                    JsonObject obj = firstObject(payloadData);
                    if (obj == null) return page;
                    // A missing or non-array "items" member is read as an empty array, so items is
                    // an empty list rather than null.
                    page.items = gson.fromJson(obj.has("items") && obj.get("items").isJsonArray() ? obj.getAsJsonArray("items") : new JsonArray(), new TypeToken<List<DradaRiaModels.CatalogItem>>(){}.getType());
                    // Each field falls back to a value computed from fields read before it, so the
                    // order matters: limit and offset must come before current_page, and
                    // current_page before total_pages, has_next and has_prev.
                    page.total = intValue(obj, "total", page.items != null ? page.items.size() : 0);
                    page.limit = intValue(obj, "limit", limit);
                    page.offset = intValue(obj, "offset", offset);
                    // Example: a response with limit 10 and offset 30 but no current_page gives
                    // 30/10+1 = 4. With total_pages also missing it becomes 4, so has_next falls
                    // back to 4 < 4 = false and has_prev to true.
                    page.currentPage = intValue(obj, "current_page", Math.max(1, page.offset / Math.max(page.limit, 1) + 1));
                    page.totalPages = intValue(obj, "total_pages", Math.max(1, page.currentPage));
                    page.hasNext = boolValue(obj, "has_next", page.currentPage < page.totalPages);
                    page.hasPrev = boolValue(obj, "has_prev", page.currentPage > 1);
                    return page;
                }
            };
    }

    /**
     * One fixed request of up to 100 rows from offset 0 across all types, with no paging. The
     * response must carry a plain array under "data".
     */
    void search(String query, DradaRiaModels.DataCallback<List<DradaRiaModels.CatalogItem>> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("q", query);
        body.addProperty("limit", 100);
        body.addProperty("offset", 0);
        body.addProperty("type", "all");
        body.addProperty("include_hidden", INCLUDE_HIDDEN);
        postItems("/catalog/search", body, callback);
    }

    /**
     * The typed email becomes the fallback for AuthResult.email when the response carries none.
     */
    void login(final String email, String password, DradaRiaModels.DataCallback<AuthResult> callback) {
        post("/auth/login", authBody(email, password), new Parser<AuthResult>() {
            @Override
            public AuthResult parse(JsonObject data) {
                return parseAuthResult(data, email);
            }
        }, callback);
    }

    /**
     * A non-blank name is trimmed and sent under both "name" and "full_name".
     */
    void register(final String name, final String email, String password, DradaRiaModels.DataCallback<AuthResult> callback) {
        JsonObject body = authBody(email, password);
        if (name != null && !name.trim().isEmpty()) {
            body.addProperty("name", name.trim());
            body.addProperty("full_name", name.trim());
        }
        post("/auth/register", body, new Parser<AuthResult>() {
            @Override
            public AuthResult parse(JsonObject data) {
                AuthResult result = parseAuthResult(data, email);
                // When the response gives no usable name, the name the user entered is used,
                // trimmed; a blank entry becomes an empty string rather than null.
                if ((result.name == null || result.name.trim().isEmpty()) && name != null) result.name = name.trim();
                return result;
            }
        }, callback);
    }

    /**
     * Same as register with a null name, so neither name field is sent.
     */
    void register(String email, String password, DradaRiaModels.DataCallback<AuthResult> callback) {
        register(null, email, password, callback);
    }

    /**
     * Sends the token under three keys and the email under three keys, so the server may read any
     * of them. The email and name arguments are request fields only; they do not shape the result.
     */
    void firebaseGoogle(String firebaseToken, String idToken, final String email, final String name, DradaRiaModels.DataCallback<AuthResult> callback) {
        JsonObject body = new JsonObject();
        // Prefers a non-blank firebaseToken, then idToken, then "". Example: firebaseToken "  "
        // and idToken " abc " give "abc" for all three token fields; firebaseToken "f" with
        // idToken null gives "f" for all three.
        String safeToken = firebaseToken != null && !firebaseToken.trim().isEmpty() ? firebaseToken.trim() : (idToken != null ? idToken.trim() : "");
        body.addProperty("firebase_token", safeToken);
        body.addProperty("id_token", idToken != null && !idToken.trim().isEmpty() ? idToken.trim() : safeToken);
        body.addProperty("token", safeToken);
        if (email != null && !email.trim().isEmpty()) {
            body.addProperty("email", email.trim());
            body.addProperty("user_email", email.trim());
            body.addProperty("google_email", email.trim());
        }
        if (name != null && !name.trim().isEmpty()) {
            body.addProperty("name", name.trim());
            body.addProperty("full_name", name.trim());
        }
        post("/auth/firebase-google", body, new Parser<AuthResult>() {
            @Override
            public AuthResult parse(JsonObject data) {
                // The fallback email is "", so result.email stays empty unless the response
                // supplies one.
                return parseAuthResult(data, "");
            }
        }, callback);
    }

    /**
     * The single token fills both the firebase_token and id_token slots.
     */
    void firebaseGoogle(String firebaseToken, DradaRiaModels.DataCallback<AuthResult> callback) {
        firebaseGoogle(firebaseToken, firebaseToken, null, null, callback);
    }

    /**
     * parseUserProfile returns null when "data" is neither an object nor an array starting with
     * one, so onSuccess may receive null.
     */
    void profile(String token, DradaRiaModels.DataCallback<DradaRiaModels.UserProfile> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        post("/user/get-profile", body, new Parser<DradaRiaModels.UserProfile>() {
            @Override
            public DradaRiaModels.UserProfile parse(JsonObject data) {
                return parseUserProfile(data.get("data"));
            }
        }, callback);
    }

    /**
     * key is used directly as a JSON property name. A key of "token" would replace the token added
     * just above, because JsonObject keeps one value per name.
     */
    void updateProfile(String token, String key, String value, DradaRiaModels.DataCallback<DradaRiaModels.UserProfile> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        body.addProperty(key, value);
        post("/user/update-profile", body, new Parser<DradaRiaModels.UserProfile>() {
            @Override
            public DradaRiaModels.UserProfile parse(JsonObject data) {
                return parseUserProfile(data.get("data"));
            }
        }, callback);
    }

    /**
     * Entries are added after "token", so an entry named "token" overrides it. The JsonElement
     * values are added as the same instances, not copies.
     */
    void updateProfile(String token, JsonObject updates, DradaRiaModels.DataCallback<DradaRiaModels.UserProfile> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        if (updates != null) {
            for (Map.Entry<String, JsonElement> entry : updates.entrySet()) {
                body.add(entry.getKey(), entry.getValue());
            }
        }
        post("/user/update-profile", body, new Parser<DradaRiaModels.UserProfile>() {
            @Override
            public DradaRiaModels.UserProfile parse(JsonObject data) {
                return parseUserProfile(data.get("data"));
            }
        }, callback);
    }

    void profileOptions(String token, DradaRiaModels.DataCallback<DradaRiaModels.ProfileOptions> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        post("/user/profile-options", body, new Parser<DradaRiaModels.ProfileOptions>() {
            @Override
            public DradaRiaModels.ProfileOptions parse(JsonObject data) {
                // When firstObject returns null, Gson's fromJson returns null instead of throwing,
                // so the callback receives null rather than an error. The other single-object
                // parsers below follow the same pattern.
                return gson.fromJson(firstObject(data.get("data")), DradaRiaModels.ProfileOptions.class);
            }
        }, callback);
    }

    /**
     * The response is read as a full profile, so callers get the updated profile rather than a
     * bare token.
     */
    void generateAppToken(String token, DradaRiaModels.DataCallback<DradaRiaModels.UserProfile> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        post("/user/generate-app-token", body, new Parser<DradaRiaModels.UserProfile>() {
            @Override
            public DradaRiaModels.UserProfile parse(JsonObject data) {
                return parseUserProfile(data.get("data"));
            }
        }, callback);
    }

    /**
     * item must not be null. tmdb_id falls back to the numeric id as text when tmdbId is null or
     * empty, while content_id always carries the numeric id. Null text fields are sent as "".
     */
    void toggleWatchlist(String token, DradaRiaModels.CatalogItem item, DradaRiaModels.DataCallback<DradaRiaModels.WatchlistToggleResult> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        body.addProperty("tmdb_id", item.tmdbId != null && !item.tmdbId.isEmpty() ? item.tmdbId : String.valueOf(item.id));
        body.addProperty("content_id", item.id);
        body.addProperty("type", item.playableType());
        body.addProperty("title", item.title != null ? item.title : "");
        body.addProperty("poster_url", item.posterUrl != null ? item.posterUrl : "");
        body.addProperty("backdrop_url", item.backdropUrl != null ? item.backdropUrl : "");
        body.addProperty("release_date", item.releaseDate != null ? item.releaseDate : "");
        body.addProperty("year", item.displayYear());
        post("/user/watchlist-toggle", body, new Parser<DradaRiaModels.WatchlistToggleResult>() {
            @Override
            public DradaRiaModels.WatchlistToggleResult parse(JsonObject data) {
                return gson.fromJson(firstObject(data.get("data")), DradaRiaModels.WatchlistToggleResult.class);
            }
        }, callback);
    }

    /**
     * Same token-only body as the other account calls; the "data" object is mapped to
     * PremiumState.
     */
    void premiumStatus(String token, DradaRiaModels.DataCallback<DradaRiaModels.PremiumState> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        post("/premium/status", body, new Parser<DradaRiaModels.PremiumState>() {
            @Override
            public DradaRiaModels.PremiumState parse(JsonObject data) {
                return gson.fromJson(firstObject(data.get("data")), DradaRiaModels.PremiumState.class);
            }
        }, callback);
    }

    void accountList(String token, DradaRiaModels.DataCallback<DradaRiaModels.AccountGroup> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        post("/accounts/list", body, new Parser<DradaRiaModels.AccountGroup>() {
            @Override
            public DradaRiaModels.AccountGroup parse(JsonObject data) {
                return gson.fromJson(firstObject(data.get("data")), DradaRiaModels.AccountGroup.class);
            }
        }, callback);
    }

    /**
     * The response is read like a login, giving the switched account's token; the fallback email
     * is "", so email comes only from the response.
     */
    void accountSwitch(String token, int accountId, DradaRiaModels.DataCallback<AuthResult> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        body.addProperty("account_id", accountId);
        post("/accounts/switch", body, new Parser<AuthResult>() {
            @Override
            public AuthResult parse(JsonObject data) {
                return parseAuthResult(data, "");
            }
        }, callback);
    }

    /**
     * Sends two tokens, the owner's and the one to link, and no account id.
     */
    void accountLink(String ownerToken, String targetToken, DradaRiaModels.DataCallback<DradaRiaModels.AccountGroup> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("owner_token", ownerToken);
        body.addProperty("linked_token", targetToken);
        post("/accounts/link", body, new Parser<DradaRiaModels.AccountGroup>() {
            @Override
            public DradaRiaModels.AccountGroup parse(JsonObject data) {
                return gson.fromJson(firstObject(data.get("data")), DradaRiaModels.AccountGroup.class);
            }
        }, callback);
    }

    void accountUnlink(String token, int accountId, DradaRiaModels.DataCallback<DradaRiaModels.AccountGroup> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        body.addProperty("account_id", accountId);
        post("/accounts/unlink", body, new Parser<DradaRiaModels.AccountGroup>() {
            @Override
            public DradaRiaModels.AccountGroup parse(JsonObject data) {
                return gson.fromJson(firstObject(data.get("data")), DradaRiaModels.AccountGroup.class);
            }
        }, callback);
    }

    /**
     * The payload is ignored; reaching the parser already means the HTTP status was 2xx, the body
     * was JSON and "success" was not false, so the result is simply true.
     */
    void logout(String token, DradaRiaModels.DataCallback<Boolean> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        post("/auth/logout", body, new Parser<Boolean>() {
            @Override
            public Boolean parse(JsonObject data) {
                return true;
            }
        }, callback);
    }

    /**
     * Returns PremiumState mapped from "data", like premiumStatus.
     */
    void premiumCreatePix(String token, DradaRiaModels.DataCallback<DradaRiaModels.PremiumState> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        post("/premium/create-pix", body, new Parser<DradaRiaModels.PremiumState>() {
            @Override
            public DradaRiaModels.PremiumState parse(JsonObject data) {
                return gson.fromJson(firstObject(data.get("data")), DradaRiaModels.PremiumState.class);
            }
        }, callback);
    }

    /**
     * txid is sent as given, with no trimming or null check.
     */
    void premiumVerifyPayment(String token, String txid, DradaRiaModels.DataCallback<DradaRiaModels.PremiumState> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        body.addProperty("txid", txid);
        post("/premium/verify-payment", body, new Parser<DradaRiaModels.PremiumState>() {
            @Override
            public DradaRiaModels.PremiumState parse(JsonObject data) {
                return gson.fromJson(firstObject(data.get("data")), DradaRiaModels.PremiumState.class);
            }
        }, callback);
    }

    /**
     * Page size 6 and sort "top" are fixed here. mediaCommentPayload decides the content id, type
     * and scope.
     */
    void mediaComments(String token, DradaRiaModels.CatalogItem item, DradaRiaModels.Episode episode, DradaRiaModels.DataCallback<DradaRiaModels.MediaCommentsResult> callback) {
        JsonObject body = mediaCommentPayload(token, item, episode);
        body.addProperty("limit", 6);
        body.addProperty("sort", "top");
        post("/media/comments", body, new MediaCommentsParser(), callback);
    }

    /**
     * A null message is sent as "".
     */
    void mediaComment(String token, DradaRiaModels.CatalogItem item, DradaRiaModels.Episode episode, String message, DradaRiaModels.DataCallback<DradaRiaModels.MediaComment> callback) {
        JsonObject body = mediaCommentPayload(token, item, episode);
        body.addProperty("message", message != null ? message : "");
        post("/media/comment", body, new MediaCommentParser(), callback);
    }

    /**
     * The page shape is bound by Gson straight from the "data" object.
     */
    void feedList(String token, int offset, int limit, DradaRiaModels.DataCallback<DradaRiaModels.FeedPage> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        body.addProperty("offset", offset);
        body.addProperty("limit", limit);
        post("/feed/list", body, new Parser<DradaRiaModels.FeedPage>() {
            @Override
            public DradaRiaModels.FeedPage parse(JsonObject data) {
                return gson.fromJson(firstObject(data.get("data")), DradaRiaModels.FeedPage.class);
            }
        }, callback);
    }

    /**
     * A video Uri takes the three-step presigned path; anything else, including isVideo with a
     * null Uri, goes straight to the multipart form. progress follows only the upload step that
     * carries the file bytes.
     */
    void feedCreate(Context context, String token, String content, Uri imageUri, final boolean isVideo,
                    DradaRiaModels.FeedMusic music, String feelingType, String feelingValue, String feelingEmoji,
                    final DradaRiaModels.DataCallback<DradaRiaModels.FeedPost> callback,
                    final UploadProgress progress) {
        if (imageUri != null && isVideo) {
            // The MIME type comes from the content resolver, with video/mp4 as fallback, while the
            // requested filename is always feed_video.mp4.
            final String contentType = mimeForUri(context, imageUri, true);
            JsonObject body = new JsonObject();
            body.addProperty("token", token);
            body.addProperty("filename", "feed_video.mp4");
            body.addProperty("content_type", contentType);
            post("/feed/r2-presign", body, new Parser<DradaRiaModels.FeedR2Presign>() {
                @Override
                public DradaRiaModels.FeedR2Presign parse(JsonObject data) {
                    return gson.fromJson(firstObject(data.get("data")), DradaRiaModels.FeedR2Presign.class);
                }
            }, new DradaRiaModels.DataCallback<DradaRiaModels.FeedR2Presign>() {
                @Override
                public void onSuccess(final DradaRiaModels.FeedR2Presign presign) {
                    // Without a usable presigned URL no upload is attempted and the caller gets an
                    // error.
                    if (presign == null || presign.presignedUrl == null || presign.presignedUrl.trim().isEmpty()) {
                        callback.onError("Nao foi possivel preparar o envio do video.");
                        return;
                    }
                    // The content type returned by the presign call wins over the locally detected
                    // one, and it is used both for the body and for the PUT's Content-Type header.
                    putPresignedUri(context, imageUri, presign.presignedUrl, presign.contentType != null ? presign.contentType : contentType, new DradaRiaModels.DataCallback<String>() {
                        @Override
                        public void onSuccess(String data) {
                            // After the PUT succeeds, only the public URL travels in the form:
                            // mediaUri is null, isVideo is false and progress is null, so no file
                            // bytes are sent twice.
                            feedCreateForm(context, token, content, null, false, presign.publicUrl,
                                music, feelingType, feelingValue, feelingEmoji, callback, null);
                        }

                        @Override
                        public void onError(String message) {
                            callback.onError(message);
                        }
                    }, progress);
                }

                @Override
                public void onError(String message) {
                    callback.onError(message);
                }
            });
            // Stops the method from also running the direct form path below.
            return;
        }
        // Images ride inside the form itself. When isVideo is true here the Uri is null, so no
        // media part is added.
        feedCreateForm(context, token, content, imageUri, isVideo, null, music, feelingType, feelingValue, feelingEmoji, callback, progress);
    }

    /**
     * The image is opened and read fully on the calling thread before any network call, so the
     * caller waits for that read.
     */
    private void feedCreateForm(Context context, String token, String content, Uri mediaUri, boolean isVideo, String videoUrl,
                                DradaRiaModels.FeedMusic music, String feelingType, String feelingValue, String feelingEmoji,
                                final DradaRiaModels.DataCallback<DradaRiaModels.FeedPost> callback,
                                UploadProgress progress) {
        try {
            MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
            // Null text fields become empty parts, so every one of these keys is always present in
            // the form.
            form.addFormDataPart("token", token != null ? token : "");
            form.addFormDataPart("content", content != null ? content : "");
            form.addFormDataPart("feeling_type", feelingType != null ? feelingType : "");
            form.addFormDataPart("feeling_value", feelingValue != null ? feelingValue : "");
            form.addFormDataPart("feeling_emoji", feelingEmoji != null ? feelingEmoji : "");
            if (videoUrl != null && !videoUrl.trim().isEmpty()) form.addFormDataPart("video_url", videoUrl.trim());
            if (music != null) {
                // A missing provider falls back to a fixed default name; other null music strings
                // become "".
                form.addFormDataPart("music_provider", music.provider != null ? music.provider : "deezer");
                form.addFormDataPart("music_track_id", music.trackId != null ? music.trackId : "");
                form.addFormDataPart("music_title", music.title != null ? music.title : "");
                form.addFormDataPart("music_artist", music.artist != null ? music.artist : "");
                form.addFormDataPart("music_cover_url", music.coverUrl != null ? music.coverUrl : "");
                form.addFormDataPart("music_preview_url", music.previewUrl != null ? music.previewUrl : "");
                form.addFormDataPart("music_external_url", music.externalUrl != null ? music.externalUrl : "");
                form.addFormDataPart("music_start_seconds", String.valueOf(music.startSeconds));
                // startSeconds is sent as is, but a non-positive duration becomes 15: 0 is sent as
                // "15", 30 as "30".
                form.addFormDataPart("music_duration_seconds", String.valueOf(music.durationSeconds > 0 ? music.durationSeconds : 15));
            }
            // Only still images are attached here; a video never reaches this point with a Uri.
            if (mediaUri != null && !isVideo) {
                InputStream input = context.getContentResolver().openInputStream(mediaUri);
                if (input == null) {
                    deliverError(callback, "Nao foi possivel ler a imagem.");
                    return;
                }
                // The whole image is held in memory, which also gives the exact byte count for
                // progress.
                byte[] bytes = readAll(input);
                // The part's MIME type comes from the resolver, falling back to image/jpeg, while
                // the filename is always feed.jpg.
                RequestBody body = RequestBody.create(bytes, MediaType.get(mimeForUri(context, mediaUri, false)));
                if (progress != null) body = new ProgressRequestBody(body, bytes.length, progress);
                form.addFormDataPart("image", "feed.jpg", body);
            }
            postMultipart("/feed/create", form.build(), new Parser<DradaRiaModels.FeedPost>() {
                @Override
                public DradaRiaModels.FeedPost parse(JsonObject data) {
                    JsonObject payload = firstObject(data.get("data"));
                    // The created post may sit under data.post or be the data object itself; both
                    // shapes are accepted.
                    JsonObject post = payload != null && payload.has("post") ? firstObject(payload.get("post")) : payload;
                    return gson.fromJson(post, DradaRiaModels.FeedPost.class);
                }
            }, callback);
        } catch (IOException ex) {
            deliverError(callback, "Erro lendo midia: " + ex.getMessage());
        }
    }

    /**
     * A null reaction is sent as "like".
     */
    void feedReact(String token, int postId, String reaction, DradaRiaModels.DataCallback<DradaRiaModels.FeedActionResult> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        body.addProperty("post_id", postId);
        body.addProperty("reaction", reaction == null ? "like" : reaction);
        post("/feed/react", body, new FeedActionParser(), callback);
    }

    void feedComment(String token, int postId, String textValue, DradaRiaModels.DataCallback<DradaRiaModels.FeedActionResult> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        body.addProperty("post_id", postId);
        body.addProperty("text", textValue == null ? "" : textValue);
        post("/feed/comment", body, new FeedActionParser(), callback);
    }

    /**
     * No token is sent, unlike the other feed actions.
     */
    void feedShare(int postId, DradaRiaModels.DataCallback<DradaRiaModels.FeedActionResult> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("post_id", postId);
        post("/feed/share", body, new FeedActionParser(), callback);
    }

    /**
     * Fire-and-forget. Both callbacks do nothing, so errors are dropped silently, though post
     * still retries once on a connection failure or a 500 to 504 status.
     */
    void feedView(int postId) {
        JsonObject body = new JsonObject();
        body.addProperty("post_id", postId);
        post("/feed/view", body, new FeedActionParser(), new DradaRiaModels.DataCallback<DradaRiaModels.FeedActionResult>() {
            @Override public void onSuccess(DradaRiaModels.FeedActionResult data) {}
            @Override public void onError(String message) {}
        });
    }

    void feedDelete(String token, int postId, DradaRiaModels.DataCallback<DradaRiaModels.FeedActionResult> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        body.addProperty("post_id", postId);
        post("/feed/delete", body, new FeedActionParser(), callback);
    }

    void feedMusicSearch(String token, String query, DradaRiaModels.DataCallback<DradaRiaModels.FeedMusicSearchResult> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        body.addProperty("query", query == null ? "" : query);
        post("/feed/music-search", body, new Parser<DradaRiaModels.FeedMusicSearchResult>() {
            @Override
            public DradaRiaModels.FeedMusicSearchResult parse(JsonObject data) {
                return gson.fromJson(firstObject(data.get("data")), DradaRiaModels.FeedMusicSearchResult.class);
            }
        }, callback);
    }

    /**
     * Shared by react, comment, share, view and delete, which all return the same result shape
     * under "data".
     */
    private final class FeedActionParser implements Parser<DradaRiaModels.FeedActionResult> {
        @Override
        public DradaRiaModels.FeedActionResult parse(JsonObject data) {
            return gson.fromJson(firstObject(data.get("data")), DradaRiaModels.FeedActionResult.class);
        }
    }

    /**
     * Reports the installed version code and name with the platform "android"; the reply's "data"
     * object becomes AppUpdateInfo.
     */
    void appUpdateCheck(Context context, DradaRiaModels.DataCallback<DradaRiaModels.AppUpdateInfo> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("version_code", AppVersionInfo.versionCode(context));
        body.addProperty("version_name", AppVersionInfo.versionName(context));
        body.addProperty("platform", "android");
        post("/app/update-check", body, new Parser<DradaRiaModels.AppUpdateInfo>() {
            @Override
            public DradaRiaModels.AppUpdateInfo parse(JsonObject data) {
                return gson.fromJson(firstObject(data.get("data")), DradaRiaModels.AppUpdateInfo.class);
            }
        }, callback);
    }

    void uploadProfileImage(Context context, String token, Uri imageUri, boolean banner, DradaRiaModels.DataCallback<DradaRiaModels.UserProfile> callback) {
        uploadProfileImage(context, token, imageUri, banner, callback, null);
    }

    /**
     * Handles the response inline instead of through post: there is no retry, the index base URL
     * is used, and banner selects the upload-banner path instead of upload-avatar.
     */
    void uploadProfileImage(Context context, String token, Uri imageUri, boolean banner, final DradaRiaModels.DataCallback<DradaRiaModels.UserProfile> callback, UploadProgress progress) {
        try {
            InputStream input = context.getContentResolver().openInputStream(imageUri);
            if (input == null) {
                deliverError(callback, "Nao foi possivel ler a imagem.");
                return;
            }
            byte[] bytes = readAll(input);
            RequestBody body = RequestBody.create(bytes, MediaType.get("image/*"));
            if (progress != null) body = new ProgressRequestBody(body, bytes.length, progress);
            MultipartBody multipart = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("token", token)
                .addFormDataPart("image", "profile.jpg", body)
                .build();
            Request.Builder requestBuilder = new Request.Builder()
                .url(ApiEndpointManager.indexUrl() + (banner ? "/user/upload-banner" : "/user/upload-avatar"))
                .post(multipart);
            AppSecurity.addHeaders(requestBuilder);

            // A connection failure is reported at once; this path has no retry.
            client.newCall(requestBuilder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    deliverError(callback, "Falha de conexao: " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    String text = "";
                    try {
                        try {
                            // If reading the body fails the error is delivered, and the outer
                            // finally still closes the response.
                            if (response.body() != null) text = response.body().string();
                        } catch (Exception ex) {
                            deliverError(callback, "Erro lendo resposta da API.");
                            return;
                        }
                        JsonObject payload = parseJsonObject(text);
                        // A non-2xx status and non-JSON text are handled alike;
                        // responseErrorMessage uses the JSON message when present, otherwise known
                        // server text, otherwise the status code.
                        if (!response.isSuccessful() || payload == null) {
                            deliverError(callback, responseErrorMessage(response.code(), text));
                            return;
                        }
                        if (payload.has("success") && !payload.get("success").getAsBoolean()) {
                            deliverError(callback, apiFailureMessage(payload));
                            return;
                        }
                        // Can be null when "data" holds no object, and that null is still
                        // delivered through onSuccess.
                        final DradaRiaModels.UserProfile profile = parseUserProfile(payload.get("data"));
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(profile);
                            }
                        });
                    } finally {
                        response.close();
                    }
                }
            });
        } catch (IOException ex) {
            // Failures to open or read the image before sending land here.
            deliverError(callback, "Erro lendo imagem: " + ex.getMessage());
        }
    }

    /**
     * item must not be null. Chooses the lookup key in order: a non-empty tmdbId with type, else
     * any non-null slug (even an empty one) without type, else the numeric id with type.
     */
    void detail(final DradaRiaModels.CatalogItem item, final DradaRiaModels.DataCallback<DradaRiaModels.CatalogItem> callback) {
        JsonObject body = new JsonObject();
        if (item.tmdbId != null && !item.tmdbId.isEmpty()) {
            body.addProperty("tmdb_id", item.tmdbId);
            body.addProperty("type", item.playableType());
        } else if (item.slug != null) {
            body.addProperty("slug", item.slug);
        } else {
            body.addProperty("id", item.id);
            body.addProperty("type", item.playableType());
        }
        body.addProperty("include_hidden", INCLUDE_HIDDEN);

        post("/catalog/detail", body, new Parser<DradaRiaModels.CatalogItem>() {
            @Override
            public DradaRiaModels.CatalogItem parse(JsonObject data) {
                JsonObject obj = firstObject(data.get("data"));
                // With no "data" object the original item is returned, so the caller still gets
                // something to show.
                if (obj == null) return item;
                DradaRiaModels.CatalogItem detailedItem = gson.fromJson(obj, DradaRiaModels.CatalogItem.class);
                // Fills the tmdbId and type the detail response left out from the item that was
                // asked for.
                if (detailedItem.tmdbId == null) detailedItem.tmdbId = item.tmdbId;
                if (detailedItem.type == null) detailedItem.type = item.playableType();
                return detailedItem;
            }
        }, callback);
    }

    /**
     * data.getAsJsonArray returns null when "data" is missing, which Gson maps to a null list;
     * when "data" is an object the cast throws and post reports a shape error.
     */
    void episodes(String tmdbId, DradaRiaModels.DataCallback<List<DradaRiaModels.Season>> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("tmdb_id", tmdbId);

        post("/catalog/episodes", body, new Parser<List<DradaRiaModels.Season>>() {
            @Override
            public List<DradaRiaModels.Season> parse(JsonObject data) {
                return gson.fromJson(data.getAsJsonArray("data"), new TypeToken<List<DradaRiaModels.Season>>(){}.getType());
            }
        }, callback);
    }

    /**
     * Only the exact type "series" adds season and episode; any other string, such as "tv", sends
     * neither.
     */
    void sources(String tmdbId, String type, int season, int episode, DradaRiaModels.DataCallback<List<DradaRiaModels.PlaybackSource>> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("tmdb_id", tmdbId);
        body.addProperty("type", type);
        if ("series".equals(type)) {
            body.addProperty("season", season);
            body.addProperty("episode", episode);
        }

        post("/playback/source", body, new Parser<List<DradaRiaModels.PlaybackSource>>() {
            @Override
            public List<DradaRiaModels.PlaybackSource> parse(JsonObject data) {
                return gson.fromJson(data.getAsJsonArray("data"), new TypeToken<List<DradaRiaModels.PlaybackSource>>(){}.getType());
            }
        }, callback);
    }

    /**
     * Position and duration are clamped to at least 0, and the room size to the range 2..4: 1
     * becomes 2, 3 stays 3, 10 becomes 4.
     */
    void syncCreate(String token, DradaRiaModels.SyncContent content, long positionMs, long durationMs, boolean playing, int maxParticipants, DradaRiaModels.DataCallback<DradaRiaModels.SyncRoom> callback) {
        JsonObject body = syncBody("create", token, content);
        body.addProperty("position_ms", Math.max(0, positionMs));
        body.addProperty("duration_ms", Math.max(0, durationMs));
        body.addProperty("is_playing", playing);
        body.addProperty("max_participants", Math.max(2, Math.min(4, maxParticipants)));
        // Watch-sync calls all go to one URL and are told apart by the "action" field in the body.
        postWatchSync(body, syncRoomParser(), callback);
    }

    /**
     * A null code is sent as "". content may be null, in which case no media fields are sent.
     */
    void syncJoin(String token, String code, DradaRiaModels.SyncContent content, DradaRiaModels.DataCallback<DradaRiaModels.SyncRoom> callback) {
        JsonObject body = syncBody("join", token, content);
        body.addProperty("code", code == null ? "" : code);
        postWatchSync(body, syncRoomParser(), callback);
    }

    /**
     * Carries only playback position and state; the content was fixed when the room was created or
     * joined.
     */
    void syncUpdate(String token, String code, long positionMs, long durationMs, boolean playing, DradaRiaModels.DataCallback<DradaRiaModels.SyncRoom> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("action", "update");
        body.addProperty("token", token == null ? "" : token);
        body.addProperty("code", code == null ? "" : code);
        body.addProperty("position_ms", Math.max(0, positionMs));
        body.addProperty("duration_ms", Math.max(0, durationMs));
        body.addProperty("is_playing", playing);
        postWatchSync(body, syncRoomParser(), callback);
    }

    /**
     * Polls the room state with no changes; the reply goes through the same room parser as create,
     * join and update.
     */
    void syncState(String token, String code, DradaRiaModels.DataCallback<DradaRiaModels.SyncRoom> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("action", "state");
        body.addProperty("token", token == null ? "" : token);
        body.addProperty("code", code == null ? "" : code);
        postWatchSync(body, syncRoomParser(), callback);
    }

    /**
     * The payload is ignored; success means the request passed the HTTP and success checks.
     */
    void syncLeave(String token, String code, DradaRiaModels.DataCallback<Boolean> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("action", "leave");
        body.addProperty("token", token == null ? "" : token);
        body.addProperty("code", code == null ? "" : code);
        postWatchSync(body, new Parser<Boolean>() {
            @Override
            public Boolean parse(JsonObject data) {
                return true;
            }
        }, callback);
    }

    /**
     * afterId is clamped to at least 0, so a negative value asks from the start. A missing or
     * non-array "messages" member yields an empty list, never null.
     */
    void syncMessages(String token, String code, long afterId, DradaRiaModels.DataCallback<List<DradaRiaModels.SyncMessage>> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("action", "messages");
        body.addProperty("token", token == null ? "" : token);
        body.addProperty("code", code == null ? "" : code);
        body.addProperty("after_id", Math.max(0, afterId));
        postWatchSync(body, new Parser<List<DradaRiaModels.SyncMessage>>() {
            @Override
            public List<DradaRiaModels.SyncMessage> parse(JsonObject data) {
                JsonObject obj = firstObject(data.get("data"));
                if (obj == null || !obj.has("messages") || !obj.get("messages").isJsonArray()) return new ArrayList<>();
                List<DradaRiaModels.SyncMessage> messages = gson.fromJson(obj.getAsJsonArray("messages"), new TypeToken<List<DradaRiaModels.SyncMessage>>(){}.getType());
                return messages != null ? messages : new ArrayList<>();
            }
        }, callback);
    }

    /**
     * When the reply lacks a "message" object, an empty SyncMessage is returned instead of null.
     */
    void syncSendMessage(String token, String code, String message, DradaRiaModels.DataCallback<DradaRiaModels.SyncMessage> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("action", "send_message");
        body.addProperty("token", token == null ? "" : token);
        body.addProperty("code", code == null ? "" : code);
        body.addProperty("message", message == null ? "" : message);
        postWatchSync(body, new Parser<DradaRiaModels.SyncMessage>() {
            @Override
            public DradaRiaModels.SyncMessage parse(JsonObject data) {
                JsonObject obj = firstObject(data.get("data"));
                if (obj == null || !obj.has("message") || !obj.get("message").isJsonObject()) return new DradaRiaModels.SyncMessage();
                return gson.fromJson(obj.getAsJsonObject("message"), DradaRiaModels.SyncMessage.class);
            }
        }, callback);
    }

    /**
     * The room may be under data.room or be the data object itself; when "data" holds no object
     * the result is null.
     */
    private Parser<DradaRiaModels.SyncRoom> syncRoomParser() {
        return new Parser<DradaRiaModels.SyncRoom>() {
            @Override
            public DradaRiaModels.SyncRoom parse(JsonObject data) {
                JsonObject obj = firstObject(data.get("data"));
                JsonObject roomJson = obj != null && obj.has("room") && obj.get("room").isJsonObject() ? obj.getAsJsonObject("room") : obj;
                return gson.fromJson(roomJson, DradaRiaModels.SyncRoom.class);
            }
        };
    }

    /**
     * Every sync body carries "action" and a non-null token; the content fields are added only
     * when content is given.
     */
    private JsonObject syncBody(String action, String token, DradaRiaModels.SyncContent content) {
        JsonObject body = new JsonObject();
        body.addProperty("action", action);
        body.addProperty("token", token == null ? "" : token);
        addSyncContent(body, content);
        return body;
    }

    /**
     * With null content nothing is added. Numeric fields are clamped to at least 0 and null
     * strings become "", except a null media type, which becomes "movie".
     */
    private void addSyncContent(JsonObject body, DradaRiaModels.SyncContent content) {
        if (content == null) return;
        body.addProperty("media_type", content.mediaType != null ? content.mediaType : "movie");
        body.addProperty("tmdb_id", content.tmdbId != null ? content.tmdbId : "");
        body.addProperty("season_number", Math.max(0, content.seasonNumber));
        body.addProperty("episode_number", Math.max(0, content.episodeNumber));
        body.addProperty("source_id", Math.max(0, content.sourceId));
        body.addProperty("source_key", content.sourceKey != null ? content.sourceKey : "");
        body.addProperty("title", content.title != null ? content.title : "");
    }

    void ticketHub(String token, DradaRiaModels.DataCallback<DradaRiaModels.TicketHub> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        // The ticket hub object is bound by Gson straight from "data".
        post("/ticket/hub", body, new Parser<DradaRiaModels.TicketHub>() {
            @Override
            public DradaRiaModels.TicketHub parse(JsonObject data) {
                return gson.fromJson(firstObject(data.get("data")), DradaRiaModels.TicketHub.class);
            }
        }, callback);
    }

    /**
     * Same as the four-argument form with no image.
     */
    void createTicket(String token, String text, DradaRiaModels.DataCallback<DradaRiaModels.TicketItem> callback) {
        createTicket(token, text, null, callback);
    }

    /**
     * image_url is sent only when non-blank, and then trimmed. text is sent as given.
     */
    void createTicket(String token, String text, String imageUrl, DradaRiaModels.DataCallback<DradaRiaModels.TicketItem> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        body.addProperty("text", text);
        if (imageUrl != null && !imageUrl.trim().isEmpty()) body.addProperty("image_url", imageUrl.trim());
        post("/ticket/create", body, new Parser<DradaRiaModels.TicketItem>() {
            @Override
            public DradaRiaModels.TicketItem parse(JsonObject data) {
                JsonObject payload = firstObject(data.get("data"));
                // The created ticket may be under data.ticket or be the data object itself.
                JsonObject ticketJson = payload != null && payload.has("ticket") && payload.get("ticket").isJsonObject() ? payload.getAsJsonObject("ticket") : payload;
                return gson.fromJson(ticketJson, DradaRiaModels.TicketItem.class);
            }
        }, callback);
    }

    /**
     * Same as the five-argument form with no image.
     */
    void replyTicket(String token, int ticketId, String text, DradaRiaModels.DataCallback<DradaRiaModels.TicketComment> callback) {
        replyTicket(token, ticketId, text, null, callback);
    }

    void replyTicket(String token, int ticketId, String text, String imageUrl, DradaRiaModels.DataCallback<DradaRiaModels.TicketComment> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        body.addProperty("ticket_id", ticketId);
        body.addProperty("text", text);
        if (imageUrl != null && !imageUrl.trim().isEmpty()) body.addProperty("image_url", imageUrl.trim());
        post("/ticket/comment", body, new Parser<DradaRiaModels.TicketComment>() {
            @Override
            public DradaRiaModels.TicketComment parse(JsonObject data) {
                JsonObject payload = firstObject(data.get("data"));
                // The new comment may be under data.comment or be the data object itself.
                JsonObject commentJson = payload != null && payload.has("comment") && payload.get("comment").isJsonObject() ? payload.getAsJsonObject("comment") : payload;
                return gson.fromJson(commentJson, DradaRiaModels.TicketComment.class);
            }
        }, callback);
    }

    /**
     * status is sent as given; the reply's "data" object is mapped to TicketItem.
     */
    void updateTicketStatus(String token, int ticketId, String status, DradaRiaModels.DataCallback<DradaRiaModels.TicketItem> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        body.addProperty("ticket_id", ticketId);
        body.addProperty("status", status);
        post("/ticket/status", body, new Parser<DradaRiaModels.TicketItem>() {
            @Override
            public DradaRiaModels.TicketItem parse(JsonObject data) {
                return gson.fromJson(firstObject(data.get("data")), DradaRiaModels.TicketItem.class);
            }
        }, callback);
    }

    /**
     * The inbox is bound by Gson straight from "data".
     */
    void messageConversations(String token, DradaRiaModels.DataCallback<DradaRiaModels.MessageInbox> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        post("/messages/conversations", body, new Parser<DradaRiaModels.MessageInbox>() {
            @Override
            public DradaRiaModels.MessageInbox parse(JsonObject data) {
                return gson.fromJson(firstObject(data.get("data")), DradaRiaModels.MessageInbox.class);
            }
        }, callback);
    }

    void messageUnreadCount(String token, DradaRiaModels.DataCallback<DradaRiaModels.MessageUnreadState> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        post("/messages/unread-count", body, new Parser<DradaRiaModels.MessageUnreadState>() {
            @Override
            public DradaRiaModels.MessageUnreadState parse(JsonObject data) {
                return gson.fromJson(firstObject(data.get("data")), DradaRiaModels.MessageUnreadState.class);
            }
        }, callback);
    }

    /**
     * afterId is sent as given, not clamped as in messageStatus.
     */
    void messageThread(String token, int conversationId, int afterId, DradaRiaModels.DataCallback<DradaRiaModels.MessageThread> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        body.addProperty("conversation_id", conversationId);
        body.addProperty("after_id", afterId);
        post("/messages/thread", body, new Parser<DradaRiaModels.MessageThread>() {
            @Override
            public DradaRiaModels.MessageThread parse(JsonObject data) {
                return gson.fromJson(firstObject(data.get("data")), DradaRiaModels.MessageThread.class);
            }
        }, callback);
    }

    void messageStart(String token, int userId, DradaRiaModels.DataCallback<DradaRiaModels.MessageStartResult> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        body.addProperty("user_id", userId);
        post("/messages/start", body, new Parser<DradaRiaModels.MessageStartResult>() {
            @Override
            public DradaRiaModels.MessageStartResult parse(JsonObject data) {
                return gson.fromJson(firstObject(data.get("data")), DradaRiaModels.MessageStartResult.class);
            }
        }, callback);
    }

    /**
     * conversation_id and other_user_id are each sent only when positive, so a caller can address
     * an existing conversation, a user, or both. A blank type becomes "text".
     */
    void messageSend(String token, int conversationId, int otherUserId, String content, String imageUrl, String messageType, DradaRiaModels.DataCallback<DradaRiaModels.MessageSendResult> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        if (conversationId > 0) body.addProperty("conversation_id", conversationId);
        if (otherUserId > 0) body.addProperty("other_user_id", otherUserId);
        body.addProperty("content", content == null ? "" : content);
        if (imageUrl != null && !imageUrl.trim().isEmpty()) body.addProperty("image_url", imageUrl.trim());
        body.addProperty("type", messageType == null || messageType.trim().isEmpty() ? "text" : messageType.trim());
        post("/messages/send", body, new Parser<DradaRiaModels.MessageSendResult>() {
            @Override
            public DradaRiaModels.MessageSendResult parse(JsonObject data) {
                return gson.fromJson(firstObject(data.get("data")), DradaRiaModels.MessageSendResult.class);
            }
        }, callback);
    }

    /**
     * afterMessageId is clamped to at least 0.
     */
    void messageStatus(String token, int conversationId, int afterMessageId, DradaRiaModels.DataCallback<DradaRiaModels.MessageStatusResult> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        body.addProperty("conversation_id", conversationId);
        body.addProperty("after_id", Math.max(0, afterMessageId));
        post("/messages/status", body, new Parser<DradaRiaModels.MessageStatusResult>() {
            @Override
            public DradaRiaModels.MessageStatusResult parse(JsonObject data) {
                return gson.fromJson(firstObject(data.get("data")), DradaRiaModels.MessageStatusResult.class);
            }
        }, callback);
    }

    /**
     * The payload is ignored, and success alone yields true.
     */
    void messageMarkDelivered(String token, int conversationId, DradaRiaModels.DataCallback<Boolean> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        body.addProperty("conversation_id", conversationId);
        post("/messages/mark-delivered", body, new Parser<Boolean>() {
            @Override
            public Boolean parse(JsonObject data) {
                return true;
            }
        }, callback);
    }

    /**
     * Same shape as messageMarkDelivered with a different path.
     */
    void messageMarkRead(String token, int conversationId, DradaRiaModels.DataCallback<Boolean> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        body.addProperty("conversation_id", conversationId);
        post("/messages/mark-read", body, new Parser<Boolean>() {
            @Override
            public Boolean parse(JsonObject data) {
                return true;
            }
        }, callback);
    }

    /**
     * A null query is sent as "". A missing or non-array "users" member becomes an empty array, so
     * the result is an empty list.
     */
    void messageSearchUsers(String token, String query, DradaRiaModels.DataCallback<List<DradaRiaModels.MessageUser>> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        body.addProperty("q", query == null ? "" : query);
        post("/messages/search-users", body, new Parser<List<DradaRiaModels.MessageUser>>() {
            @Override
            public List<DradaRiaModels.MessageUser> parse(JsonObject data) {
                JsonObject payload = firstObject(data.get("data"));
                JsonArray users = payload != null && payload.has("users") && payload.get("users").isJsonArray() ? payload.getAsJsonArray("users") : new JsonArray();
                return gson.fromJson(users, new TypeToken<List<DradaRiaModels.MessageUser>>(){}.getType());
            }
        }, callback);
    }

    /**
     * Sends an empty JSON object, "{}". A missing "stickers" array gives an empty list.
     */
    void messageStickers(DradaRiaModels.DataCallback<List<DradaRiaModels.MessageSticker>> callback) {
        post("/messages/stickers", new JsonObject(), new Parser<List<DradaRiaModels.MessageSticker>>() {
            @Override
            public List<DradaRiaModels.MessageSticker> parse(JsonObject data) {
                JsonObject payload = firstObject(data.get("data"));
                JsonArray stickers = payload != null && payload.has("stickers") && payload.get("stickers").isJsonArray() ? payload.getAsJsonArray("stickers") : new JsonArray();
                return gson.fromJson(stickers, new TypeToken<List<DradaRiaModels.MessageSticker>>(){}.getType());
            }
        }, callback);
    }

    /**
     * Null strings are sent as "", except platform, which defaults to "android".
     */
    void messageDeviceToken(String token, String deviceToken, String platform, String deviceName, String appVersion, DradaRiaModels.DataCallback<Boolean> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token == null ? "" : token);
        body.addProperty("device_token", deviceToken == null ? "" : deviceToken);
        body.addProperty("platform", platform == null ? "android" : platform);
        body.addProperty("device_name", deviceName == null ? "" : deviceName);
        body.addProperty("app_version", appVersion == null ? "" : appVersion);
        post("/messages/device-token", body, new Parser<Boolean>() {
            @Override
            public Boolean parse(JsonObject data) {
                return true;
            }
        }, callback);
    }

    /**
     * Expects "data" to be a plain array. A missing "data" gives a null list; an object there
     * makes post report a shape error.
     */
    private void postItems(String url, JsonObject body, DradaRiaModels.DataCallback<List<DradaRiaModels.CatalogItem>> callback) {
        post(url, body, new Parser<List<DradaRiaModels.CatalogItem>>() {
            @Override
            public List<DradaRiaModels.CatalogItem> parse(JsonObject data) {
                return gson.fromJson(data.getAsJsonArray("data"), new TypeToken<List<DradaRiaModels.CatalogItem>>(){}.getType());
            }
        }, callback);
    }

    private JsonObject authBody(String email, String password) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", password);
        return body;
    }

    /**
     * Reads in 8 KB chunks until end of stream, so memory grows with the file size. The stream is
     * closed in finally, even when a read fails.
     */
    private byte[] readAll(InputStream input) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        } finally {
            input.close();
        }
    }

    /**
     * Collects the token from the top level, then lets a nested token replace it. The user fields
     * come from data.user when that is an object, otherwise from data itself. Example:
     * {"token":"a","data":{"access_token":"b","user":{"nome":"N","id":7}}} gives token "b", name
     * "N", userId "7" and the fallback email.
     */
    AuthResult parseAuthResult(JsonObject data, String fallbackEmail) {
        AuthResult result = new AuthResult();
        result.email = fallbackEmail;
        result.token = readString(data, "token");

        JsonObject obj = firstObject(data.get("data"));
        if (obj != null) {
            String nestedToken = firstString(obj, "token", "access_token", "auth_token", "jwt");
            // Only a non-blank nested token replaces the top-level one.
            if (nestedToken != null) result.token = nestedToken;
            JsonObject user = firstObject(obj.get("user"));
            JsonObject profile = user != null ? user : obj;
            String profileEmail = firstString(profile, "email", "user_email");
            if (profileEmail != null) result.email = profileEmail;
            // name and userId are assigned outright, so they end up null when no key matches;
            // register fills the name afterwards.
            result.name = firstString(profile, "name", "nome", "username");
            result.userId = firstString(profile, "id", "uid", "user_id");
        }
        return result;
    }

    /**
     * Returns null for a missing key or JSON null. A number is returned as text, so 7 becomes "7".
     */
    private String readString(JsonObject obj, String key) {
        return obj != null && obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : null;
    }

    /**
     * Returns the fallback for a missing key, JSON null, or any value Gson cannot read as an int,
     * such as "abc".
     */
    int intValue(JsonObject obj, String key, int fallback) {
        try {
            return obj != null && obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsInt() : fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Same lenient reading as intValue: a missing key, JSON null or a value that throws on
     * conversion gives the fallback.
     */
    boolean boolValue(JsonObject obj, String key, boolean fallback) {
        try {
            return obj != null && obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsBoolean() : fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Returns the first value that is non-blank, untrimmed, in the order the keys are given.
     * Example: with "token" set to "" and "access_token" set to "b", keys ("token",
     * "access_token") give "b".
     */
    private String firstString(JsonObject obj, String... keys) {
        for (String key : keys) {
            String value = readString(obj, key);
            if (value != null && !value.trim().isEmpty()) return value;
        }
        return null;
    }

    /**
     * Entry point for every JSON call except the profile image upload and watch-sync; attempt 0
     * allows exactly one retry.
     */
    private <T> void post(String url, JsonObject body, Parser<T> parser, DradaRiaModels.DataCallback<T> callback) {
        post(url, body, parser, callback, 0);
    }

    <T> void post(final String url, final JsonObject body, final Parser<T> parser, final DradaRiaModels.DataCallback<T> callback, final int attempt) {
        // Paths under /catalog/ or /playback/ use the catalog base and all others the index base.
        // The base is read again on every attempt, so a retry uses whatever the endpoint manager
        // holds at that time.
        String baseUrl = isCatalogEndpoint(url) ? ApiEndpointManager.catalogUrl() : ApiEndpointManager.indexUrl();
        Request.Builder requestBuilder = new Request.Builder()
            .url(baseUrl + url)
            .post(RequestBody.create(body.toString(), JSON));
        // Added to every JSON and multipart request made through this class, but not to the
        // presigned PUT.
        AppSecurity.addHeaders(requestBuilder);
        client.newCall(requestBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // First failure: refresh the endpoint (or wait briefly) and retry once.
                if (attempt == 0) {
                    // The retry runs with attempt 1, so a request is tried at most twice.
                    Runnable retry = new Runnable() {
                        @Override
                        public void run() {
                            post(url, body, parser, callback, 1);
                        }
                    };
                    Context context = DradaRiaApplication.context();
                    // The retry is handed to ApiEndpointManager.refresh when an application
                    // context exists; otherwise it runs after 350 ms on the main thread, which
                    // only enqueues a new call.
                    if (context != null) ApiEndpointManager.refresh(context, retry);
                    else main.postDelayed(retry, 350);
                    return;
                }
                // Reached on the second failure, so the user sees one error after both tries.
                deliverError(callback, "Falha de conexão: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                String text = "";
                try {
                    try {
                        // A failure while reading the body is not retried.
                        if (response.body() != null) text = response.body().string();
                    } catch (Exception ex) {
                        deliverError(callback, "Erro lendo resposta da API.");
                        return;
                    }
                    if (!response.isSuccessful()) {
                        // Only statuses 500 to 504 on the first attempt are retried, after 350 ms.
                        // Example: a 503 is retried once; if that also returns 503 the error is
                        // built from its body. A 404 is reported at once.
                        if (attempt == 0 && response.code() >= 500 && response.code() <= 504) {
                            main.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    post(url, body, parser, callback, 1);
                                }
                            }, 350);
                        } else {
                            deliverError(callback, responseErrorMessage(response.code(), text));
                        }
                        return;
                    }
                    // A 2xx reply that is not JSON is logged, cleaned of markup and cut to 500
                    // characters, then reported.
                    JsonObject json = parseJsonObject(text);
                    if (json == null) {
                        Log.w(TAG, "Non-JSON response from " + url + ": " + truncate(cleanServerText(text), 500));
                        deliverError(callback, invalidResponseMessage(text));
                        return;
                    }
                    // A reply without a "success" member counts as successful; only an explicit
                    // false is an error.
                    if (json.has("success") && !json.get("success").getAsBoolean()) {
                        deliverError(callback, apiFailureMessage(json));
                        return;
                    }
                    T result;
                    try {
                        // Throwable is caught so that any mismatch between the JSON and a parser
                        // becomes an error callback instead of escaping on OkHttp's thread.
                        result = parser.parse(json);
                    } catch (Throwable ex) {
                        Log.e(TAG, "Invalid response shape from " + url, ex);
                        deliverError(callback, "A API retornou dados em um formato inesperado. Tente novamente.");
                        return;
                    }
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                } finally {
                    // The finally block closes the response on every path, including the early
                    // returns above.
                    response.close();
                }
            }
        });
    }

    /**
     * Posts to the single watch-sync URL with no retry. Any exception while reading or parsing,
     * including a parser failure, is reported with its message.
     */
    private <T> void postWatchSync(JsonObject body, final Parser<T> parser, final DradaRiaModels.DataCallback<T> callback) {
        Request.Builder requestBuilder = new Request.Builder()
            .url(ApiEndpointManager.watchSyncUrl())
            .post(RequestBody.create(body.toString(), JSON));
        AppSecurity.addHeaders(requestBuilder);
        client.newCall(requestBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(callback, "Falha de conexao: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                String text = "";
                try {
                    if (response.body() != null) text = response.body().string();
                    JsonObject json = parseJsonObject(text);
                    // Unlike post, a non-2xx status and a non-JSON reply take the same branch, and
                    // neither is retried.
                    if (!response.isSuccessful() || json == null) {
                        deliverError(callback, responseErrorMessage(response.code(), text));
                        return;
                    }
                    if (json.has("success") && !json.get("success").getAsBoolean()) {
                        deliverError(callback, apiFailureMessage(json));
                        return;
                    }
                    final T result = parser.parse(json);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                } catch (Exception ex) {
                    deliverError(callback, "Erro lendo resposta da sincronizacao: " + ex.getMessage());
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * Always uses the index base URL and has no retry; the body is the finished multipart form
     * from feedCreateForm.
     */
    private <T> void postMultipart(final String url, RequestBody body, final Parser<T> parser, final DradaRiaModels.DataCallback<T> callback) {
        Request.Builder requestBuilder = new Request.Builder().url(ApiEndpointManager.indexUrl() + url).post(body);
        AppSecurity.addHeaders(requestBuilder);
        client.newCall(requestBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(callback, "Falha de conexao: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                String text = "";
                try {
                    if (response.body() != null) text = response.body().string();
                    JsonObject json = parseJsonObject(text);
                    if (!response.isSuccessful() || json == null) {
                        deliverError(callback, responseErrorMessage(response.code(), text));
                        return;
                    }
                    if (json.has("success") && !json.get("success").getAsBoolean()) {
                        deliverError(callback, apiFailureMessage(json));
                        return;
                    }
                    final T result = parser.parse(json);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                } catch (Exception ex) {
                    deliverError(callback, "Erro lendo resposta da API: " + ex.getMessage());
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * Only Content-Type is added as a header; the presigned URL itself carries what the upload
     * needs. The response body is never read: a 2xx status yields "ok", any other status an error
     * with the code.
     */
    private void putPresignedUri(Context context, Uri uri, String presignedUrl, String contentType, final DradaRiaModels.DataCallback<String> callback, UploadProgress progress) {
        RequestBody body = uriBody(context, uri, contentType, progress);
        Request request = new Request.Builder().url(presignedUrl).put(body).addHeader("Content-Type", contentType).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(callback, "Falha no envio do video: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.isSuccessful()) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess("ok");
                            }
                        });
                    } else {
                        deliverError(callback, "R2 recusou o video: HTTP " + response.code());
                    }
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * Streams straight from the Uri when OkHttp writes the body, so a large video is never held in
     * memory; each call to writeTo opens a fresh stream.
     */
    private RequestBody uriBody(final Context context, final Uri uri, String contentType, final UploadProgress progress) {
        // A null or blank content type falls back to application/octet-stream.
        final MediaType type = MediaType.parse(contentType == null || contentType.trim().isEmpty() ? "application/octet-stream" : contentType);
        // The length is measured once, up front; -1 means unknown, and then no progress is
        // reported.
        final long contentLength = uriLength(context, uri);
        return new RequestBody() {
            // Lives on this body instance, so progress posts are suppressed only for repeats
            // within one upload.
            private int lastPercent = -1;

            @Override
            public MediaType contentType() {
                return type;
            }

            @Override
            public long contentLength() {
                return contentLength;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                InputStream input = context.getContentResolver().openInputStream(uri);
                if (input == null) throw new IOException("Nao foi possivel ler o arquivo.");
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    long total = 0L;
                    while ((read = input.read(buffer)) != -1) {
                        sink.write(buffer, 0, read);
                        total += read;
                        if (progress != null && contentLength > 0) {
                            // Example: 2,500,000 of 10,000,000 bytes sent gives 25. A post happens
                            // only when the whole-number percent changes, so at most 101 updates
                            // reach the UI, and Math.min caps the value at 100.
                            int percent = (int) Math.min(100L, total * 100L / contentLength);
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                main.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        progress.onProgress(percent);
                                    }
                                });
                            }
                        }
                    }
                } finally {
                    input.close();
                }
            }
        };
    }

    /**
     * Returns -1 when the resolver gives no descriptor or anything throws. The descriptor is
     * closed in finally, ignoring errors on close.
     */
    private long uriLength(Context context, Uri uri) {
        AssetFileDescriptor descriptor = null;
        try {
            descriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
            return descriptor != null ? descriptor.getLength() : -1L;
        } catch (Throwable ignored) {
            return -1L;
        } finally {
            if (descriptor != null) {
                try { descriptor.close(); } catch (IOException ignored) {}
            }
        }
    }

    /**
     * The resolver's type wins when non-blank; otherwise the guess depends only on the video flag,
     * video/mp4 or image/jpeg.
     */
    private String mimeForUri(Context context, Uri uri, boolean video) {
        String type = context.getContentResolver().getType(uri);
        if (type != null && !type.trim().isEmpty()) return type;
        return video ? "video/mp4" : "image/jpeg";
    }

    /**
     * Called on the main thread with whole percentages from 0 to 100.
     */
    interface UploadProgress {
        void onProgress(int percent);
    }

    /**
     * Wraps a body whose size is already known and counts the bytes passing through a forwarding
     * sink to report upload progress.
     */
    final class ProgressRequestBody extends RequestBody {
        /** What ProgressUpdateTask reports one percent value to. */
        interface ProgressReporter {
            void onWriteProgress(int percent);
        }

        private final RequestBody delegate;
        private final long totalBytes;
        private final UploadProgress progress;
        private int lastPercent = -1;

        /**
         * totalBytes comes from the caller, which is the length of the byte array read into
         * memory.
         */
        ProgressRequestBody(RequestBody delegate, long totalBytes, UploadProgress progress) {
            this.delegate = delegate;
            this.totalBytes = totalBytes;
            this.progress = progress;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // The counting sink is buffered, so bytes reach the real sink, and the counter, in
            // chunks rather than per write.
            BufferedSink countingSink = Okio.buffer(new ForwardingSink(sink) {
                private long written;
                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    // A zero or unknown total skips progress, which also keeps the division
                    // defined.
                    if (totalBytes > 0) {
                        // Example: 3,000 of 12,000 bytes written gives 25; the value is posted
                        // only when it differs from the last one sent.
                        int percent = (int) Math.min(100L, written * 100L / totalBytes);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            main.post(new Runnable() {
                                @Override
                                public void run() {
                                    progress.onProgress(percent);
                                }
                            });
                        }
                    }
                }
            });
            delegate.writeTo(countingSink);
            // Flushes the wrapper's buffer into the real sink; without it the final bytes would
            // stay in the wrapper and the upload would be cut short.
            countingSink.flush();
        }
    }

    /**
     * Plain prefix check, so "/catalog" without the trailing slash uses the index base.
     */
    private boolean isCatalogEndpoint(String url) {
        return url != null && (url.startsWith("/catalog/") || url.startsWith("/playback/"));
    }

    /**
     * Returns null for null, blank or unparseable text. Text that starts with "{" is parsed
     * directly first; if that fails, an object is searched for inside the text.
     */
    JsonObject parseJsonObject(String text) {
        if (text == null) return null;
        String clean = text.trim();
        if (clean.isEmpty()) return null;
        try {
            if (clean.startsWith("{")) {
                JsonElement parsed = gson.fromJson(clean, JsonElement.class);
                if (parsed != null && parsed.isJsonObject()) return parsed.getAsJsonObject();
            }
        } catch (Throwable ignored) {}
        // Fall back to a JSON object embedded in surrounding text.
        try {
            // Opening markers are tried in a fixed order, and the object always ends at the last
            // "}" in the text. Example: "Warning: x {\"success\":true,\"data\":[]}" parses from
            // "{\"success\"" to the final brace.
            int start = clean.indexOf("{\"success\"");
            if (start == -1) start = clean.indexOf("{\"data\"");
            if (start == -1) start = clean.indexOf("{\"token\"");
            // As a last resort the last "{" in the text is used, which for nested JSON starts at
            // the innermost trailing object.
            if (start == -1) start = clean.lastIndexOf("{");
            if (start != -1) {
                int end = clean.lastIndexOf("}");
                if (end > start) {
                    JsonElement parsed = gson.fromJson(clean.substring(start, end + 1), JsonElement.class);
                    if (parsed != null && parsed.isJsonObject()) return parsed.getAsJsonObject();
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    boolean isJsonObject(String text) {
        return parseJsonObject(text) != null;
    }

    /**
     * Prefers the JSON "message", adding "debug" and a file:line location when present; otherwise
     * it uses known server error text, and otherwise the status. Example: message "M", debug "D",
     * file "a.php", line "10" give "M\nD (a.php:10)"; a 502 with a plain HTML body gives "Servidor
     * respondeu 502.".
     */
    String responseErrorMessage(int status, String raw) {
        JsonObject json = parseJsonObject(raw);
        try {
            if (json != null && json.has("message") && !json.get("message").isJsonNull()) {
                String message = json.get("message").getAsString();
                if (message != null && !message.trim().isEmpty()) {
                    String debug = readString(json, "debug");
                    if (debug != null && !debug.trim().isEmpty()) {
                        String file = readString(json, "file");
                        String line = readString(json, "line");
                        // The location appears only for a non-blank file, and the line is appended
                        // only when it is non-blank too.
                        String where = file != null && !file.trim().isEmpty() ? " (" + file + (line != null && !line.trim().isEmpty() ? ":" + line : "") + ")" : "";
                        return message + "\n" + debug + where;
                    }
                    return message;
                }
            }
        } catch (Throwable ignored) {}
        // Also reached when reading "message" throws, because the catch above swallows the error.
        String serverError = extractServerError(raw);
        if (serverError != null) return serverError;
        return "Servidor respondeu " + status + ".";
    }

    /**
     * Used for 2xx replies that are not JSON: known server text first, otherwise a fixed message.
     */
    String invalidResponseMessage(String raw) {
        String serverError = extractServerError(raw);
        if (serverError != null) return serverError;
        return "A API retornou uma resposta invalida do servidor.";
    }

    /**
     * Builds the text the same way as responseErrorMessage, but file and line are only checked for
     * null here, so an empty file string still produces the parentheses.
     */
    String apiFailureMessage(JsonObject json) {
        if (json != null && json.has("message") && !json.get("message").isJsonNull()) {
            String message = json.get("message").getAsString();
            if (message != null && !message.trim().isEmpty()) {
                String debug = readString(json, "debug");
                String file = readString(json, "file");
                String line = readString(json, "line");
                if (debug != null && !debug.trim().isEmpty()) {
                    String where = file != null ? " (" + file + (line != null ? ":" + line : "") + ")" : "";
                    return message + "\n" + debug + where;
                }
                return message;
            }
        }
        return "A API nao retornou sucesso.";
    }

    /**
     * Matches the cleaned text against fixed markers; the first match wins. The database
     * host-permission check and the SQL and fatal-error markers are case-sensitive, while the
     * connect, resolve and stream checks compare in lowercase.
     */
    private String extractServerError(String raw) {
        String text = cleanServerText(raw);
        if (text.isEmpty()) return null;
        String lower = text.toLowerCase(Locale.ROOT);
        if (text.contains("not allowed to connect to this MariaDB server")) {
            return "Erro no servidor: o banco de dados recusou a conexao. Verifique a permissao do host no MariaDB.";
        }
        if (lower.contains("unable to connect") || lower.contains("unable to resolve")) {
            return "Erro no servidor: nao foi possivel conectar ao servico no momento. Tente novamente.";
        }
        if (lower.contains("unable to open stream") || lower.contains("failed to open stream")) {
            return "Erro no servidor: nao foi possivel conectar ao servico no momento. Tente novamente.";
        }
        if (text.contains("SQLSTATE") || text.contains("PDOException") || text.contains("Fatal error")) {
            return "Erro interno no servidor. Tente novamente mais tarde.";
        }
        return null;
    }

    /**
     * Tags become spaces, and <br> briefly becomes a newline until the final whitespace collapse
     * joins everything onto one line. &amp; is decoded last, so "&amp;lt;" becomes "&lt;" rather
     * than "<".
     */
    String cleanServerText(String text) {
        // Tags are stripped before entities are decoded, so an encoded tag such as "&lt;b&gt;"
        // survives as the literal text "<b>" rather than being removed. A null input returns "".
        if (text == null) return "";
        return text
            .replaceAll("(?i)<br\\s*/?>", "\n")
            .replaceAll("(?s)<[^>]+>", " ")
            .replace("&gt;", ">")
            .replace("&lt;", "<")
            .replace("&quot;", "\"")
            .replace("&#039;", "'")
            .replace("&amp;", "&")
            .replaceAll("\\s+", " ")
            .trim();
    }

    /**
     * The result is exactly max characters long: an 800-character string with max 500 becomes 497
     * characters plus "...".
     */
    String truncate(String value, int max) {
        if (value == null || value.length() <= max) return value;
        return value.substring(0, max - 3) + "...";
    }

    /**
     * Returns null unless "items" is a non-empty array. Genre entries are trimmed and blank or
     * JSON-null ones skipped. Missing fields are left to the constructor's defaults, so
     * {"id":"x","name":"T","items":[...]} gives key "x", title "T", type "all" and sort "recent".
     */
    HomeSection parseHomeSection(JsonObject obj) {
        if (obj == null) return null;
        JsonElement itemsElement = obj.get("items");
        if (itemsElement == null || !itemsElement.isJsonArray()) return null;
        List<DradaRiaModels.CatalogItem> items = gson.fromJson(itemsElement.getAsJsonArray(), new TypeToken<List<DradaRiaModels.CatalogItem>>(){}.getType());
        if (items == null || items.isEmpty()) return null;

        List<String> genres = new ArrayList<>();
        JsonElement genresElement = obj.get("genres");
        if (genresElement != null && genresElement.isJsonArray()) {
            for (JsonElement genre : genresElement.getAsJsonArray()) {
                if (genre == null || genre.isJsonNull()) continue;
                String value = genre.getAsString();
                if (value != null && !value.trim().isEmpty()) genres.add(value.trim());
            }
        }
        return new HomeSection(
            firstString(obj, "key", "id", "slug"),
            firstString(obj, "title", "name"),
            firstString(obj, "type", "media_type"),
            firstString(obj, "sort"),
            genres,
            items);
    }

    /**
     * Defaults the type to "all", the sort to "recent" and the genre list to none.
     */
    private void addSection(List<HomeSection> sections, JsonObject obj, String key, String title) {
        addSection(sections, obj, key, title, "all", "recent", null);
    }

    /**
     * Adds nothing when the key is missing, is not an array, or maps to no items; the section key
     * is the JSON key itself.
     */
    void addSection(List<HomeSection> sections, JsonObject obj, String key, String title, String type, String sort, List<String> sourceGenres) {
        if (!obj.has(key) || !obj.get(key).isJsonArray()) return;
        List<DradaRiaModels.CatalogItem> items = gson.fromJson(obj.getAsJsonArray(key), new TypeToken<List<DradaRiaModels.CatalogItem>>(){}.getType());
        if (items != null && !items.isEmpty()) sections.add(new HomeSection(key, title, type, sort, sourceGenres, items));
    }

    /**
     * Defaults the type to "movie", the sort to "popular" and the genre list to none.
     */
    private void addMovieSection(List<HomeSection> sections, JsonObject obj, String key, String title) {
        addMovieSection(sections, obj, key, title, "movie", "popular", null);
    }

    /**
     * Same checks as addSection, but the section is added only when at least one movie remains
     * after filtering.
     */
    void addMovieSection(List<HomeSection> sections, JsonObject obj, String key, String title, String type, String sort, List<String> sourceGenres) {
        if (!obj.has(key) || !obj.get(key).isJsonArray()) return;
        List<DradaRiaModels.CatalogItem> source = gson.fromJson(obj.getAsJsonArray(key), new TypeToken<List<DradaRiaModels.CatalogItem>>(){}.getType());
        List<DradaRiaModels.CatalogItem> movies = new ArrayList<>();
        if (source != null) {
            for (DradaRiaModels.CatalogItem item : source) {
                String itemType = item.playableType();
                if ("movie".equals(itemType) || "filme".equals(itemType)) movies.add(item);
            }
        }
        if (!movies.isEmpty()) sections.add(new HomeSection(key, title, type, sort, sourceGenres, movies));
    }

    /**
     * Accepts an object, or an array whose first element is an object. Examples: [{...}, ...]
     * gives the first object; [], [1] and a primitive give null.
     */
    JsonObject firstObject(JsonElement element) {
        if (element == null || element.isJsonNull()) return null;
        if (element.isJsonObject()) return element.getAsJsonObject();
        if (element.isJsonArray() && element.getAsJsonArray().size() > 0) {
            JsonElement first = element.getAsJsonArray().get(0);
            if (first.isJsonObject()) return first.getAsJsonObject();
        }
        return null;
    }

    /**
     * Works on a deep copy so the response JSON is left unchanged. A currently_watching value that
     * is an array becomes its first object, or is removed when no object comes first; a primitive
     * is also removed, so Gson sees only an object, null, or nothing.
     */
    private DradaRiaModels.UserProfile parseUserProfile(JsonElement element) {
        JsonObject profileObject = firstObject(element);
        if (profileObject == null) return null;

        JsonObject safeProfile = profileObject.deepCopy();
        JsonElement watching = safeProfile.get("currently_watching");
        if (watching != null && !watching.isJsonNull() && !watching.isJsonObject()) {
            if (watching.isJsonArray() && watching.getAsJsonArray().size() > 0 && watching.getAsJsonArray().get(0).isJsonObject()) {
                safeProfile.add("currently_watching", watching.getAsJsonArray().get(0).getAsJsonObject());
            } else {
                safeProfile.remove("currently_watching");
            }
        }
        return gson.fromJson(safeProfile, DradaRiaModels.UserProfile.class);
    }

    /**
     * Safe to call from any thread, because the error always reaches the callback through the main
     * looper; the callback itself must not be null.
     */
    void deliverError(final DradaRiaModels.DataCallback<?> callback, final String message) {
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(message);
            }
        });
    }

    /**
     * Returns an empty result instead of null when "data" holds no object.
     */
    final class MediaCommentsParser implements Parser<DradaRiaModels.MediaCommentsResult> {
        @Override
        public DradaRiaModels.MediaCommentsResult parse(JsonObject data) {
            JsonObject obj = firstObject(data.get("data"));
            if (obj == null) return new DradaRiaModels.MediaCommentsResult();
            return gson.fromJson(obj, DradaRiaModels.MediaCommentsResult.class);
        }
    }

    /**
     * The comment may be under data.comment or be the data object itself; with no "data" object an
     * empty MediaComment is returned.
     */
    final class MediaCommentParser implements Parser<DradaRiaModels.MediaComment> {
        @Override
        public DradaRiaModels.MediaComment parse(JsonObject data) {
            JsonObject obj = firstObject(data.get("data"));
            if (obj == null) return new DradaRiaModels.MediaComment();
            JsonElement commentElement = obj.get("comment");
            if (commentElement != null && commentElement.isJsonObject()) {
                return gson.fromJson(commentElement, DradaRiaModels.MediaComment.class);
            }
            return gson.fromJson(obj, DradaRiaModels.MediaComment.class);
        }
    }

    /**
     * The content id is a non-blank tmdbId, trimmed, else a positive numeric id, else "". Type
     * labels are folded case-insensitively into "series" or "movie". Example: an item whose
     * playableType() is "Anime" with no episode gives type "series", scope "series_list", season 0
     * and episode 0.
     */
    private JsonObject mediaCommentPayload(String token, DradaRiaModels.CatalogItem item, DradaRiaModels.Episode episode) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token == null ? "" : token);
        String contentId = "";
        if (item != null) {
            if (item.tmdbId != null && !item.tmdbId.trim().isEmpty()) contentId = item.tmdbId.trim();
            else if (item.id > 0) contentId = String.valueOf(item.id);
        }
        body.addProperty("tmdb_id", contentId);
        // A null item is treated as a movie, so it gives type "movie" and scope "content" with an
        // empty id.
        String playableType = item != null ? item.playableType() : "movie";
        boolean series = playableType != null && (
            playableType.equalsIgnoreCase("series")
            || playableType.equalsIgnoreCase("tv")
            || playableType.equalsIgnoreCase("serie")
            || playableType.equalsIgnoreCase("anime")
            || playableType.equalsIgnoreCase("dorama")
        );
        body.addProperty("type", series ? "series" : "movie");
        if (episode != null) {
            body.addProperty("scope", "episode");
            body.addProperty("season", episode.seasonNumber);
            body.addProperty("episode", episode.episodeNumber);
        } else {
            body.addProperty("scope", series ? "series_list" : "content");
            body.addProperty("season", 0);
            body.addProperty("episode", 0);
        }
        return body;
    }
}
