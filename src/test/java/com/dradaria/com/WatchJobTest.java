/*
 * Exercises the series and movie watch screens under Robolectric against the test backend. A
 * series episode is played, stepped through with the on-screen buttons and the episodes panel, and
 * saved to continue watching on leaving. A movie is downloaded and left behind as a mini player,
 * which is then followed across screens, expanded and closed. A third test checks that a failing
 * direct URL falls back to the playback URL. Buttons are reached by content description through
 * tap, the playing URI is read from the activity's player, and each asynchronous step waits on the
 * URI or the view state it should produce.
 */
package com.dradaria.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class WatchJobTest {
    /**
     * Gives "" while nothing is queued yet, so waitFor conditions built on startsWith stay false
     * instead of throwing.
     */
    private static String uri(WatchActivity activity) {
        MediaItem media = activity.player.player.getCurrentMediaItem();
        return media == null ? "" : media.localConfiguration.uri.toString();
    }

    /**
     * Requires exactly one view with that content description under the decor view. A missing or
     * duplicated button fails with the description as the message.
     */
    private static void tap(WatchActivity activity, String description) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(description, 1, found.size());
        found.get(0).performClick();
    }

    /**
     * Takes the first RecyclerView, depth-first, that already has child views, so a list that is
     * still empty does not count. This lets the caller wait until the episodes panel has rows laid
     * out.
     */
    private static RecyclerView findGrid(View view) {
        if (view instanceof RecyclerView && ((RecyclerView) view).getChildCount() > 0) return (RecyclerView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = findGrid(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * A minimal catalog item: only tmdbId and type vary here, and the title is fixed.
     */
    private static DradaRiaModels.CatalogItem item(String tmdbId, String type) {
        DradaRiaModels.CatalogItem item = new DradaRiaModels.CatalogItem();
        item.tmdbId = tmdbId;
        item.type = type;
        item.title = "Titulo";
        return item;
    }

    @Test
    public void playsTheSourceStepsThroughEpisodesAndSavesOnLeaving() {
        // Every media URL of this title starts with this prefix, followed by the episode part such
        // as "s1e1-". A startsWith check therefore tells which episode plays, whatever comes
        // after.
        String media = TestBackend.use().baseUrl() + "/media/700101-";
        Application app = RuntimeEnvironment.getApplication();
        DradaRiaModels.Episode first = new DradaRiaModels.Episode();
        first.seasonNumber = 1;
        first.episodeNumber = 1;
        ActivityController<WatchActivity> screen = Robolectric.buildActivity(WatchActivity.class,
                WatchActivity.intent(app, item("700101", "tv"), first, 0L)).setup();
        WatchActivity activity = screen.get();
        RecyclerView next = activity.findViewById(R.id.nx_w_next);
        // Three next episodes at episode 1 and two at episode 2 fit a list of the episodes after
        // the current one.
        TestBackend.waitFor("source and next episodes", () -> uri(activity).startsWith(media + "s1e1-") && next.getAdapter().getItemCount() == 3);

        tap(activity, "Proximo");
        TestBackend.waitFor("episode 2", () -> uri(activity).startsWith(media + "s1e2-"));
        assertEquals(2, next.getAdapter().getItemCount());
        // Steps back to episode 1 without waiting; the episodes panel below then jumps straight to
        // episode 3.
        tap(activity, "Anterior");
        tap(activity, "Velocidade");
        ArrayList<View> options = new ArrayList<>();
        // The speed picker is the latest dialog, and its 1.5x option is found by visible text.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(options, "1.5x", View.FIND_VIEWS_WITH_TEXT);
        options.get(0).performClick();
        // Picking the option sets the player's playback speed right away, compared with zero
        // tolerance.
        assertEquals(1.5f, activity.player.player.getPlaybackParameters().speed, 0f);
        tap(activity, "Episodios");
        TestBackend.waitFor("episodes panel", () -> findGrid(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null);
        // Adapter position 2 is the third row; the wait below expects s1e3, so the panel's rows
        // start at episode 1.
        findGrid(ShadowDialog.getLatestDialog().getWindow().getDecorView()).findViewHolderForAdapterPosition(2).itemView.performClick();
        TestBackend.waitFor("episode 3", () -> uri(activity).startsWith(media + "s1e3-"));
        // Two steps back from episode 3 reach episode 1, and only the final state is awaited.
        tap(activity, "Anterior");
        tap(activity, "Anterior");
        TestBackend.waitFor("episode 1", () -> uri(activity).startsWith(media + "s1e1-"));
        tap(activity, "Reportar");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        tap(activity, "Transmitir");
        // The cast sheet is a fragment added later under the tag DlnaDevicesSheet, so it is
        // awaited rather than asserted at once.
        TestBackend.waitFor("cast sheet", () -> activity.getSupportFragmentManager().findFragmentByTag("DlnaDevicesSheet") != null);
        tap(activity, "Bloquear");
        // Locking turns the player view's controller off.
        assertFalse(((PlayerView) activity.findViewById(R.id.nx_w_player)).getUseController());

        activity.finish();
        // Driving the controller through pause, stop and destroy after finish is the leaving that
        // must store the entry read below.
        screen.pause().stop().destroy();
        ContinueWatchingStore.Entry saved = ContinueWatchingStore.list(app).get(0);
        assertEquals("700101", saved.item.tmdbId);
        assertEquals(1, saved.episodeNumber);
        // The mini player keeps the series player page of the episode in use on leaving, season 1
        // episode 1.
        assertTrue(MiniPlayerManager.current().pageUrl.endsWith("/player/series/700101/1/1"));
    }

    @Test
    public void movieDownloadsThenItsMiniPlayerFollowsTheNextScreenClosesAndExpands() {
        String media = TestBackend.use().baseUrl() + "/media/800201-";
        Application app = RuntimeEnvironment.getApplication();
        // The download must take the player page's video: this source's own fallback URL is missing.
        DradaRiaModels.PlaybackSource source = new DradaRiaModels.PlaybackSource();
        // directUrl names a media file of this title that the backend serves, while playbackUrl
        // names one it does not.
        source.directUrl = media + "1080p.mp4";
        source.playbackUrl = media + "sumiu.mkv";
        ActivityController<MovieWatchActivity> screen = Robolectric.buildActivity(MovieWatchActivity.class,
                MovieWatchActivity.intent(app, item("800201", "movie"), source, 0L)).setup();
        // Waits until the player has taken a URL under this title's media prefix.
        TestBackend.waitFor("movie source", () -> uri(screen.get()).startsWith(media));
        tap(screen.get(), "Baixar");
        TextView status = screen.get().findViewById(R.id.nx_w_download_status);
        // Download status text starting with "Download concluido" marks the finished download.
        TestBackend.waitFor("download of the page's video", () -> status.getText().toString().startsWith("Download concluido"));
        tap(screen.get(), "Transmitir");
        // On the movie screen, cast starts DlnaDevicesActivity instead of the sheet the series
        // screen opens.
        assertEquals(DlnaDevicesActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
        screen.get().finish();
        screen.pause().stop().destroy();
        // Leaving the movie screen keeps a mini player active.
        assertTrue(MiniPlayerManager.hasActive());

        ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class).setup();
        // The mini player is the view carrying this tag inside the content view, and its first
        // child is the WebView.
        WebView miniWeb = (WebView) ((ViewGroup) search.get().findViewById(android.R.id.content).findViewWithTag(0x0C1E7701)).getChildAt(0);
        search.pause();
        // Pausing a screen destroys the mini player's WebView.
        assertTrue(shadowOf(miniWeb).wasDestroyCalled());
        search.resume();
        // After resume, a mini player view with the tag is present again.
        assertNotNull(search.get().findViewById(android.R.id.content).findViewWithTag(0x0C1E7701));

        DetailsActivity details = DetailsJobTest.open("800201", "movie");
        // The updated position travels into the expand intent, as 90,500 ms in EXTRA_POSITION.
        MiniPlayerManager.updatePosition(90_500L);
        SearchJobTest.tap(details, details.findViewById(android.R.id.content).findViewWithTag(0x0C1E7701));
        Intent expanded = shadowOf(details).getNextStartedActivity();
        assertEquals(MovieWatchActivity.class.getName(), expanded.getComponent().getClassName());
        assertNotNull(expanded.getSerializableExtra("dradaria.movie_watch.item"));
        assertEquals(90_500L, expanded.getLongExtra(MovieWatchActivity.EXTRA_POSITION, 0L));

        DetailsActivity other = DetailsJobTest.open("800202", "movie");
        ViewGroup second = other.findViewById(android.R.id.content).findViewWithTag(0x0C1E7701);
        // On another title's details screen the mini player still shows; its second child closes
        // it, which clears the active state.
        second.getChildAt(1).performClick();
        assertFalse(MiniPlayerManager.hasActive());
    }

    @Test
    public void aFailingBestUrlFallsBackToThePlaybackUrl() {
        // The direct URL names a file the backend does not serve, so the player must end on
        // exactly the playback URL.
        String base = TestBackend.use().baseUrl();
        DradaRiaModels.PlaybackSource source = new DradaRiaModels.PlaybackSource();
        source.directUrl = base + "/media/sumiu.mp4";
        source.playbackUrl = base + "/media/800201-720p.mp4";
        MovieWatchActivity activity = Robolectric.buildActivity(MovieWatchActivity.class,
                MovieWatchActivity.intent(RuntimeEnvironment.getApplication(), item("800201", "movie"), source, 0L)).setup().get();
        TestBackend.waitFor("fallback", () -> uri(activity).equals(source.playbackUrl));
    }
}
