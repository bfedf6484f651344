/*
 * Plain data holders that Gson fills from the backend's JSON, matching each field to the
 * snake_case key in its @SerializedName annotation, plus the callback through which a call reports
 * its result or an error message. Catalog items nest seasons, seasons nest episodes, and items
 * also carry their playback sources. The catalog classes implement Serializable, so Java
 * serialization can carry a whole item tree. Fields the JSON leaves out keep Java defaults: null
 * for objects, 0 or false for primitives. The few methods only derive routing or display values
 * from the fields already parsed.
 */
package com.dradaria.com;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Gson models of the backend's JSON (snake_case names) and the callback every API call answers
 * through.
 */
final class DradaRiaModels {
    /**
     * Never instantiated; the class serves only as a namespace for the nested types.
     */
    private DradaRiaModels() {
    }

    /**
     * Receives an asynchronous outcome: the parsed value in onSuccess, or a message string in
     * onError.
     */
    interface DataCallback<T> {
        void onSuccess(T data);

        void onError(String message);
    }

    static final class CatalogItem implements Serializable {
        @SerializedName("id") int id;
        @SerializedName("tmdb_id") String tmdbId;
        @SerializedName("slug") String slug;
        @SerializedName("title") String title;
        @SerializedName("type") String type;
        @SerializedName("poster_url") String posterUrl;
        @SerializedName("backdrop_url") String backdropUrl;
        @SerializedName("release_date") String releaseDate;
        @SerializedName("overview") String overview;
        /**
         * Boxed, so a rating that is absent or JSON null stays null instead of becoming 0.0, and
         * readers must check for null before unboxing.
         */
        @SerializedName("rating") Double rating;
        @SerializedName("genres") List<String> genres;
        @SerializedName("audio_label") String audioLabel;
        @SerializedName("audio_variant") String audioVariant;
        @SerializedName("seasons") List<Season> seasons;
        @SerializedName("sources") List<PlaybackSource> sources;

        /** tv, serie, series, anime, dorama and novela play as "series"; a blank type as "movie". */
        String playableType() {
            // Trimming and lowercasing with Locale.ROOT make " TV " and "Tv" both match "tv", and
            // keep locale case rules such as the Turkish dotless i out of the comparison.
            String value = type == null ? "" : type.trim().toLowerCase(Locale.ROOT);
            if (value.isEmpty()) return "movie";
            switch (value) {
                case "tv":
                case "serie":
                case "series":
                case "anime":
                case "dorama":
                case "novela":
                    return "series";
                default:
                    // Any other value comes back normalized but not replaced, e.g. " Documentary "
                    // becomes "documentary", not "movie".
                    return value;
            }
        }

        /**
         * Takes the first four characters, e.g. "2021-05-14" gives "2021"; null or anything
         * shorter than four characters gives "". The characters are not checked to be digits.
         */
        String displayYear() {
            return releaseDate != null && releaseDate.length() >= 4 ? releaseDate.substring(0, 4) : "";
        }
    }

    static final class CatalogPage {
        List<CatalogItem> items = new ArrayList<>();
        int total;
        int limit;
        int offset;
        int currentPage;
        int totalPages;
        boolean hasNext;
        boolean hasPrev;
    }

    static final class Season implements Serializable {
        /**
         * Stays 0 when the JSON omits it, so 0 can mean either a season numbered 0 or no number
         * given.
         */
        @SerializedName("season_number") int seasonNumber;
        @SerializedName("name") String name;
        @SerializedName("episodes") List<Episode> episodes;
    }

    static final class Episode implements Serializable {
        @SerializedName("id") int id;
        @SerializedName("season_number") int seasonNumber;
        @SerializedName("episode_number") int episodeNumber;
        @SerializedName("name") String name;
        @SerializedName("overview") String overview;
        @SerializedName("image_url") String imageUrl;
    }

    static final class PlaybackSource implements Serializable {
        @SerializedName("id") int id;
        @SerializedName("label") String label;
        @SerializedName("quality") String quality;
        @SerializedName("format") String format;
        @SerializedName("mime_type") String mimeType;
        @SerializedName("direct_url") String directUrl;
        @SerializedName("playback_url") String playbackUrl;
        /**
         * These two numbers default to 0 when absent; EpisodeAdapter-style matching on season and
         * episode numbers would then treat them as season 0, episode 0.
         */
        @SerializedName("season_number") int seasonNumber;
        @SerializedName("episode_number") int episodeNumber;
    }

    static final class UserProfile {
        @SerializedName("id") String id;
        @SerializedName("name") String name;
        @SerializedName("email") String email;
        @SerializedName("avatar_url") String avatarUrl;
        @SerializedName("banner_url") String bannerUrl;
        /**
         * The Java name differs from the JSON key is_premium; only the annotation links them.
         */
        @SerializedName("is_premium") boolean premium;
        @SerializedName("watchlist") List<CatalogItem> watchlist;
    }

    static final class WatchlistToggleResult {
        @SerializedName("in_watchlist") boolean inWatchlist;
    }

    static final class PremiumState {
        @SerializedName("active") boolean active;
        @SerializedName("plan") String plan;
        @SerializedName("expires_at") String expiresAt;
        @SerializedName("status") String status;
        @SerializedName("txid") String txid;
        @SerializedName("pix_code") String pixCode;
        @SerializedName("amount") String amount;
    }

    static final class AccountGroup {
        /**
         * The id of the active entry in accounts; 0 when the JSON omits it.
         */
        @SerializedName("current_id") int currentId;
        @SerializedName("accounts") List<Account> accounts;
    }

    static final class Account {
        @SerializedName("id") int id;
        @SerializedName("name") String name;
        @SerializedName("email") String email;
        @SerializedName("avatar_url") String avatarUrl;
    }

    static final class AppUpdateInfo {
        @SerializedName("version_code") int versionCode;
        @SerializedName("version_name") String versionName;
        @SerializedName("message") String message;
        @SerializedName("url") String url;
        @SerializedName("required") boolean required;

        /**
         * Returns required unchanged; the version fields play no part in the decision.
         */
        boolean shouldBlock() {
            return required;
        }
    }

    static final class TicketHub {
        @SerializedName("tickets") List<TicketItem> tickets;
    }

    static final class TicketItem {
        @SerializedName("id") int id;
        @SerializedName("text") String text;
        @SerializedName("status") String status;
        @SerializedName("created_at") String createdAt;
        @SerializedName("comments") List<TicketComment> comments;
    }

    static final class TicketComment {
        @SerializedName("id") int id;
        @SerializedName("text") String text;
        @SerializedName("author") String author;
        /**
         * Maps the JSON key is_staff; false when absent.
         */
        @SerializedName("is_staff") boolean staff;
        @SerializedName("created_at") String createdAt;
    }

    // Models of API calls that no screen uses yet: only the fields DradaRiaApi reads.
    static final class ProfileOptions {
    }

    static final class MediaCommentsResult {
    }

    static final class MediaComment {
    }

    static final class FeedPage {
    }

    static final class FeedPost {
    }

    static final class FeedMusic {
        @SerializedName("provider") String provider;
        @SerializedName("track_id") String trackId;
        @SerializedName("title") String title;
        @SerializedName("artist") String artist;
        @SerializedName("cover_url") String coverUrl;
        @SerializedName("preview_url") String previewUrl;
        @SerializedName("external_url") String externalUrl;
        /**
         * Both durations are whole seconds and read as 0 when missing.
         */
        @SerializedName("duration_seconds") int durationSeconds;
        @SerializedName("start_seconds") int startSeconds;
    }

    static final class FeedR2Presign {
        @SerializedName("presigned_url") String presignedUrl;
        @SerializedName("public_url") String publicUrl;
        @SerializedName("content_type") String contentType;
    }

    static final class FeedActionResult {
    }

    static final class FeedMusicSearchResult {
    }

    /**
     * Identifies what a sync session plays: media type, id, season and episode, and the chosen
     * source by id and key.
     */
    static final class SyncContent {
        @SerializedName("media_type") String mediaType;
        @SerializedName("tmdb_id") String tmdbId;
        @SerializedName("season_number") int seasonNumber;
        @SerializedName("episode_number") int episodeNumber;
        @SerializedName("source_id") int sourceId;
        @SerializedName("source_key") String sourceKey;
        @SerializedName("title") String title;
    }

    static final class SyncRoom {
    }

    static final class SyncMessage {
    }

    static final class MessageInbox {
    }

    static final class MessageUnreadState {
    }

    static final class MessageThread {
    }

    static final class MessageStartResult {
    }

    static final class MessageSendResult {
    }

    static final class MessageStatusResult {
    }

    static final class MessageUser {
    }

    static final class MessageSticker {
    }
}
