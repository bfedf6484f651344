package com.dradaria.com;

import androidx.appcompat.app.AppCompatActivity;

final class MiniPlayerManager {
    private MiniPlayerManager() {
    }

    static final class Session {
        String pageUrl;
        long positionMs;
    }

    static boolean hasActive() {
        return false;
    }

    static Session current() {
        return null;
    }

    static void updatePosition(long positionMs) {
    }

    static void clear() {
    }

    static void expand(AppCompatActivity activity) {
    }
}
