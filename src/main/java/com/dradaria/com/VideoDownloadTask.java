package com.dradaria.com;

final class VideoDownloadTask {
    static final class RequestData {
        final String url;
        final String mime;
        final String title;

        RequestData(String url, String mime, String title) {
            this.url = url;
            this.mime = mime;
            this.title = title;
        }
    }
}
