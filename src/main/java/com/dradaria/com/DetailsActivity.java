/*
 * Shows the details screen for one catalog entry and starts its playback. onCreate reads the entry
 * from the intent, wires the views and fills them from that copy through bind. loadDetail then
 * asks the API for a fuller record and fills the views again. For series, the episodes come from
 * the record's own seasons or from a second API call, and showSeason gives one season to the
 * episode adapter. The play button and the episode rows pass the item, with an episode or a
 * source, to a watch screen. The static helpers choose the URL and MIME type a player should load
 * from a playback source.
 */
package com.dradaria.com;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import java.util.List;

public class DetailsActivity extends DradaRiaBaseActivity {
    /**
     * Callers put the serializable CatalogItem under this key, and onCreate closes the screen at
     * once when it is missing.
     */
    static final String EXTRA_ITEM = "dradaria.item";

    private final DradaRiaApi api = new DradaRiaApi();
    /**
     * Replaced by the detail response and given fetched seasons later; every later step reads this
     * field, not the intent.
     */
    private DradaRiaModels.CatalogItem item;
    /**
     * The season shown last; it stays null until showSeason runs, and playItem then falls back to
     * the first season.
     */
    private DradaRiaModels.Season selectedSeason;
    private ImageView backdrop;
    private ImageView poster;
    private TextView title;
    private TextView info;
    private TextView synopsis;
    private TextView seasonSelector;
    private TextView episodesTitle;
    private TextView episodesCount;
    private Button playButton;
    private LinearLayout seriesContainer;
    private EpisodeAdapter episodeAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nixplay_details);
        item = (DradaRiaModels.CatalogItem) getIntent().getSerializableExtra(EXTRA_ITEM);
        // With no item there is nothing to show, and the return stops the setup below, which reads
        // item.
        if (item == null) {
            finish();
            return;
        }
        backdrop = findViewById(R.id.nx_d_backdrop);
        poster = findViewById(R.id.nx_d_poster);
        title = findViewById(R.id.nx_d_title);
        info = findViewById(R.id.nx_d_info_tags);
        synopsis = findViewById(R.id.nx_d_synopsis);
        playButton = findViewById(R.id.nx_d_play);
        seriesContainer = findViewById(R.id.nx_d_series_container);
        seasonSelector = findViewById(R.id.nx_d_season_selector);
        episodesTitle = findViewById(R.id.nx_d_eps_title);
        episodesCount = findViewById(R.id.nx_d_eps_count);
        RecyclerView episodes = findViewById(R.id.nx_d_eps);

        // Tapping an episode row opens the watch screen for that episode.
        episodeAdapter = new EpisodeAdapter(this::openWatch);
        episodes.setLayoutManager(new LinearLayoutManager(this));
        episodes.setAdapter(episodeAdapter);
        findViewById(R.id.nx_d_back).setOnClickListener(v -> finish());
        playButton.setOnClickListener(v -> playItem());
        seasonSelector.setOnClickListener(v -> showSeasonMenu());
        EditText searchInput = findViewById(R.id.nx_d_episode_search);
        // The layout may lack a search field; without one the episode list is never filtered.
        if (searchInput != null) {
            searchInput.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each change filters the current season's list again; a null sequence is
                    // passed on as an empty string.
                    episodeAdapter.filter(s != null ? s.toString() : "");
                }
                public void afterTextChanged(Editable s) { }
            });
        }

        SiteHeaderHelper.bind(this);
        // The first bind uses the intent's copy, so the screen is filled before any network
        // answer.
        bind(item);
        loadDetail();
    }

    private void loadDetail() {
        api.detail(item, new DradaRiaModels.DataCallback<DradaRiaModels.CatalogItem>() {
            @Override public void onSuccess(DradaRiaModels.CatalogItem detail) {
                // A screen closed before the answer came has nothing left to fill.
                if (isDestroyed()) return;
                item = detail;
                bind(item);
                // Episodes load only after the detail answer, so they can use the seasons that the
                // fuller record carries.
                if ("series".equals(item.playableType())) loadEpisodes();
            }

            @Override public void onError(String message) {
                Toast.makeText(DetailsActivity.this, message, Toast.LENGTH_LONG).show();
                // When the detail request fails, the intent's copy is still used to try loading
                // episodes.
                if ("series".equals(item.playableType())) loadEpisodes();
            }
        });
    }

    public void loadEpisodes() {
        // Shows the series area even if an earlier bind hid it.
        seriesContainer.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        // Episodes already in the record's first season avoid the network; otherwise the whole
        // season list is fetched by tmdbId.
        if (item.seasons != null && !item.seasons.isEmpty()) {
            DradaRiaModels.Season season = item.seasons.get(0);
            if (season.episodes != null && !season.episodes.isEmpty()) {
                showSeason(season);
                return;
            }
        }
        api.episodes(item.tmdbId, new DradaRiaModels.DataCallback<List<DradaRiaModels.Season>>() {
            @Override public void onSuccess(List<DradaRiaModels.Season> seasons) {
                // The list is stored before it is checked, so a null or empty answer replaces the
                // old seasons and the season menu then reports none.
                item.seasons = seasons;
                if (seasons == null || seasons.isEmpty() || seasons.get(0).episodes == null || seasons.get(0).episodes.isEmpty()) {
                    Toast.makeText(DetailsActivity.this, "Nenhum episodio encontrado para esta serie.", Toast.LENGTH_LONG).show();
                    return;
                }
                showSeason(seasons.get(0));
            }

            @Override public void onError(String message) {
                Toast.makeText(DetailsActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void showSeason(DradaRiaModels.Season season) {
        selectedSeason = season;
        String name = seasonName(season);
        // Null episodes count as 0; a season with 10 episodes shows its name followed by " · 10
        // episódios".
        int count = season.episodes != null ? season.episodes.size() : 0;
        seasonSelector.setText(name + " · " + count + " episódios");
        episodesTitle.setText(name);
        if (episodesCount != null) {
            episodesCount.setText(count + " episódios");
        }
        // Clears the highlight left from the previous season before the new list goes in.
        episodeAdapter.setSelectedEpisode(null);
        episodeAdapter.setEpisodes(season.episodes);
    }

    private void showSeasonMenu() {
        if (item == null || item.seasons == null || item.seasons.isEmpty()) {
            Toast.makeText(this, "Temporadas indisponiveis.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The popup receives the current season so it can mark it, and it calls back into
        // showSeason.
        SeasonPickerPopup.show(this, seasonSelector, item.seasons, selectedSeason,
                new SeasonPickerPopup.Listener() {
                    @Override public void onSeason(DradaRiaModels.Season season) {
                        showSeason(season);
                    }
                });
    }

    boolean onSeasonMenuItemClick(MenuItem mi) {
        // The menu item id is used directly as an index into item.seasons; an id out of range
        // returns false, so the click counts as unhandled.
        int index = mi.getItemId();
        if (index < 0 || index >= item.seasons.size()) return false;
        showSeason(item.seasons.get(index));
        return true;
    }

    public void bind(DradaRiaModels.CatalogItem value) {
        title.setText(value.title != null ? value.title : "");
        // The season count appears only when the record has seasons; if displayYear() gives 2020
        // and there are 3 seasons with no audio label, the line reads "2020  ·  3 temporadas  ·
        // Dublado".
        String seasonLabel = value.seasons != null && !value.seasons.isEmpty()
                ? "  ·  " + value.seasons.size() + " temporadas" : "";
        String audio = value.audioLabel != null && !value.audioLabel.isEmpty() ? value.audioLabel : "Dublado";
        info.setText(value.displayYear() + seasonLabel + "  ·  " + audio);
        synopsis.setText(value.overview != null && !value.overview.isEmpty() ? value.overview : "Sinopse indisponivel.");

        // Each image falls back to the other URL, so a single known URL fills both views.
        Glide.with(this)
                .load(value.backdropUrl != null ? value.backdropUrl : value.posterUrl)
                .centerCrop()
                .into(backdrop);
        // Converts 18 dp to pixels; at density 2.0 the radius is 36 px.
        int radius = Math.round(18 * getResources().getDisplayMetrics().density);
        Glide.with(this)
                .load(value.posterUrl != null ? value.posterUrl : value.backdropUrl)
                .transform(new CenterCrop(), new RoundedCorners(radius))
                .into(poster);

        // Only the series container changes with the type; the play button is shown in both
        // branches.
        if ("series".equals(value.playableType())) {
            seriesContainer.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.VISIBLE);
        } else {
            seriesContainer.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
        }
    }

    private void playItem() {
        if ("series".equals(item.playableType())) {
            // Uses the selected season, otherwise the first season, otherwise null.
            DradaRiaModels.Season season = selectedSeason != null ? selectedSeason
                    : (item.seasons != null && !item.seasons.isEmpty() ? item.seasons.get(0) : null);
            // Without episodes yet, the press only shows a short toast and opens nothing.
            if (season == null || season.episodes == null || season.episodes.isEmpty()) {
                Toast.makeText(this, "Carregando episodios...", Toast.LENGTH_SHORT).show();
                return;
            }
            // The play button always starts the first episode of the chosen season.
            openWatch(season.episodes.get(0));
        } else {
            // Sources cached on the item are used again, and the first one is opened without a
            // request.
            if (item.sources != null && !item.sources.isEmpty()) {
                openMovieWatch(item.sources.get(0));
            } else {
                requestMovieSources();
            }
        }
    }

    private void requestMovieSources() {
        api.sources(item.tmdbId, item.playableType(), 0, 0,
                new DradaRiaModels.DataCallback<List<DradaRiaModels.PlaybackSource>>() {
                    @Override public void onSuccess(List<DradaRiaModels.PlaybackSource> sources) {
                        if (sources == null || sources.isEmpty()) {
                            Toast.makeText(DetailsActivity.this, "Nenhuma fonte disponivel.", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Cached so that the next press skips the request.
                        item.sources = sources;
                        openMovieWatch(sources.get(0));
                    }

                    @Override public void onError(String message) {
                        Toast.makeText(DetailsActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });
    }

    public void openWatch(DradaRiaModels.Episode episode) {
        Intent intent = new Intent(this, WatchActivity.class);
        // The whole item goes with the chosen episode as intent extras under these keys.
        intent.putExtra("dradaria.watch.item", item);
        intent.putExtra("dradaria.watch.episode", episode);
        startActivity(intent);
    }

    public void openMovieWatch(DradaRiaModels.PlaybackSource source) {
        Intent intent = new Intent(this, MovieWatchActivity.class);
        intent.putExtra("dradaria.movie_watch.item", item);
        intent.putExtra("dradaria.movie_watch.source", source);
        startActivity(intent);
    }

    private String buildInfo(DradaRiaModels.CatalogItem value) {
        // Joins the year, a positive rating, the first genre and the kind; for example, 2020, 7.5,
        // "Drama" and a movie give "2020  -  * 7.5  -  Drama  -  Filme".
        StringBuilder out = new StringBuilder();
        if (!value.displayYear().isEmpty()) out.append(value.displayYear());
        if (value.rating != null && value.rating > 0) append(out, "* " + value.rating);
        if (value.genres != null && !value.genres.isEmpty()) append(out, value.genres.get(0));
        append(out, "series".equals(value.playableType()) ? "Serie" : "Filme");
        return out.toString();
    }

    private void append(StringBuilder out, String value) {
        // Skips null or empty parts and puts the separator only between parts, never at the start.
        if (value == null || value.isEmpty()) return;
        if (out.length() > 0) out.append("  -  ");
        out.append(value);
    }

    private String seasonName(DradaRiaModels.Season season) {
        // A season with no name gets a generated one, so season 3 reads "Temporada 3".
        return season.name != null && !season.name.isEmpty() ? season.name : "Temporada " + season.seasonNumber;
    }

    static String bestUrl(DradaRiaModels.PlaybackSource source) {
        // Prefers a non-empty directUrl, otherwise playbackUrl, which may itself be null.
        return source.directUrl != null && !source.directUrl.isEmpty() ? source.directUrl : source.playbackUrl;
    }

    /** playbackUrl como alternativa, se diferente da melhor URL e não for o proxy. */
    static String fallbackUrl(DradaRiaModels.PlaybackSource source) {
        if (source.playbackUrl == null || source.playbackUrl.isEmpty()) return "";
        // When directUrl is empty, bestUrl already is playbackUrl, so an empty string here means
        // there is no alternative.
        if (source.playbackUrl.equals(bestUrl(source))) return "";
        if (source.playbackUrl.contains("/api/proxy.php")) return "";
        return source.playbackUrl;
    }

    static String mimeType(DradaRiaModels.PlaybackSource source) {
        // An explicit mimeType always wins over guessing.
        if (source.mimeType != null && !source.mimeType.isEmpty()) return source.mimeType;
        // Both URLs are joined with a space so one regex checks either of them; the space
        // alternative lets an extension at the end of directUrl match, as in "a.m3u8 b.mp4".
        String url = (source.directUrl != null ? source.directUrl : "")
                + " " + (source.playbackUrl != null ? source.playbackUrl : "");
        // Format "hls" in any case, or a .m3u8 or .txt path before "?", a space or the end, gives
        // the HLS playlist type; anything else becomes video/mp4.
        if ("hls".equalsIgnoreCase(source.format) || url.matches("(?i).*\\.(m3u8|txt)(\\?|$| ).*")) {
            return "application/vnd.apple.mpegurl";
        }
        return "video/mp4";
    }
}
