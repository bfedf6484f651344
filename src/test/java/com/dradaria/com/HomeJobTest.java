/*
 * Exercises the home activity against the test backend. The sections and the VIP card load and the
 * splash hides. A card's watchlist mark and its open action work, and a saved continue-watching
 * entry reopens the watch screen at its position. The "see all" grid pages only within its bounds,
 * and the start_mode extra and the top tabs each list one content type. Adapters are driven by
 * creating and binding view holders directly rather than through layout.
 */
package com.dradaria.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeJobTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void homeShowsTheSectionsAndReopensContinueWatching() {
        TestBackend.use();
        TestBackend.signIn("Ana", "home-job@example.com", "segredo123");
        DradaRiaModels.CatalogItem item = new DradaRiaModels.CatalogItem();
        item.id = 1;
        item.tmdbId = "700101";
        item.type = "tv";
        item.title = "Sombras do Sertão";
        DradaRiaModels.Episode episode = new DradaRiaModels.Episode();
        episode.seasonNumber = 1;
        episode.episodeNumber = 3;
        // Saves season 1 episode 3 at 65000 ms of 600000; the last step expects exactly these
        // values in the watch intent.
        ContinueWatchingStore.saveSeries(context, item, episode, 65_000L, 600_000L, null);

        // Only create() runs at first, so the splash can be seen visible with EXTRA_KEEP_SPLASH
        // before start and resume; it is gone once the rows have loaded.
        ActivityController<DradaRiaActivity> controller = Robolectric.buildActivity(DradaRiaActivity.class,
                new Intent(context, DradaRiaActivity.class).putExtra(DradaRiaActivity.EXTRA_KEEP_SPLASH, true)).create();
        DradaRiaActivity activity = controller.get();
        View splash = activity.findViewById(R.id.nx_home_splash);
        assertEquals(View.VISIBLE, splash.getVisibility());
        controller.start().resume().visible();
        LinearLayout rows = activity.findViewById(R.id.nx_home_rows);
        View vip = activity.findViewById(R.id.nx_home_vip);
        TestBackend.waitFor("rows and VIP card", () -> rows.getChildCount() > 0 && vip.getVisibility() == View.VISIBLE);
        assertTrue(texts(rows).containsAll(Arrays.asList("Séries Atualizadas", "Em Alta", "Ação e Aventura")));
        assertEquals(View.GONE, splash.getVisibility());

        // Rows alternate header and content; child 1 is the first section's content, its first
        // child holds the cards, and the card is the first of those.
        View card = ((ViewGroup) ((ViewGroup) rows.getChildAt(1)).getChildAt(0)).getChildAt(0);
        TextView mark = card.findViewById(R.id.nx_card_watchlist);
        mark.performClick();
        // The mark's text turns to a check once the item is saved; its tag is the item that
        // WatchlistStore must then contain.
        TestBackend.waitFor("watchlist mark", () -> "✓".contentEquals(mark.getText()));
        assertTrue(WatchlistStore.contains(context, (DradaRiaModels.CatalogItem) mark.getTag()));
        card.performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertTrue(details.getSerializableExtra(DetailsActivity.EXTRA_ITEM) instanceof DradaRiaModels.CatalogItem);

        RecyclerView continueList = activity.findViewById(R.id.nx_home_continue);
        // Row 0 is created and bound by hand, since this list is never laid out in the test.
        RecyclerView.ViewHolder holder = continueList.getAdapter().createViewHolder(continueList, 0);
        continueList.getAdapter().bindViewHolder(holder, 0);
        holder.itemView.performClick();
        Intent watch = shadowOf(activity).getNextStartedActivity();
        assertEquals(WatchActivity.class.getName(), watch.getComponent().getClassName());
        // The item and episode extras are read under their literal keys.
        assertEquals("700101", ((DradaRiaModels.CatalogItem) watch.getSerializableExtra("dradaria.watch.item")).tmdbId);
        assertEquals(3, ((DradaRiaModels.Episode) watch.getSerializableExtra("dradaria.watch.episode")).episodeNumber);
        assertEquals(65_000L, watch.getLongExtra(WatchActivity.EXTRA_POSITION, 0L));
    }

    @Test
    public void seeAllPagesForwardAndBackWithinThePages() {
        TestBackend.use();
        DradaRiaActivity activity = start(new Intent(context, DradaRiaActivity.class));
        LinearLayout rows = activity.findViewById(R.id.nx_home_rows);
        TestBackend.waitFor("rows", () -> rows.getChildCount() > 0);
        // Even children are section headers, with the title at index 0 and the see-all control at
        // index 1; only the "Em Alta" section is opened.
        for (int i = 0; i < rows.getChildCount(); i += 2) {
            ViewGroup header = (ViewGroup) rows.getChildAt(i);
            if ("Em Alta".equals(((TextView) header.getChildAt(0)).getText().toString())) header.getChildAt(1).performClick();
        }
        LinearLayout pages = activity.findViewById(R.id.nx_home_pages);
        RecyclerView grid = activity.findViewById(R.id.nx_home_grid);
        View loading = activity.findViewById(R.id.nx_home_loading);
        TestBackend.waitFor("page 1", () -> "1".equals(currentPage(pages)));
        // The first page is full, holding GRID_LIMIT items.
        assertEquals(DradaRiaActivity.GRID_LIMIT, grid.getAdapter().getItemCount());

        // Child 0 is the previous control; on page 1 it must start no load, so the loading view
        // stays GONE. The last child is next.
        pages.getChildAt(0).performClick();
        assertEquals("no page before the first", View.GONE, loading.getVisibility());
        pages.getChildAt(pages.getChildCount() - 1).performClick();
        TestBackend.waitFor("page 2", () -> "2".equals(currentPage(pages)));
        assertTrue(grid.getAdapter().getItemCount() > 0);
        // With four children (previous, 1, 2, next), page 2 is the last, so next must not start a
        // load.
        if (pages.getChildCount() == 4) {
            pages.getChildAt(3).performClick();
            assertEquals("no page after the last", View.GONE, loading.getVisibility());
        }
        pages.getChildAt(0).performClick();
        TestBackend.waitFor("back to page 1", () -> "1".equals(currentPage(pages)));
        assertEquals(DradaRiaActivity.GRID_LIMIT, grid.getAdapter().getItemCount());

        // Back closes the grid block and shows the section rows again.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, rows.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.nx_home_grid_block).getVisibility());
    }

    @Test
    public void startModeAndTopTabsListTheirType() {
        TestBackend.use();
        DradaRiaActivity activity = start(new Intent(context, DradaRiaActivity.class).putExtra("start_mode", "movie"));
        RecyclerView grid = activity.findViewById(R.id.nx_home_grid);
        TestBackend.waitFor("movies", () -> grid.getAdapter().getItemCount() > 0);
        // In start mode the rows are hidden and only the grid shows movies, six titles in total.
        assertEquals(View.GONE, activity.findViewById(R.id.nx_home_rows).getVisibility());
        assertEquals(new HashSet<>(Arrays.asList("A Última Estação", "Operação Tempestade", "O Código Perdido", "Noite no Farol",
                "Pequenos Gigantes", "Órbita Zero")), new HashSet<>(titles(grid)));

        ((ViewGroup) activity.findViewById(R.id.nx_top_tabs)).getChildAt(3).performClick();
        // The tab at index 3 switches the grid to animes, titled "Animes", and the backend has
        // exactly two.
        TestBackend.waitFor("animes", () -> grid.getAdapter().getItemCount() == 2);
        assertEquals("Animes", ((TextView) activity.findViewById(R.id.nx_home_grid_title)).getText().toString());
        assertEquals(new HashSet<>(Arrays.asList("Lâmina Celeste", "Guardiões da Aurora")), new HashSet<>(titles(grid)));
    }

    private static DradaRiaActivity start(Intent intent) {
        return Robolectric.buildActivity(DradaRiaActivity.class, intent).setup().get();
    }

    /**
     * Returns the text of the selected page button, or null when none is selected.
     */
    private static String currentPage(LinearLayout pages) {
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (pages.getChildAt(i).isSelected()) return ((TextView) pages.getChildAt(i)).getText().toString();
        }
        return null;
    }

    private static List<String> titles(RecyclerView grid) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // One holder per position, created and bound in turn, so titles are read without any
            // layout.
            RecyclerView.ViewHolder holder = grid.getAdapter().createViewHolder(grid, 0);
            grid.getAdapter().bindViewHolder(holder, i);
            out.add(((TextView) holder.itemView.findViewById(R.id.nx_card_title)).getText().toString());
        }
        return out;
    }

    /**
     * Collects every TextView's text depth-first, headers and cards alike.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
