/*
 * Robolectric tests that drive DetailsActivity against the test backend: a series's season
 * selector and episode search feeding the play intent, a movie's play opening the movie screen
 * with a fetched source, and leaving before the detail answer arrives. open builds and fully sets
 * up the activity from a CatalogItem holding only an id, a type and a placeholder title, and each
 * test calls TestBackend.use first.
 */
package com.dradaria.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DetailsJobTest {
    static DetailsActivity open(String tmdbId, String type) {
        return Robolectric.buildActivity(DetailsActivity.class, intent(tmdbId, type)).setup().get();
    }

    private static Intent intent(String tmdbId, String type) {
        DradaRiaModels.CatalogItem item = new DradaRiaModels.CatalogItem();
        item.tmdbId = tmdbId;
        item.type = type;
        // A placeholder, so a real title shown later must come from the backend.
        item.title = "?";
        return new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class).putExtra(DetailsActivity.EXTRA_ITEM, item);
    }

    @Test
    public void seriesListsSeasonsAndEpisodesAndPlaysTheChosenSeason() {
        TestBackend.use();
        DetailsActivity activity = open("700101", "tv");
        TextView title = activity.findViewById(R.id.nx_d_title);
        RecyclerView episodes = activity.findViewById(R.id.nx_d_eps);
        // Four items means the first season's episodes have arrived along with the detail.
        TestBackend.waitFor("detail and episodes", () -> episodes.getAdapter().getItemCount() == 4);
        assertEquals("Sombras do Sertão", title.getText().toString());

        activity.findViewById(R.id.nx_d_season_selector).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0)).getChildAt(1).performClick();
        assertEquals(3, episodes.getAdapter().getItemCount());
        assertEquals("Temporada 2", ((TextView) activity.findViewById(R.id.nx_d_eps_title)).getText().toString());

        ((EditText) activity.findViewById(R.id.nx_d_episode_search)).setText("acordo");
        assertEquals(1, episodes.getAdapter().getItemCount());

        activity.findViewById(R.id.nx_d_play).performClick();
        // Play starts the watch screen with the one filtered episode, season 2 episode 1.
        Intent watch = shadowOf(activity).getNextStartedActivity();
        assertEquals(WatchActivity.class.getName(), watch.getComponent().getClassName());
        DradaRiaModels.Episode episode = (DradaRiaModels.Episode) watch.getSerializableExtra("dradaria.watch.episode");
        assertEquals(2, episode.seasonNumber);
        assertEquals(1, episode.episodeNumber);
    }

    @Test
    public void moviePlayFetchesASourceAndOpensTheMovieScreen() {
        TestBackend.use();
        DetailsActivity activity = open("800201", "movie");
        TestBackend.waitFor("detail", () -> "A Última Estação".contentEquals(((TextView) activity.findViewById(R.id.nx_d_title)).getText()));
        activity.findViewById(R.id.nx_d_play).performClick();
        // A movie waits here because a source must be fetched before the screen opens.
        TestBackend.waitFor("movie screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent watch = shadowOf(activity).getNextStartedActivity();
        assertEquals(MovieWatchActivity.class.getName(), watch.getComponent().getClassName());
        assertNotNull(watch.getSerializableExtra("dradaria.movie_watch.source"));
    }

    @Test
    public void leavingBeforeTheDetailArrivesLeavesItsAnswerUnbound() {
        TestBackend.use();
        // Destroyed before the answer arrives; with no assertions the test passes when letting the
        // answer arrive for 1500 ms throws nothing.
        Robolectric.buildActivity(DetailsActivity.class, intent("700101", "tv")).create().destroy();
        TestBackend.runFor("the detail's answer", 1500);
    }
}
