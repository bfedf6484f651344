/*
 * Keeps a process-wide table of download records, saves it as a JSON list in SharedPreferences,
 * and runs one VideoDownloadTask for each running record. enqueue, pause, resume, remove and
 * deleteDownloaded each change a record and its task, then save the whole table and notify
 * registered listeners, mostly through changed(). Task callbacks write progress and the final
 * state back into the record, but only while that task is still the one mapped to the record's id.
 * init or load must run first, because file paths and prefs come from the stored application
 * context.
 */
package com.dradaria.com;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Download records (kept in SharedPreferences as JSON) and their running tasks; all calls on the main thread. */
final class DownloadCenter {
    private static final String PREFS = "dradaria_downloads";
    private static final String KEY_RECORDS = "records";
    private static final Gson GSON = new Gson();
    /**
     * Keyed by record id; LinkedHashMap keeps insertion order, which save() writes out as is and
     * records() reverses.
     */
    private static final Map<String, Record> RECORDS = new LinkedHashMap<>();
    /**
     * Only records with a running task have an entry here; a task taken out of this map has its
     * callbacks ignored.
     */
    private static final Map<String, VideoDownloadTask> TASKS = new HashMap<>();
    private static final List<Listener> LISTENERS = new ArrayList<>();
    /**
     * Set by load; file() and prefs() dereference it, so any call that reaches them needs init or
     * load first.
     */
    private static Context app;

    private DownloadCenter() {
    }

    interface Listener {
        void onDownloadsChanged();
    }

    /**
     * state is 1 downloading, 2 finished, 3 failed and 4 paused, as set by start, onFinished and
     * pause; Gson stores every field.
     */
    static final class Record {
        String id;
        String title;
        String subtitle;
        String status;
        String fileName;
        int percent;
        int state;
        String url;
        String mime;

        /**
         * A failed record (state 3) is neither active nor complete.
         */
        boolean active() {
            return state == 1 || state == 4;
        }

        boolean complete() {
            return state == 2;
        }
    }

    /** Loads the stored records once per process (a new application context is a new process). */
    static void init(Context context) {
        // The identity check means later calls with any context of the same application do
        // nothing, so records in memory are not reloaded over running tasks.
        if (app != context.getApplicationContext()) load(context.getApplicationContext());
    }

    /** Reads the records from prefs; a job that was downloading when the process ended comes back paused. */
    static void load(Context appContext) {
        // Stopping and dropping tasks, listeners and records first makes a reload start empty;
        // listeners registered before this call must register again.
        for (VideoDownloadTask task : TASKS.values()) task.stop();
        TASKS.clear();
        LISTENERS.clear();
        RECORDS.clear();
        app = appContext;
        // The "[]" default gives an empty list when nothing has been saved yet.
        List<Record> stored = GSON.fromJson(prefs().getString(KEY_RECORDS, "[]"), new TypeToken<List<Record>>(){}.getType());
        for (Record r : stored) {
            // No task outlives the process, so a stored state 1 would show progress with nothing
            // running; state 4 lets resume restart it.
            if (r.state == 1) {
                r.state = 4;
                r.status = "Pausado";
            }
            RECORDS.put(r.id, r);
        }
    }

    static void register(Listener listener) {
        if (!LISTENERS.contains(listener)) LISTENERS.add(listener);
    }

    static void unregister(Listener listener) {
        LISTENERS.remove(listener);
    }

    static String enqueue(Context context, String title, String subtitle, VideoDownloadTask.RequestData request) {
        init(context);
        Record r = new Record();
        r.id = UUID.randomUUID().toString();
        // A null or blank title becomes "Video"; the trimmed title also seeds the file name.
        r.title = title == null || title.trim().isEmpty() ? "Video" : title.trim();
        r.subtitle = subtitle;
        r.url = request.url;
        r.mime = request.mime;
        // getFileExtensionFromUrl returns an empty string when the URL has no recognizable
        // extension, and uniqueName then uses mp4.
        r.fileName = uniqueName(r.title, MimeTypeMap.getFileExtensionFromUrl(request.url));
        RECORDS.put(r.id, r);
        // Posted, not called: VideoDownloadController registers before it holds the new id, so a call
        // now would show it (and end its listening on) its previous job.
        new Handler(Looper.getMainLooper()).post(DownloadCenter::notifyListeners);
        // start marks the record as downloading before save, so the stored copy already has state
        // 1 and comes back paused after a restart.
        start(r);
        save();
        return r.id;
    }

    static Record get(String id) {
        return RECORDS.get(id);
    }

    /** Active: everything not finished (downloading, paused and failed); otherwise the finished ones. Newest first. */
    static List<Record> records(boolean active) {
        List<Record> out = new ArrayList<>();
        // add(0, r) prepends, so records A, B, C come out as C, B, A; with active true the list
        // keeps states 1, 3 and 4, with false only state 2.
        for (Record r : RECORDS.values()) if (r.complete() != active) out.add(0, r);
        return out;
    }

    static void pause(String id) {
        Record r = RECORDS.get(id);
        // Only a downloading record pauses; the task leaves TASKS before stop, so any later
        // callback from it fails the identity check.
        if (r == null || r.state != 1) return;
        VideoDownloadTask task = TASKS.remove(id);
        if (task != null) task.stop();
        r.state = 4;
        r.status = "Pausado";
        changed();
    }

    static void resume(Context context, String id) {
        init(context);
        Record r = RECORDS.get(id);
        // Only a paused record resumes; a failed one returns here and can only be removed. start
        // builds a new task for the same file.
        if (r == null || r.state != 4) return;
        start(r);
        changed();
    }

    static void cancel(String id) {
        remove(id);
    }

    /** Drops the record; a file that never finished goes with it. */
    static void remove(String id) {
        VideoDownloadTask task = TASKS.remove(id);
        if (task != null) task.stop();
        Record r = RECORDS.remove(id);
        if (r == null) return;
        // Finished files stay on disk here; deleteDownloaded is what deletes those.
        if (!r.complete()) file(r.fileName).delete();
        changed();
    }

    static void deleteDownloaded(Context context, List<String> ids) {
        init(context);
        for (String id : ids) {
            Record r = RECORDS.get(id);
            // Unknown ids and unfinished records are skipped; changed() runs once after the loop
            // even if nothing was removed.
            if (r == null || !r.complete()) continue;
            file(r.fileName).delete();
            RECORDS.remove(id);
        }
        changed();
    }

    private static void start(Record r) {
        r.state = 1;
        r.status = "Baixando...";
        // The callback captures r, so it updates the same Record object held in RECORDS.
        VideoDownloadTask task = new VideoDownloadTask(new VideoDownloadTask.RequestData(r.url, r.mime, r.title), file(r.fileName), new VideoDownloadTask.Callback() {
            @Override
            public void onProgress(VideoDownloadTask t, int percent) {
                // A paused, removed or replaced task is no longer the mapped one, so its late
                // progress is dropped.
                if (TASKS.get(r.id) != t) return;
                r.percent = percent;
                changed();
            }

            @Override
            public void onFinished(VideoDownloadTask t, String error) {
                if (TASKS.get(r.id) != t) return;
                TASKS.remove(r.id);
                // A null error means success: state 2 with percent forced to 100; otherwise state
                // 3 keeps the last percent and the status carries the message.
                r.state = error == null ? 2 : 3;
                if (error == null) r.percent = 100;
                r.status = error == null ? "Download concluido" : "Erro no download: " + error;
                changed();
            }
        });
        // Mapped before start, so the identity check passes even for a report that comes right
        // away.
        TASKS.put(r.id, task);
        task.start();
    }

    private static String uniqueName(String title, String ext) {
        // Anything but a letter, digit, space, dot, underscore or hyphen becomes "_": "A/B: C"
        // gives "A_B_ C".
        String base = title.replaceAll("[^\\p{L}\\p{N} ._-]", "_");
        String suffix = "." + (ext == null || ext.isEmpty() ? "mp4" : ext);
        String name = base + suffix;
        // Counting from 2, a name is skipped while its file exists or a record uses it: with
        // "Show.mp4" taken this gives "Show (2).mp4", then "Show (3).mp4".
        for (int n = 2; file(name).exists() || usedName(name); n++) name = base + " (" + n + ")" + suffix;
        return name;
    }

    private static boolean usedName(String name) {
        for (Record r : RECORDS.values()) if (name.equals(r.fileName)) return true;
        return false;
    }

    static File file(String name) {
        File dir = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir can return null when shared storage is unavailable; the fallback is
        // a Download folder in internal storage.
        if (dir == null) dir = new File(app.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        // Runs on each call, so the folder exists before a task writes to it or uniqueName checks
        // exists().
        dir.mkdirs();
        return new File(dir, name);
    }

    private static SharedPreferences prefs() {
        return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void changed() {
        save();
        notifyListeners();
    }

    private static void save() {
        // apply writes in the background; the whole table is rewritten each time, paused and
        // failed records included.
        prefs().edit().putString(KEY_RECORDS, GSON.toJson(new ArrayList<>(RECORDS.values()))).apply();
    }

    private static void notifyListeners() {
        // Iterating a copy lets a listener unregister inside onDownloadsChanged without breaking
        // the loop.
        for (Listener l : new ArrayList<>(LISTENERS)) l.onDownloadsChanged();
    }
}
