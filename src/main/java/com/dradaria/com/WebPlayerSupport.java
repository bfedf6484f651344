package com.dradaria.com;

final class WebPlayerSupport {
    interface DownloadSourceCallback {
        void onSource(DownloadSource source);
    }

    static final class DownloadSource {
        String url;
        String mimeType;
        String pageTitle;
    }

    /** The site's player page for a title, or for one episode of a series. */
    static String buildPlayerUrl(DradaRiaModels.CatalogItem item, Integer season, Integer episode) {
        String id = item.tmdbId != null && !item.tmdbId.isEmpty() ? item.tmdbId : String.valueOf(item.id);
        String path = "/player/" + item.playableType() + "/" + id;
        if (season != null && episode != null) path += "/" + season + "/" + episode;
        return ApiEndpointManager.siteUrl(path);
    }

    void captureDownloadSource(DownloadSourceCallback callback) {
    }
}
