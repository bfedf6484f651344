/*
 * Robolectric tests for the search screen and the search results screen. The first two tests type
 * into the inputs against TestBackend's server and wait on the main looper for list counts,
 * visibility changes and started intents. The paging test needs no server: it feeds 45 made-up
 * items straight into the results screen's SearchCallback. The last test checks that a filter
 * button's press effect settles back to rest. touch sends events through the activity's own
 * dispatch at the view's on-screen centre, and row lays out the RecyclerView so its rows exist
 * before they are read.
 */
package com.dradaria.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {
    @Test
    public void searchScreenLiveResultsPopularHistoryAndOpening() {
        TestBackend.use();
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText input = activity.findViewById(R.id.nx_s_input);
        RecyclerView list = activity.findViewById(R.id.nx_s_list);
        LinearLayout history = activity.findViewById(R.id.nx_s_history);

        input.setText("lamina");
        // Moves the looper's clock 300 ms ahead so any delayed post that starts the live search
        // runs; a plain idle would not reach it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        TestBackend.waitFor("live search", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("Lâmina Celeste", rowTitle(list, 0));
        assertEquals(View.GONE, activity.findViewById(R.id.nx_s_discovery).getVisibility());

        // A single letter leaves result mode: the list returns to 12 popular titles, discovery
        // shows, and the earlier query is now the only history entry.
        input.setText("l");
        TestBackend.waitFor("popular titles", () -> list.getAdapter().getItemCount() == 12);
        assertEquals("Operação Tempestade", rowTitle(list, 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nx_s_discovery).getVisibility());
        assertEquals(1, history.getChildCount());
        assertEquals("lamina", ((TextView) history.getChildAt(0)).getText().toString());

        // The query is sent, then cleared before its answer; the test expects the late answer
        // neither to replace the popular list nor to show the empty state.
        input.setText("zzzz");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        input.setText("");
        TestBackend.waitFor("the cleared search's answer", () -> activity.findViewById(R.id.nx_s_loading).getVisibility() == View.GONE);
        TestBackend.waitFor("popular titles again", () -> list.getAdapter().getItemCount() == 12);
        assertEquals(View.GONE, activity.findViewById(R.id.nx_s_empty).getVisibility());

        // Takes effect at once: the count is checked without a wait.
        activity.findViewById(R.id.nx_s_clear_history).performClick();
        assertEquals(0, history.getChildCount());

        input.setText("er");
        // The IME search action opens the results screen with the typed query as an extra.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent results = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchResultsActivity.class.getName(), results.getComponent().getClassName());
        assertEquals("er", results.getStringExtra(SearchResultsActivity.EXTRA_QUERY));

        row(list, 0).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
    }

    @Test
    public void resultsScreenFiltersAndShowsTheEmptyState() {
        TestBackend.use();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResultsActivity.class)
                .putExtra(SearchResultsActivity.EXTRA_QUERY, "er");
        SearchResultsActivity activity = Robolectric.buildActivity(SearchResultsActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.nx_rs_list);
        // The server returns 5 matches, under the page size of 20, so pagination stays hidden.
        TestBackend.waitFor("results", () -> list.getAdapter().getItemCount() == 5);
        assertEquals(View.GONE, activity.findViewById(R.id.nx_rs_pagination).getVisibility());

        activity.findViewById(R.id.nx_rs_filter_series).performClick();
        // Filters split the 5 into 2 series and 3 movies and are checked without a wait.
        assertEquals(2, list.getAdapter().getItemCount());
        activity.findViewById(R.id.nx_rs_filter_movies).performClick();
        assertEquals(3, list.getAdapter().getItemCount());
        activity.findViewById(R.id.nx_rs_filter_all).performClick();
        assertEquals(5, list.getAdapter().getItemCount());

        EditText input = activity.findViewById(R.id.nx_rs_input);
        input.setText("zzzz");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestBackend.waitFor("empty state", () -> activity.findViewById(R.id.nx_rs_empty).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getItemCount());

        activity.findViewById(R.id.nx_rs_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pagesOfTwentyStayInBoundsAndFiltersSplitSeriesFromMovies() {
        // No query extra and no server: results come only from the callback below.
        SearchResultsActivity activity = Robolectric.buildActivity(SearchResultsActivity.class).setup().get();
        List<DradaRiaModels.CatalogItem> items = new ArrayList<>();
        // 45 items: i 0..14 alternate anime and tv (15 series), i 15 and 16 have a null type, and
        // i 17..44 are movies (28).
        for (int i = 0; i < 45; i++) items.add(item(i < 15 ? (i % 2 == 0 ? "anime" : "tv") : (i < 17 ? null : "movie")));
        // Calling the inner callback directly hands the screen the list as if a search had
        // answered.
        activity.new SearchCallback().onSuccess(items);
        RecyclerView list = activity.findViewById(R.id.nx_rs_list);
        TextView pageInfo = activity.findViewById(R.id.nx_rs_page_info);
        View prev = activity.findViewById(R.id.nx_rs_btn_prev);
        View next = activity.findViewById(R.id.nx_rs_btn_next);

        // 45 items at 20 a page make 3 pages, the last holding 45 − 40 = 5.
        assertEquals("1 / 3", pageInfo.getText().toString());
        assertFalse(prev.isEnabled());
        // Prev on page 1 is disabled and a click leaves the page as it is; next on page 3 behaves
        // the same.
        prev.performClick();
        assertEquals("1 / 3", pageInfo.getText().toString());
        next.performClick();
        next.performClick();
        assertEquals("3 / 3", pageInfo.getText().toString());
        assertEquals(5, list.getAdapter().getItemCount());
        assertFalse(next.isEnabled());
        next.performClick();
        assertEquals("3 / 3", pageInfo.getText().toString());

        activity.findViewById(R.id.nx_rs_filter_series).performClick();
        // All 15 anime and tv items count as series, which is one page, so pagination hides.
        assertEquals(15, list.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.nx_rs_pagination).getVisibility());
        activity.findViewById(R.id.nx_rs_filter_movies).performClick();
        // Movies gives 2 pages because the two null-type items fall under it: 28 + 2 = 30, and
        // page 2 holds 30 − 20 = 10.
        assertEquals("1 / 2", pageInfo.getText().toString());
        assertTrue(next.isEnabled());
        next.performClick();
        assertEquals(10, list.getAdapter().getItemCount());
    }

    @Test
    public void aButtonTappedAgainWhileItComesBackReturnsToItsOwnLook() {
        SearchResultsActivity activity = Robolectric.buildActivity(SearchResultsActivity.class).setup().get();
        View button = activity.findViewById(R.id.nx_rs_filter_series);
        // Press, let the press effect run, then release before the next tap.
        touch(activity, button, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idle();
        touch(activity, button, MotionEvent.ACTION_UP);
        // The next tap lands before the release animation has run a frame.
        tap(activity, button);
        // Delta 0: alpha and scale must be back at exactly 1.
        assertEquals(1f, button.getAlpha(), 0f);
        assertEquals(1f, button.getScaleX(), 0f);
    }

    /** A finger's tap on the view, through the screen's own touch dispatch. */
    static void tap(Activity activity, View view) {
        // Idling after each event lets posted click and animation work run before the next step.
        touch(activity, view, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idle();
        touch(activity, view, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(Activity activity, View view, int action) {
        Rect bounds = new Rect();
        // Fails the test if the view has no visible area on screen, where the event would miss it.
        assertTrue(view.getGlobalVisibleRect(bounds));
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0; the point is the view's centre
        // in window coordinates.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, bounds.centerX(), bounds.centerY(), 0));
    }

    private static DradaRiaModels.CatalogItem item(String type) {
        DradaRiaModels.CatalogItem item = new DradaRiaModels.CatalogItem();
        // Only the type matters to the filters, so every item shares one title.
        item.title = "T";
        item.type = type;
        return item;
    }

    private static String rowTitle(RecyclerView list, int index) {
        return ((TextView) row(list, index).findViewById(R.id.nx_sr_title)).getText().toString();
    }

    private static View row(RecyclerView list, int index) {
        // An exact 1080×1920 measure and layout make the RecyclerView bind rows; getChildAt only
        // reaches rows laid out, so index must be a visible one.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(index);
    }
}
