// Stand-in for the app's backend (catalog part), written for local runs and tests; not the real service.
// Loads catalog.json and computes list, search, detail, episode and source answers from it.
package standin.backend;

import com.google.gson.*;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.text.Normalizer;
import java.util.*;

final class Catalog {
    static final String[] QUALITIES = {"1080p", "720p"};
    final List<JsonObject> titles = new ArrayList<>();
    final List<JsonObject> sections = new ArrayList<>();

    /** From the classpath beside this class, else from the source folder relative to the working directory. */
    static Catalog load() throws IOException {
        InputStream in = Catalog.class.getResourceAsStream("catalog.json");
        Path file = Paths.get("stubs/server/standin/backend/catalog.json");
        if (in == null && !Files.isRegularFile(file)) throw new IOException("catalog.json nao encontrado");
        Catalog c = new Catalog();
        try (InputStreamReader r = new InputStreamReader(in != null ? in : Files.newInputStream(file), StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
            root.getAsJsonArray("titles").forEach(e -> c.titles.add(e.getAsJsonObject()));
            root.getAsJsonArray("sections").forEach(e -> c.sections.add(e.getAsJsonObject()));
        }
        return c;
    }

    /** Builds an object from key/value pairs (String, Number, Boolean or JsonElement values; null skipped). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else if (v != null) o.addProperty(k, v.toString());
        }
        return o;
    }

    /** Lowercase without accents: "Coração" and "coracao" compare equal. */
    static String norm(String s) {
        return s == null ? "" : Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT).trim();
    }

    static String s(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static int i(JsonObject o, String key) {
        return o.get(key).getAsInt();
    }

    static boolean isMovie(String type) {
        return norm(type).matches("movies?|filmes?");
    }

    static boolean isMovie(JsonObject t) {
        return isMovie(s(t, "type"));
    }

    /** "all"/blank: all; "series"/"serie": every non-movie type; "movie"/"filme": movies; else that exact type. */
    static boolean matchesType(JsonObject t, String filter) {
        String f = norm(filter);
        if (f.isEmpty() || f.equals("all") || f.equals("todos")) return true;
        if (isMovie(f)) return isMovie(t);
        if (f.equals("series") || f.equals("serie")) return !isMovie(t);
        return f.equals(norm(s(t, "type")));
    }

    /** True when the title has any of the genres (accent- and case-insensitive); an empty list matches all. */
    static boolean matchesGenres(JsonObject t, List<String> genres) {
        if (genres == null || genres.isEmpty()) return true;
        for (JsonElement g : t.getAsJsonArray("genres")) for (String want : genres) if (norm(want).equals(norm(g.getAsString()))) return true;
        return false;
    }

    /** Sorts: recent (default, by date added), updated, popular, rating, year, title; ties by id. */
    static Comparator<JsonObject> order(String sort) {
        Comparator<JsonObject> c;
        switch (norm(sort)) {
            case "popular": c = Comparator.comparingDouble(t -> -t.get("popularity").getAsDouble()); break;
            case "rating": case "top": c = Comparator.comparingDouble(t -> -t.get("rating").getAsDouble()); break;
            case "updated": c = Comparator.comparing((JsonObject t) -> s(t, "updated")).reversed(); break;
            case "year": case "release_date": c = Comparator.comparing((JsonObject t) -> s(t, "release_date")).reversed(); break;
            case "title": case "az": c = Comparator.comparing(t -> norm(s(t, "title"))); break;
            default: c = Comparator.comparing((JsonObject t) -> s(t, "added")).reversed();
        }
        return c.thenComparingInt(t -> i(t, "id"));
    }

    List<JsonObject> query(String type, String sort, List<String> genres) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : titles) if (matchesType(t, type) && matchesGenres(t, genres)) out.add(t);
        out.sort(order(sort));
        return out;
    }

    /** Every word of q must occur in the title; titles starting with q first, then by popularity. */
    List<JsonObject> search(String q, String type) {
        String nq = norm(q);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : nq.isEmpty() ? new ArrayList<JsonObject>() : titles) {
            boolean hit = matchesType(t, type);
            for (String word : nq.split("\\s+")) hit &= norm(s(t, "title")).contains(word);
            if (hit) out.add(t);
        }
        out.sort(Comparator.comparing((JsonObject t) -> !norm(s(t, "title")).startsWith(nq)).thenComparing(order("popular")));
        return out;
    }

    JsonObject section(String key) {
        for (JsonObject sec : sections) if (s(sec, "key").equals(key)) return sec;
        return null;
    }

    /** By tmdb id, else slug, else numeric id; a title of the hinted family (movie or series) wins. */
    JsonObject find(String tmdbId, String slug, int id, String typeHint) {
        JsonObject any = null;
        for (JsonObject t : titles) {
            boolean hit = tmdbId != null ? s(t, "tmdb_id").equals(tmdbId) : slug != null ? s(t, "slug").equalsIgnoreCase(slug) : i(t, "id") == id;
            if (hit && (norm(typeHint).isEmpty() || isMovie(typeHint) == isMovie(t))) return t;
            if (hit && any == null) any = t;
        }
        return any;
    }

    static String abs(String base, String path) {
        return path.startsWith("/") ? base + path : path;
    }

    JsonObject summary(JsonObject t, String base) {
        String audio = s(t, "audio");
        return obj("id", t.get("id"), "tmdb_id", t.get("tmdb_id"), "slug", t.get("slug"), "title", t.get("title"), "type", t.get("type"),
            "poster_url", abs(base, s(t, "poster")), "backdrop_url", abs(base, s(t, "backdrop")), "release_date", t.get("release_date"),
            "overview", t.get("overview"), "rating", t.get("rating"), "genres", t.get("genres").deepCopy(), "audio_label", audio,
            "audio_variant", norm(audio).startsWith("leg") ? "legendado" : norm(audio).startsWith("dual") ? "dual" : "dublado");
    }

    JsonObject detail(JsonObject t, String base) {
        JsonObject o = summary(t, base);
        if (!isMovie(t)) o.add("seasons", seasons(t, base));
        return o;
    }

    int episodeCount(JsonObject t, int season) {
        JsonArray all = t.getAsJsonArray("seasons");
        return all != null && season >= 1 && season <= all.size() ? all.get(season - 1).getAsJsonArray().size() : 0;
    }

    JsonArray seasons(JsonObject t, String base) {
        JsonArray out = new JsonArray();
        for (int s = 1; episodeCount(t, s) > 0; s++) {
            JsonArray eps = new JsonArray();
            for (int e = 1; e <= episodeCount(t, s); e++) eps.add(episode(t, s, e, base));
            out.add(obj("season_number", s, "name", "Temporada " + s, "episodes", eps));
        }
        return out;
    }

    JsonObject episode(JsonObject t, int s, int e, String base) {
        String name = t.getAsJsonArray("seasons").get(s - 1).getAsJsonArray().get(e - 1).getAsString();
        return obj("id", i(t, "id") * 10000 + s * 100 + e, "season_number", s, "episode_number", e, "name", name,
            "overview", s(t, "title") + ", temporada " + s + ", episódio " + e + ": " + name + ".",
            "image_url", base + "/media/still-" + s(t, "tmdb_id") + "-s" + s + "e" + e + ".png");
    }

    /** File name under /media/ of a movie or an episode in one quality. */
    static String mediaName(JsonObject t, int s, int e, String quality) {
        return s(t, "tmdb_id") + (isMovie(t) ? "" : "-s" + s + "e" + e) + "-" + quality + ".mp4";
    }

    JsonArray sources(JsonObject t, int s, int e, String base) {
        JsonArray out = new JsonArray();
        boolean movie = isMovie(t);
        for (int q = 0; q < QUALITIES.length; q++) {
            String url = base + "/media/" + mediaName(t, s, e, QUALITIES[q]);
            out.add(obj("id", (i(t, "id") * 10000 + (movie ? 0 : s * 100 + e)) * 10 + q + 1, "label", s(t, "audio") + " " + QUALITIES[q],
                "quality", QUALITIES[q], "format", "mp4", "mime_type", "video/mp4", "direct_url", url, "playback_url", url,
                "season_number", movie ? 0 : s, "episode_number", movie ? 0 : e));
        }
        return out;
    }
}
