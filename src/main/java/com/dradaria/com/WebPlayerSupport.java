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

    static String buildPlayerUrl(DradaRiaModels.CatalogItem item, Integer season, Integer episode) {
        return "";
    }

    void captureDownloadSource(DownloadSourceCallback callback) {
    }
}
