/*
 * Plays an episode, or a movie when episode is null, in NativePlayerSupport, lists what to watch
 * next and wires the download, cast and report controls. onCreate reads the extras and calls
 * start, which builds the site player URL, fills the header, loads the next list and either plays
 * a source already set or fetches sources from the API, falling back through them in order as
 * playback fails. Switching to another episode or movie saves progress, resets item, episode,
 * source and startMs and runs start again, so each async answer compares the item and episode it
 * captured to drop stale results. Pausing saves progress and, when finishing, hands playback to
 * the mini player.
 */
package com.dradaria.com;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Plays one episode of a series with the native player; MovieWatchActivity reuses it for a movie,
 * which is the case with no episode.
 */
public class WatchActivity extends DradaRiaBaseActivity implements NativePlayerSupport.Host {
    /**
     * Start position in milliseconds; used for the first source played and then reset to 0.
     */
    static final String EXTRA_POSITION = "dradaria.watch.position";

    private final DradaRiaApi api = new DradaRiaApi();
    /**
     * Its pageUrl follows the current title and is handed to the download controller, saved
     * progress and the mini player session.
     */
    private final WebPlayerSupport web = new WebPlayerSupport();
    DradaRiaModels.CatalogItem item;
    /** Null on the movie screen. */
    DradaRiaModels.Episode episode;
    /**
     * The source now playing; when it is already set as start runs, it is played as the only
     * source without a fetch.
     */
    DradaRiaModels.PlaybackSource source;
    long startMs;
    NativePlayerSupport player;
    /**
     * Sources are tried in list order, and sourceIndex marks the one now playing so
     * onPlaybackFailed can move to the next.
     */
    private List<DradaRiaModels.PlaybackSource> sources;
    private int sourceIndex;
    /**
     * The current season's episodes sorted by number; previous, next and playlist positions all
     * index into it.
     */
    private List<DradaRiaModels.Episode> seasonEpisodes = new ArrayList<>();
    private NextVideoAdapter nextAdapter;
    private VideoDownloadController download;
    private TextView title;
    private TextView meta;
    private TextView nextTitle;

    /**
     * The extra keys here must match those readExtras reads.
     */
    static Intent intent(Context context, DradaRiaModels.CatalogItem item, DradaRiaModels.Episode episode, long positionMs) {
        return new Intent(context, WatchActivity.class)
                .putExtra("dradaria.watch.item", item)
                .putExtra("dradaria.watch.episode", episode)
                .putExtra(EXTRA_POSITION, positionMs);
    }

    /** Reads this screen's extras; false ends the screen. */
    boolean readExtras(Intent intent) {
        item = (DradaRiaModels.CatalogItem) intent.getSerializableExtra("dradaria.watch.item");
        episode = (DradaRiaModels.Episode) intent.getSerializableExtra("dradaria.watch.episode");
        startMs = intent.getLongExtra(EXTRA_POSITION, 0L);
        // This screen needs both; a missing extra comes back null and ends the screen.
        return item != null && episode != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nixplay_watch);
        // Returning right after finish keeps the rest of onCreate from touching a null item.
        if (!readExtras(getIntent())) {
            finish();
            return;
        }
        // This screen now plays natively what a mini player may have been playing.
        MiniPlayerManager.clear();
        title = findViewById(R.id.nx_w_title);
        meta = findViewById(R.id.nx_w_meta);
        nextTitle = findViewById(R.id.nx_w_next_title);
        // This activity is passed as the host, so the player's controls call back into onPrevious,
        // onNext, onCast and the rest.
        player = new NativePlayerSupport(this, findViewById(R.id.nx_w_player), this);
        nextAdapter = new NextVideoAdapter(this::openNext);
        RecyclerView next = findViewById(R.id.nx_w_next);
        next.setLayoutManager(new LinearLayoutManager(this));
        next.setAdapter(nextAdapter);
        // The title and source are supplied as lambdas, so a download started after a switch uses
        // the current title and source.
        download = new VideoDownloadController(this, web, this::downloadTitle, () -> source);
        download.bind(findViewById(R.id.nx_w_download),
                findViewById(R.id.nx_w_download_progress), findViewById(R.id.nx_w_download_status), findViewById(R.id.nx_w_download_result));
        findViewById(R.id.nx_w_cast).setOnClickListener(v -> onCast());
        findViewById(R.id.nx_w_report).setOnClickListener(v -> onReport());
        start();
    }

    /** Shows and plays the current item or episode, fetching its sources unless one was given. */
    private void start() {
        // With a season and episode the page path gains both numbers, e.g. /player/TYPE/ID/2/1.
        web.pageUrl = episode != null
                ? WebPlayerSupport.buildPlayerUrl(item, episode.seasonNumber, episode.episodeNumber)
                : WebPlayerSupport.buildPlayerUrl(item, null, null);
        title.setText(item.title != null ? item.title : "");
        // E.g. "Temporada 2 · Episodio 1 · NAME" for an episode, or the year plus audio label for
        // a movie.
        meta.setText(episode != null
                ? "Temporada " + episode.seasonNumber + "  ·  Episodio " + episode.episodeNumber + (episode.name != null ? "  ·  " + episode.name : "")
                : item.displayYear() + (item.audioLabel != null ? "  ·  " + item.audioLabel : ""));
        loadNext();
        if (source != null) {
            sources = Collections.singletonList(source);
            playSource(0);
            return;
        }
        // Captured so the answer can be checked against whatever is current when it arrives.
        DradaRiaModels.CatalogItem requestedItem = item;
        DradaRiaModels.Episode requestedEpisode = episode;
        // A movie passes 0 for both season and episode.
        api.sources(item.tmdbId, item.playableType(), episode != null ? episode.seasonNumber : 0, episode != null ? episode.episodeNumber : 0,
                new DradaRiaModels.DataCallback<List<DradaRiaModels.PlaybackSource>>() {
                    @Override public void onSuccess(List<DradaRiaModels.PlaybackSource> data) {
                        // An answer for a title or episode left meanwhile is dropped.
                        if (isFinishing() || requestedItem != item || requestedEpisode != episode) return;
                        // No sources leaves nothing playing; only the toast reports it.
                        if (data == null || data.isEmpty()) {
                            Toast.makeText(WatchActivity.this, "Nenhuma fonte disponivel.", Toast.LENGTH_LONG).show();
                            return;
                        }
                        sources = data;
                        playSource(0);
                    }

                    @Override public void onError(String message) {
                        if (!isFinishing()) Toast.makeText(WatchActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void playSource(int index) {
        sourceIndex = index;
        source = sources.get(index);
        player.play(source, downloadTitle(), startMs);
        // Reset so a fallback source or a later episode starts from the beginning.
        startMs = 0L;
    }

    /** Next episodes of the season, or other movies. */
    private void loadNext() {
        if (episode == null) {
            loadOtherMovies();
            return;
        }
        // Only a season with a non-empty episode list counts as found.
        DradaRiaModels.Season season = season(item, episode.seasonNumber);
        // Without loaded seasons the episodes are fetched, stored on the item, and loadNext runs
        // again only if the season now exists, so a missing season can't loop.
        if (season == null) {
            DradaRiaModels.CatalogItem requestedItem = item;
            api.episodes(item.tmdbId, new DradaRiaModels.DataCallback<List<DradaRiaModels.Season>>() {
                @Override public void onSuccess(List<DradaRiaModels.Season> data) {
                    if (requestedItem != item || data == null) return;
                    item.seasons = data;
                    if (season(item, episode.seasonNumber) != null) loadNext();
                }

                @Override public void onError(String message) {
                }
            });
            return;
        }
        // The full season backs navigation, while the visible list holds only the episodes after
        // the current one.
        seasonEpisodes = nextEpisodes(season.episodes, null);
        // -1 when the current episode's number is not in the season, which disables both previous
        // and next below.
        int index = indexOf(seasonEpisodes, episode);
        List<NextVideoAdapter.NextVideo> videos = new ArrayList<>();
        List<String> numbers = new ArrayList<>();
        for (DradaRiaModels.Episode e : seasonEpisodes) numbers.add(String.valueOf(e.episodeNumber));
        for (DradaRiaModels.Episode e : nextEpisodes(season.episodes, episode)) videos.add(NextVideoAdapter.NextVideo.episode(e));
        nextTitle.setText("Proximos episodios");
        nextAdapter.setVideos(videos);
        // Labels are the episode numbers as text, e.g. "1", "2", "3" with index 1 while episode 2
        // plays.
        player.setPlaylist(numbers, index);
        // E.g. in a three-episode season at index 2, previous is on and next is off.
        player.setNavigation(index > 0, index >= 0 && index + 1 < seasonEpisodes.size());
    }

    private void loadOtherMovies() {
        nextTitle.setText("Outros filmes");
        // The playlist and navigation are cleared until the movie list arrives.
        player.setPlaylist(null, 0);
        player.setNavigation(false, false);
        DradaRiaModels.CatalogItem current = item;
        api.listPage("movie", "popular", 12, 0, new DradaRiaModels.DataCallback<DradaRiaModels.CatalogPage>() {
            @Override public void onSuccess(DradaRiaModels.CatalogPage page) {
                if (current != item || page == null || page.items == null) return;
                List<NextVideoAdapter.NextVideo> videos = new ArrayList<>();
                for (DradaRiaModels.CatalogItem other : page.items) {
                    // The current movie and entries without a tmdbId are left out.
                    if (other.tmdbId != null && !other.tmdbId.equals(current.tmdbId)) videos.add(NextVideoAdapter.NextVideo.movie(other));
                }
                nextAdapter.setVideos(videos);
                // Next is enabled only when there is another movie; onNext then opens the first
                // one.
                player.setNavigation(false, !videos.isEmpty());
            }

            @Override public void onError(String message) {
            }
        });
    }

    /**
     * The season's episodes in episode-number order, only those after {@code after} when given,
     * e.g. episodes 3, 1, 2 after episode 1 give 2, 3.
     */
    static List<DradaRiaModels.Episode> nextEpisodes(List<DradaRiaModels.Episode> season, DradaRiaModels.Episode after) {
        List<DradaRiaModels.Episode> out = new ArrayList<>();
        if (season == null) return out;
        for (DradaRiaModels.Episode e : season) {
            // Null entries are skipped, and a null season yields an empty list.
            if (e != null && (after == null || e.episodeNumber > after.episodeNumber)) out.add(e);
        }
        Collections.sort(out, Comparator.comparingInt(e -> e.episodeNumber));
        return out;
    }

    private static DradaRiaModels.Season season(DradaRiaModels.CatalogItem item, int number) {
        if (item.seasons == null) return null;
        for (DradaRiaModels.Season s : item.seasons) {
            if (s.seasonNumber == number && s.episodes != null && !s.episodes.isEmpty()) return s;
        }
        return null;
    }

    /**
     * Matches on episodeNumber rather than object identity.
     */
    private static int indexOf(List<DradaRiaModels.Episode> episodes, DradaRiaModels.Episode episode) {
        for (int i = 0; i < episodes.size(); i++) {
            if (episodes.get(i).episodeNumber == episode.episodeNumber) return i;
        }
        return -1;
    }

    /**
     * An episode entry stays in the current series; a movie entry replaces the item.
     */
    private void openNext(NextVideoAdapter.NextVideo video) {
        if (video.episode != null) switchTo(item, video.episode);
        else if (video.item != null) switchTo(video.item, null);
    }

    /** Plays another episode or movie on this screen, saving where the current one stopped. */
    private void switchTo(DradaRiaModels.CatalogItem nextItem, DradaRiaModels.Episode nextEpisode) {
        // Saved before the fields change, so the position is recorded for the title being left.
        saveProgress();
        item = nextItem;
        episode = nextEpisode;
        // Clearing source makes start fetch sources for the new title.
        source = null;
        startMs = 0L;
        start();
    }

    private String downloadTitle() {
        String name = item.title != null ? item.title : "";
        // E.g. "TITLE - T2E1" for season 2 episode 1.
        return episode != null ? name + " - T" + episode.seasonNumber + "E" + episode.episodeNumber : name;
    }

    private void saveProgress() {
        if (episode != null) ContinueWatchingStore.saveSeries(this, item, episode, player.positionMs(), player.durationMs(), web.pageUrl);
        else ContinueWatchingStore.saveMovie(this, item, player.positionMs(), player.durationMs(), web.pageUrl);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Null when onCreate ended early on missing extras.
        if (player == null) return;
        saveProgress();
        // Leaving the screen hands the video over to the mini player at the same position.
        if (isFinishing()) MiniPlayerManager.start(new MiniPlayerManager.Session(item, episode, source, web.pageUrl, player.positionMs()));
        player.player.pause();
    }

    @Override
    protected void onDestroy() {
        if (player != null) player.release();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so the download controller receives the results for its own requests.
        if (download != null) download.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override public void onPrevious() {
        int index = indexOf(seasonEpisodes, episode);
        if (index > 0) switchTo(item, seasonEpisodes.get(index - 1));
    }

    @Override public void onNext() {
        // A series moves to the following episode of the season; a movie opens the first entry of
        // the other-movies list.
        int index = episode != null ? indexOf(seasonEpisodes, episode) : -1;
        if (episode != null && index >= 0 && index + 1 < seasonEpisodes.size()) switchTo(item, seasonEpisodes.get(index + 1));
        else if (episode == null && nextAdapter.first() != null) openNext(nextAdapter.first());
    }

    @Override public void onPlaylistSelected(int position) {
        // The position indexes seasonEpisodes, matching the playlist set in loadNext.
        if (position >= 0 && position < seasonEpisodes.size()) switchTo(item, seasonEpisodes.get(position));
    }

    @Override public void onCast() {
        // A movie opens the device list screen; an episode shows the sheet with its numbers and
        // pauses local playback once a device is picked.
        if (episode == null) {
            startActivity(new Intent(this, DlnaDevicesActivity.class)
                    .putExtra(DlnaDevicesActivity.EXTRA_ITEM, item)
                    .putExtra(DlnaDevicesActivity.EXTRA_SOURCE, source));
            return;
        }
        DlnaDevicesSheet.show(getSupportFragmentManager(), item, source, episode.seasonNumber, episode.episodeNumber,
                device -> player.player.pause());
    }

    @Override public void onDownload() {
        // Clicking the download button runs the same path as a tap on it.
        findViewById(R.id.nx_w_download).performClick();
    }

    @Override public void onReport() {
        if (episode != null) ReportIssueDialog.showEpisode(this, item, episode);
        else ReportIssueDialog.showMovie(this, item);
    }

    @Override public void onMiniPlayer() {
        // Finishing makes onPause see isFinishing and start the mini player at the current
        // position.
        finish();
    }

    @Override public void onPlaybackFailed() {
        // After the last source fails only the toast remains.
        if (sources != null && sourceIndex + 1 < sources.size()) playSource(sourceIndex + 1);
        else Toast.makeText(this, "Nao foi possivel reproduzir este video.", Toast.LENGTH_LONG).show();
    }
}
