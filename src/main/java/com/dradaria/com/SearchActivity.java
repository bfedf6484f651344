/*
 * Runs a live search screen. Typed text is trimmed and debounced, then sent to api.search, and the
 * results fill a RecyclerView through SearchResultAdapter. Input shorter than two characters shows
 * the discovery panel and a popular-items list instead. Pressing the keyboard search action
 * records the query in SearchHistoryStore and opens SearchResultsActivity. History entries appear
 * as chips, and tapping one fills the input, which re-enters scheduleSearch through the
 * TextWatcher. The only search state shared between calls is pendingSearch, which each new
 * keystroke cancels and replaces.
 */
package com.dradaria.com;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class SearchActivity extends DradaRiaBaseActivity {
    private final DradaRiaApi api = new DradaRiaApi();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private EditText input;
    private View clear;
    private ProgressBar loading;
    private TextView empty;
    private LinearLayout discovery;
    private LinearLayout history;
    private SearchResultAdapter adapter;
    /**
     * Holds the most recently queued debounced search so the next keystroke can cancel it before
     * it fires.
     */
    private Runnable pendingSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nixplay_search);
        SiteHeaderHelper.bind(this);

        input = findViewById(R.id.nx_s_input);
        clear = findViewById(R.id.nx_s_clear);
        loading = findViewById(R.id.nx_s_loading);
        empty = findViewById(R.id.nx_s_empty);
        discovery = findViewById(R.id.nx_s_discovery);
        history = findViewById(R.id.nx_s_history);
        RecyclerView list = findViewById(R.id.nx_s_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SearchResultAdapter(this);
        list.setAdapter(adapter);

        // Returning from this screen only finishes the activity; no search state is saved.
        findViewById(R.id.nx_s_back).setOnClickListener(v -> finish());
        findViewById(R.id.nx_s_clear_history).setOnClickListener(v -> {
            SearchHistoryStore.clear(this);
            reloadHistory();
        });
        // Setting empty text fires onTextChanged, so scheduleSearch("") hides this button, cancels
        // any queued search and brings back the popular list.
        clear.setOnClickListener(v -> input.setText(""));

        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Queries under two trimmed characters are ignored by openResults, but the action
                // is still consumed so the keyboard does not act on it.
                openResults(input.getText().toString().trim());
                return true;
            }
            return false;
        });

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                scheduleSearch(s.toString().trim());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        reloadHistory();
        loadPopular();
        input.requestFocus();
        // SHOW_IMPLICIT opens the keyboard on the focused field without forcing it to stay open.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SiteHeaderHelper.bind(this);
        MiniPlayerOverlay.attach(this);
        // Rebuilds the chips on each return, so a query that openResults stored just before
        // launching SearchResultsActivity appears when the user comes back.
        reloadHistory();
    }

    @Override
    protected void onPause() {
        // Detaches the overlay before the superclass pauses, mirroring the attach in onResume.
        MiniPlayerOverlay.detach(this);
        super.onPause();
    }

    public void scheduleSearch(String q) {
        clear.setVisibility(q.isEmpty() ? View.GONE : View.VISIBLE);
        // The queued search is removed even when the new text is too short, so erasing text
        // cancels a search that has not fired yet.
        if (pendingSearch != null) handler.removeCallbacks(pendingSearch);
        // For example, "a" or "" takes this branch, and each such keystroke issues a new
        // loadPopular request.
        if (q.length() < 2) {
            empty.setVisibility(View.GONE);
            discovery.setVisibility(View.VISIBLE);
            loadPopular();
            return;
        }
        discovery.setVisibility(View.GONE);
        // Debounced so that a search only runs once typing pauses
        pendingSearch = () -> {
            // History is written only when the debounced search actually runs, so intermediate
            // keystrokes are never recorded. Re-running a history chip moves it back to the front.
            if (q != null && q.trim().length() >= 2) SearchHistoryStore.add(this, q.trim());
            reloadHistory();
            loading.setVisibility(View.VISIBLE);
            api.search(q, new DradaRiaModels.DataCallback<List<DradaRiaModels.CatalogItem>>() {
                @Override
                public void onSuccess(List<DradaRiaModels.CatalogItem> result) {
                    loading.setVisibility(View.GONE);
                    // An answer to a query the user has since changed or cleared is dropped.
                    if (!q.equals(input.getText().toString().trim())) return;
                    adapter.setItems(result);
                    empty.setVisibility(result == null || result.isEmpty() ? View.VISIBLE : View.GONE);
                }

                @Override
                public void onError(String message) {
                    loading.setVisibility(View.GONE);
                    Toast.makeText(SearchActivity.this, message, Toast.LENGTH_LONG).show();
                }
            });
        };
        // With a 280 ms delay, typing "ab" and then "abc" within that time removes the "ab"
        // runnable, so only "abc" is searched.
        handler.postDelayed(pendingSearch, 280);
    }

    private void loadPopular() {
        api.list("all", "popular", 12, 0, new DradaRiaModels.DataCallback<List<DradaRiaModels.CatalogItem>>() {
            @Override
            public void onSuccess(List<DradaRiaModels.CatalogItem> result) {
                // Popular results are dropped if the user has typed a real query since the
                // request, so they cannot overwrite search results.
                if (input.getText().toString().trim().length() >= 2) return;
                adapter.setItems(result);
            }

            @Override
            public void onError(String message) {
            }
        });
    }

    public void reloadHistory() {
        // Guards calls made before onCreate has bound the container, since this method is public.
        if (history == null) return;
        // All chips are cleared and rebuilt from the store, so the order always matches the stored
        // most-recent-first list.
        history.removeAllViews();
        for (String item : SearchHistoryStore.get(this)) addHistoryChip(item);
    }

    private void addHistoryChip(String text) {
        TextView chip = new TextView(this);
        chip.setText(text);
        chip.setTextColor(0xFF777F8D);
        chip.setTextSize(13f);
        chip.setGravity(Gravity.CENTER);
        chip.setBackgroundResource(R.drawable.lumigo_chip_dark);
        chip.setPadding(dp(18), 0, dp(18), 0);
        chip.setOnClickListener(v -> {
            // Setting the text triggers scheduleSearch. Moving the cursor to the end lets further
            // typing append to the chosen query.
            input.setText(text);
            input.setSelection(input.length());
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                dp(46)
        );
        params.setMargins(dp(10), 0, dp(10), 0);
        history.addView(chip, params);
    }

    private void openResults(String query) {
        // Query strings that are null or under two trimmed characters do nothing, matching the
        // minimum used by scheduleSearch and SearchHistoryStore.add.
        if (query != null && query.trim().length() >= 2) {
            SearchHistoryStore.add(this, query.trim());
            Intent intent = new Intent(this, SearchResultsActivity.class);
            intent.putExtra(SearchResultsActivity.EXTRA_QUERY, query.trim());
            startActivity(intent);
        }
    }

    private int dp(int value) {
        // Converts dp to pixels, rounded to the nearest pixel. For example, at density 2.75,
        // dp(18) gives 49.5 + 0.5, which truncates to 50.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
