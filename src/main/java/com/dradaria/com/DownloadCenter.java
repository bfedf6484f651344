package com.dradaria.com;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

final class DownloadCenter {
    private DownloadCenter() {
    }

    interface Listener {
        void onDownloadsChanged();
    }

    static final class Record {
        String id;
        String title;
        String subtitle;
        String status;
        String fileName;
        int percent;
        int state;

        boolean active() {
            return state == 1 || state == 4;
        }

        boolean complete() {
            return state == 2;
        }
    }

    static void init(Context context) {
    }

    static void register(Listener listener) {
    }

    static void unregister(Listener listener) {
    }

    static String enqueue(Context context, String title, String subtitle, VideoDownloadTask.RequestData request) {
        return "";
    }

    static Record get(String id) {
        return null;
    }

    static List<Record> records(boolean active) {
        return new ArrayList<>();
    }

    static void pause(String id) {
    }

    static void resume(Context context, String id) {
    }

    static void cancel(String id) {
    }

    static void remove(String id) {
    }

    static void deleteDownloaded(Context context, List<String> ids) {
    }
}
