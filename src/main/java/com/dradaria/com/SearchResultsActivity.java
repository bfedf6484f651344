/*
 * Shows search results for a text query as a two-column grid, with an all/series/movies filter and
 * client-side paging of 20 items per page. A query comes from the intent extra or the keyboard
 * search action. runSearch resets the page and filter and asks the API, and SearchCallback stores
 * the full list and calls applyFilter. applyFilter narrows allResults into filteredResults,
 * calculatePages derives totalPages from it, and showPage hands one slice to the adapter and
 * updates the pager controls. The previous and next buttons go through goToPage, which keeps the
 * page within 1..totalPages.
 */
package com.dradaria.com;

import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsActivity extends DradaRiaBaseActivity {
    /**
     * Read once in onCreate as the initial query; a missing extra becomes an empty string, which
     * runSearch ignores.
     */
    static final String EXTRA_QUERY = "dradaria.search_results.query";

    private static final int ITEMS_PER_PAGE = 20;

    private final DradaRiaApi api = new DradaRiaApi();

    private EditText input;
    private TextView filterAll;
    private TextView filterSeries;
    private TextView filterMovies;
    private TextView empty;
    private ProgressBar loading;
    private LinearLayout pagination;
    private TextView pageInfo;
    private ImageButton btnPrev;
    private ImageButton btnNext;

    private SearchResultsAdapter adapter;
    /**
     * Unfiltered list from the last successful search; it is null until the first callback, and
     * filterItems treats null like an empty list.
     */
    private List<DradaRiaModels.CatalogItem> allResults;
    /**
     * Subset of allResults for the current filter. showPage slices it, so applyFilter sets it and
     * runs calculatePages before calling showPage.
     */
    private List<DradaRiaModels.CatalogItem> filteredResults;
    private String currentQuery = "";
    private String currentFilter = "all";
    /**
     * 1-based page index into filteredResults.
     */
    private int currentPage = 1;
    private int totalPages = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nixplay_search_results);
        SiteHeaderHelper.bind(this);

        input = findViewById(R.id.nx_rs_input);
        filterAll = findViewById(R.id.nx_rs_filter_all);
        filterSeries = findViewById(R.id.nx_rs_filter_series);
        filterMovies = findViewById(R.id.nx_rs_filter_movies);
        empty = findViewById(R.id.nx_rs_empty);
        loading = findViewById(R.id.nx_rs_loading);
        pagination = findViewById(R.id.nx_rs_pagination);
        pageInfo = findViewById(R.id.nx_rs_page_info);
        btnPrev = findViewById(R.id.nx_rs_btn_prev);
        btnNext = findViewById(R.id.nx_rs_btn_next);
        ImageButton back = findViewById(R.id.nx_rs_back);
        TextView cancel = findViewById(R.id.nx_rs_cancel);
        RecyclerView list = findViewById(R.id.nx_rs_list);

        adapter = new SearchResultsAdapter(this);
        list.setLayoutManager(new GridLayoutManager(this, 2));
        list.setAdapter(adapter);

        back.setOnClickListener(v -> finish());
        // Only cancel is null-checked, so the screen still opens when the layout has no such view;
        // back then closes it alone.
        if (cancel != null) {
            cancel.setOnClickListener(v -> finish());
        }
        filterAll.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { applyFilter("all"); }
        });
        filterSeries.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { applyFilter("series"); }
        });
        filterMovies.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { applyFilter("movies"); }
        });
        btnPrev.setOnClickListener(v -> goToPage(currentPage - 1));
        btnNext.setOnClickListener(v -> goToPage(currentPage + 1));
        // Only the IME search action runs a query; returning false for other actions leaves them
        // to default handling.
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                return false;
            }
            runSearch(input.getText().toString().trim());
            hideKeyboard();
            return true;
        });

        String query = getIntent().getStringExtra(EXTRA_QUERY);
        input.setText(query == null ? "" : query);
        // Runs the initial search at once; a query under two characters leaves the screen idle,
        // with no spinner and no results.
        runSearch(input.getText().toString().trim());
    }

    @Override
    protected void onResume() {
        super.onResume();
        SiteHeaderHelper.bind(this);
        MiniPlayerOverlay.attach(this);
    }

    @Override
    protected void onPause() {
        MiniPlayerOverlay.detach(this);
        super.onPause();
    }

    private void runSearch(String query) {
        // Shorter queries are dropped without feedback, and whatever results are showing stay on
        // screen.
        if (query.length() < 2) {
            return;
        }
        currentQuery = query;
        currentPage = 1;
        // The callback reapplies currentFilter, so a fresh result set lands unfiltered on page 1
        // unless a chip is tapped while loading.
        currentFilter = "all";
        refreshFilterUi();
        loading.setVisibility(View.VISIBLE);
        empty.setVisibility(View.GONE);
        pagination.setVisibility(View.GONE);
        // Each call gets its own SearchCallback, and whichever answer arrives last becomes
        // allResults.
        api.search(query, new SearchCallback());
    }

    private void applyFilter(String filter) {
        currentFilter = filter;
        refreshFilterUi();
        currentPage = 1;
        // Before any search has answered, allResults is null, filterItems returns null and the
        // empty state is shown.
        filteredResults = filterItems(allResults, filter);
        if (filteredResults == null || filteredResults.isEmpty()) {
            empty.setVisibility(View.VISIBLE);
            pagination.setVisibility(View.GONE);
            // Passing null clears the adapter's list.
            adapter.setItems(null);
            return;
        }
        empty.setVisibility(View.GONE);
        calculatePages();
        showPage(1);
    }

    private List<DradaRiaModels.CatalogItem> filterItems(List<DradaRiaModels.CatalogItem> source, String filter) {
        if (source == null || source.isEmpty()) {
            return null;
        }
        // A new list for the all filter keeps filteredResults separate from allResults.
        if ("all".equals(filter)) {
            return new ArrayList<>(source);
        }
        List<DradaRiaModels.CatalogItem> out = new ArrayList<>();
        for (DradaRiaModels.CatalogItem item : source) {
            boolean series = isSeries(item);
            // Anything not detected as a series counts as a movie; a filter string other than
            // series or movies yields an empty list.
            if (("series".equals(filter) && series) || ("movies".equals(filter) && !series)) {
                out.add(item);
            }
        }
        return out;
    }

    private boolean isSeries(DradaRiaModels.CatalogItem item) {
        if (item == null) {
            return false;
        }
        String type = item.playableType();
        // Same three series types as the adapter's isSeries, so the chip filter and the card label
        // agree; a null type counts as a movie.
        return "series".equals(type) || "tv".equals(type) || "serie".equals(type);
    }

    private void refreshFilterUi() {
        paintFilter(filterAll, "all".equals(currentFilter));
        paintFilter(filterSeries, "series".equals(currentFilter));
        paintFilter(filterMovies, "movies".equals(currentFilter));
    }

    private void paintFilter(TextView view, boolean active) {
        if (view == null) {
            return;
        }
        // Active chip gets dark text on the gold drawable; inactive chips get muted text on a
        // transparent background.
        view.setTextColor(active ? 0xFF0F0F10 : 0xFF9AC4B2);
        view.setBackgroundResource(active ? R.drawable.nx_button_gold_pro : android.R.color.transparent);
    }

    public void calculatePages() {
        if (filteredResults == null || filteredResults.isEmpty()) {
            totalPages = 1;
        } else {
            // Ceiling division: 41 items / 20 = 2.05, rounded up to 3 pages, the last holding 1
            // item.
            totalPages = (int) Math.ceil(filteredResults.size() / (double) ITEMS_PER_PAGE);
        }
        if (totalPages < 1) totalPages = 1;
    }

    public void showPage(int page) {
        // Does nothing for an empty list and leaves currentPage unchanged.
        if (filteredResults == null || filteredResults.isEmpty()) {
            return;
        }
        currentPage = page;
        // Page 3 of 41 items: start = 40, end = min(60, 41) = 41, so one item is shown.
        int start = (page - 1) * ITEMS_PER_PAGE;
        int end = Math.min(start + ITEMS_PER_PAGE, filteredResults.size());
        // subList is a view of filteredResults; setItems copies it into the adapter's own list.
        adapter.setItems(filteredResults.subList(start, end));
        pageInfo.setText(page + " / " + totalPages);
        btnPrev.setEnabled(page > 1);
        btnPrev.setAlpha(page > 1 ? 1f : 0.3f);
        btnNext.setEnabled(page < totalPages);
        btnNext.setAlpha(page < totalPages ? 1f : 0.3f);
        // The pager row appears only when there is more than one page.
        pagination.setVisibility(totalPages > 1 ? View.VISIBLE : View.GONE);
        ((RecyclerView) findViewById(R.id.nx_rs_list)).scrollToPosition(0);
    }

    private void goToPage(int page) {
        // Rejects pages outside 1..totalPages, such as prev on page 1 or next on the last page.
        if (page < 1 || page > totalPages) {
            return;
        }
        showPage(page);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
    }

    /**
     * Inner class, so it can update the activity's views and lists directly.
     */
    class SearchCallback implements DradaRiaModels.DataCallback<List<DradaRiaModels.CatalogItem>> {
        @Override public void onSuccess(List<DradaRiaModels.CatalogItem> items) {
            loading.setVisibility(View.GONE);
            allResults = items;
            applyFilter(currentFilter);
        }

        /**
         * On error only the spinner is hidden; the grid keeps its old items, while the empty text
         * and pager stay hidden from runSearch.
         */
        @Override public void onError(String message) {
            loading.setVisibility(View.GONE);
            Toast.makeText(SearchResultsActivity.this, message, Toast.LENGTH_LONG).show();
        }
    }
}
