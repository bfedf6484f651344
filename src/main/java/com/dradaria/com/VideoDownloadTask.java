/*
 * Downloads one URL into a file on a background thread, resuming from the file's current length
 * with a Range header and appending only when the server answers 206. start spawns the thread that
 * runs run; run streams the body in 16 KiB chunks and posts percent changes and at most one finish
 * report to the main thread through Callback. stop sets a flag under the same lock that guards
 * opening the file and every write, then cancels the in-flight call, so no byte is written once it
 * returns and finish posts nothing after the flag is set.
 */
package com.dradaria.com;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** One HTTP download into a file on its own thread; a partial file is continued with a Range request. */
final class VideoDownloadTask {
    /**
     * Shared by all tasks, so every download goes through one client's connection pool.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /**
     * Only url is read in this class; mime and title are carried along for whoever builds the
     * task.
     */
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

    /** Called on the main thread; error is null on success. */
    interface Callback {
        /**
         * Percent runs from 0 to 100, stays 0 when the body length is unknown, and is posted only
         * when it changes.
         */
        void onProgress(VideoDownloadTask task, int percent);

        /**
         * Posted at most once per run, and never once finish has seen the stop flag.
         */
        void onFinished(VideoDownloadTask task, String error);
    }

    private final RequestData request;
    private final File file;
    private final Callback callback;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Volatile for the plain reads, and also set under the lock so a check-then-write in run can't
     * straddle a stop.
     */
    private volatile boolean stopped;
    /**
     * Volatile so stop, on another thread, sees the call that run created.
     */
    private volatile Call call;

    VideoDownloadTask(RequestData request, File file, Callback callback) {
        this.request = request;
        this.file = file;
        this.callback = callback;
    }

    void start() {
        new Thread(this::run, "download").start();
    }

    /** After this returns the file is neither created nor written, so its length is where a resume starts. */
    void stop() {
        // Taking the lock waits for a write in progress, so after this block no further write or
        // file open starts.
        synchronized (this) {
            stopped = true;
        }
        // Null when run has not created the call yet; run then sees the flag right after creating
        // it.
        Call c = call;
        if (c != null) c.cancel();
    }

    private void run() {
        // File.length gives 0 for a missing file, which means a fresh download.
        long offset = file.length();
        Request.Builder builder = new Request.Builder();
        // E.g. 1000 bytes already on disk ask for "bytes=1000-".
        if (offset > 0) builder.header("Range", "bytes=" + offset + "-");
        try {
            call = CLIENT.newCall(builder.url(request.url).build());
            // Catches a stop that came before the call existed and so could not be cancelled.
            if (stopped) return;
            // A cancel from stop makes execute or a read throw, and the catch stays silent because
            // stopped is set.
            try (Response response = call.execute()) {
                // 416 on a resume: the partial file already holds every byte.
                if (response.code() == 416 && offset > 0) {
                    finish(null);
                    return;
                }
                // Any other non-2xx becomes an error message such as "HTTP 404" through the catch
                // below.
                if (!response.isSuccessful()) throw new IllegalStateException("HTTP " + response.code());
                // Only 206 means the Range was honoured; a 200 carries the whole file, so offset
                // drops to 0 and the file is overwritten instead of appended.
                boolean append = response.code() == 206;
                if (!append) offset = 0;
                // E.g. offset 1000 and a 3000-byte body give total 4000 with done starting at
                // 1000; an unknown length (-1) makes total -1.
                long length = response.body().contentLength(), total = length < 0 ? -1 : offset + length, done = offset;
                int lastPercent = -1;
                byte[] buffer = new byte[16 * 1024];
                FileOutputStream opened;
                // Opening under the lock keeps a stop that arrives meanwhile from creating or
                // truncating the file.
                synchronized (this) {
                    if (stopped) return;
                    opened = new FileOutputStream(file, append);
                }
                try (InputStream in = response.body().byteStream(); FileOutputStream out = opened) {
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        // The flag check and the write share the lock, so no chunk lands after
                        // stop returns.
                        synchronized (this) {
                            if (stopped) return;
                            out.write(buffer, 0, n);
                        }
                        done += n;
                        // E.g. done 2000 of total 4000 gives 50.
                        int percent = total > 0 ? (int) (done * 100 / total) : 0;
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            main.post(() -> callback.onProgress(this, percent));
                        }
                    }
                }
            }
            finish(null);
        } catch (Exception e) {
            // A null message falls back to the exception's simple class name.
            if (!stopped) finish(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        }
    }

    private void finish(String error) {
        // Checked again because stop may arrive after the last chunk was written.
        if (!stopped) main.post(() -> callback.onFinished(this, error));
    }
}
