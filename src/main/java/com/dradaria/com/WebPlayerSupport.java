package com.dradaria.com;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

final class WebPlayerSupport {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Pattern VIDEO = Pattern.compile("(?is)<(?:source|video)\\b[^>]*\\bsrc=\"([^\"]+)\"[^>]*>");
    private static final Pattern TYPE = Pattern.compile("(?i)\\btype=\"([^\"]+)\"");
    private static final Pattern TITLE = Pattern.compile("(?is)<title>(.*?)</title>");

    interface DownloadSourceCallback {
        void onSource(DownloadSource source);
    }

    static final class DownloadSource {
        String url;
        String mimeType;
        String pageTitle;
    }

    /** The player page now shown by the watch screen; it changes with the episode. */
    String pageUrl;

    /** The site's player page for a title, or for one episode of a series. */
    static String buildPlayerUrl(DradaRiaModels.CatalogItem item, Integer season, Integer episode) {
        String id = item.tmdbId != null && !item.tmdbId.isEmpty() ? item.tmdbId : String.valueOf(item.id);
        String path = "/player/" + item.playableType() + "/" + id;
        if (season != null && episode != null) path += "/" + season + "/" + episode;
        return ApiEndpointManager.siteUrl(path);
    }

    /**
     * Reads the video source of the player page on the main thread's callback; null when the page
     * can't be read or holds no video, so the caller falls back to its playback source.
     */
    void captureDownloadSource(DownloadSourceCallback callback) {
        String page = pageUrl;
        HttpUrl url = page == null ? null : HttpUrl.parse(page);
        if (url == null) {
            MAIN.post(() -> callback.onSource(null));
            return;
        }
        CLIENT.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MAIN.post(() -> callback.onSource(null));
            }

            @Override
            public void onResponse(Call call, Response response) {
                DownloadSource source = null;
                try (Response r = response) {
                    if (r.isSuccessful() && r.body() != null) source = parse(r.body().string(), url);
                } catch (IOException ignored) {
                    // An unreadable page leaves the source null.
                }
                DownloadSource found = source;
                MAIN.post(() -> callback.onSource(found));
            }
        });
    }

    /** The first video or source element with a src, resolved against the page address. */
    static DownloadSource parse(String html, HttpUrl page) {
        Matcher video = VIDEO.matcher(html);
        if (!video.find()) return null;
        DownloadSource source = new DownloadSource();
        String src = unescape(video.group(1));
        HttpUrl resolved = page.resolve(src);
        source.url = resolved != null ? resolved.toString() : src;
        Matcher type = TYPE.matcher(video.group());
        source.mimeType = type.find() ? type.group(1) : "";
        Matcher title = TITLE.matcher(html);
        source.pageTitle = title.find() ? unescape(title.group(1).trim()) : "";
        return source;
    }

    private static String unescape(String value) {
        return value.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
