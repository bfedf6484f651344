package com.dradaria.com;

import android.content.Context;

final class LocalVideoProxyServer {
    private LocalVideoProxyServer() {
    }

    static String prepareForDlna(Context context, String url, String mimeType) {
        return url;
    }
}
