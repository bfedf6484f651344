/*
 * Runs the home screen and each tab's catalog grid in one activity, switching between them in
 * place. switchMode and openGrid set the shared mode and grid fields, then reloadCurrent starts a
 * LoadTask. That task asks for the rows or a grid page and, on home, the premium status and then
 * the profile, with each answer posted back to the main thread before the next step. A generation
 * counter makes older loads stop once a newer one starts. Rendering rebuilds either the home rows
 * and hero carousel or the grid and its page bar. The hero advances on a delayed handler task,
 * which is rescheduled on resume and after each render or advance, and removed on pause and
 * destroy.
 */
package com.dradaria.com;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Home: hero carousel, the site-home rows, continue watching and the VIP card; the other top tabs
 * (and a row's "see all") list a paged grid of titles in the same screen.
 */
public class DradaRiaActivity extends DradaRiaBaseActivity {
    static final String EXTRA_KEEP_SPLASH = "dradaria.keep_splash";
    static final String EXTRA_START_MODE = "start_mode";
    /**
     * Page size for grid requests and for the home request; a grid's offset is (page - 1) * 12.
     */
    static final int GRID_LIMIT = 12;
    // The header's tabs, in SiteHeaderHelper's order, and the catalog type each one lists.
    private static final String[] MODES = {"home", "series", "movie", "anime", "novela", "drama"};
    private static final String[] LABELS = {"Início", "Séries", "Filmes", "Animes", "Novela", "Dramas"};
    /**
     * TYPES[i] is the type switchMode passes to listPage for MODES[i]; "all" sits at the home
     * index, where no spec is built.
     */
    private static final String[] TYPES = {"all", "tv", "movie", "anime", "novela", "dorama"};
    /**
     * Pairs by index with navListeners built in onCreate, so both must keep the same order and
     * length.
     */
    private static final int[] NAV_IDS = {R.id.nx_nav_home, R.id.nx_nav_trending, R.id.nx_nav_explore, R.id.nx_nav_recommend, R.id.nx_nav_me};
    private static final int YELLOW = 0xFFFFD60A, GRAY = 0xFFBFBFBF, SURFACE = 0xFF17171D;
    private static final long HERO_DELAY_MS = 6000L;
    /** "Agora não" hides the VIP card until the app is restarted. */
    private static boolean vipDismissed;

    private final DradaRiaApi api = new DradaRiaApi();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HeroCarouselTask heroTask = new HeroCarouselTask(this);
    /**
     * The "+" or "✓" marks of the home cards now shown; renderHome clears the list with the rows,
     * and the observer in onCreate retexts each one.
     */
    private final List<TextView> watchMarks = new ArrayList<>();
    private View.OnClickListener[] navListeners;
    private SwipeRefreshLayout refresh;
    private NestedScrollView scroll;
    private ViewPager2 hero;
    private HeroAdapter heroAdapter;
    private View vipCard, continueBlock, gridBlock, gridBack, loading, errorBlock, splash;
    private LinearLayout rows, pages, tabs;
    private TextView gridTitle, errorText;
    private ContinueWatchingAdapter continueAdapter;
    private SearchResultsAdapter gridAdapter;
    /**
     * mode stays on the tab even while a row's grid is open, so Back and "Voltar" can return to
     * it; gridKey and gridSpec say what the grid lists.
     */
    private String mode = MODES[0], modeLabel = LABELS[0], gridKey, gridLabel;
    private StreamingSpec gridSpec;
    /**
     * drilled is set by openGrid and cleared by switchMode; splashPending keeps the splash up
     * until the first load reaches step 1.
     */
    private boolean drilled, splashPending;
    /**
     * loadGeneration counts started loads; only the newest LoadTask still acts.
     */
    private int gridPage = 1, gridPages = 1, loadGeneration;

    /** A listPage query: what a tab or a home row's title lists. */
    static final class StreamingSpec {
        final String title, type, sort;
        final List<String> genres;

        StreamingSpec(String title, String type, String sort, List<String> genres) {
            this.title = title;
            this.type = type;
            this.sort = sort;
            this.genres = genres;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dradaria_home);
        refresh = findViewById(R.id.nx_home_refresh);
        scroll = findViewById(R.id.nx_home_scroll);
        hero = findViewById(R.id.nx_home_hero);
        vipCard = findViewById(R.id.nx_home_vip);
        continueBlock = findViewById(R.id.nx_home_continue_block);
        rows = findViewById(R.id.nx_home_rows);
        gridBlock = findViewById(R.id.nx_home_grid_block);
        gridBack = findViewById(R.id.nx_home_grid_back);
        gridTitle = findViewById(R.id.nx_home_grid_title);
        pages = findViewById(R.id.nx_home_pages);
        loading = findViewById(R.id.nx_home_loading);
        errorBlock = findViewById(R.id.nx_home_error);
        errorText = findViewById(R.id.nx_home_error_text);
        splash = findViewById(R.id.nx_home_splash);

        refresh.setColorSchemeColors(YELLOW);
        refresh.setProgressBackgroundColorSchemeColor(SURFACE);
        refresh.setOnRefreshListener(new ReloadCurrentRefreshListener(this));
        heroAdapter = new HeroAdapter();
        hero.setAdapter(heroAdapter);
        RecyclerView continueList = findViewById(R.id.nx_home_continue);
        continueList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        continueAdapter = new ContinueWatchingAdapter(this, null, new ContinueWatchingClickListener(this));
        // The adapter rebinds after a watchlist toggle; the home cards' marks follow it.
        continueAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                for (TextView mark : watchMarks) {
                    // Each mark's tag holds its CatalogItem, set in card(), so the check needs no
                    // other lookup.
                    mark.setText(WatchlistStore.contains(DradaRiaActivity.this, (DradaRiaModels.CatalogItem) mark.getTag()) ? "✓" : "+");
                }
            }
        });
        continueList.setAdapter(continueAdapter);
        RecyclerView grid = findViewById(R.id.nx_home_grid);
        grid.setLayoutManager(new GridLayoutManager(this, 2));
        // Turned off so the grid moves with the outer NestedScrollView instead of scrolling on its
        // own.
        grid.setNestedScrollingEnabled(false);
        gridAdapter = new SearchResultsAdapter(this);
        grid.setAdapter(gridAdapter);

        vipCard.setBackground(round(0xFF1C1A10, 14));
        ((GradientDrawable) vipCard.getBackground()).setStroke(dp(1), YELLOW);
        vipCard.setOnClickListener(new VipCardClickListener(this));
        View pix = findViewById(R.id.nx_home_vip_pix);
        pix.setBackground(round(YELLOW, 18));
        pix.setOnClickListener(new VipCardPixClickListener(this));
        findViewById(R.id.nx_home_vip_later).setOnClickListener(new VipCardLaterClickListener(this));
        findViewById(R.id.nx_home_vip_paid).setOnClickListener(new VipCardPaidClickListener(this));

        // Same order as NAV_IDS: home, tickets, movies, series, profile.
        navListeners = new View.OnClickListener[]{new NavHomeClickListener(this), new NavTicketsClickListener(this),
                new NavMoviesClickListener(this), new NavSeriesClickListener(this), new NavProfileClickListener(this)};
        gridBack.setOnClickListener(new GridBackClickListener(this));
        findViewById(R.id.nx_home_retry).setOnClickListener(new RetryClickListener(this));
        findViewById(R.id.nx_home_continue_clear).setOnClickListener(new ContinueClearClickListener(this));

        SiteHeaderHelper.bind(this, new ShowProfileMenuTask(this));
        // The header's tabs would restart this screen; here they switch the mode in place.
        tabs = findViewById(R.id.nx_top_tabs);
        Runnable[] tabTasks = {new HomeTabTask(this), new SeriesTabTask(this), new MoviesTabTask(this),
                new AnimeTabTask(this), new NovelaTabTask(this), new DramasTabTask(this)};
        // Stops at whichever is shorter, the tab views or the six tasks.
        for (int i = 0; i < tabs.getChildCount() && i < tabTasks.length; i++) {
            tabs.getChildAt(i).setOnClickListener(new TopTabClickListener(this, tabTasks[i], LABELS[i]));
        }
        // Read before switchMode, because step 1 of the first load is what hides the splash.
        splashPending = getIntent().getBooleanExtra(EXTRA_KEEP_SPLASH, false);
        splash.setVisibility(splashPending ? View.VISIBLE : View.GONE);
        NotificationPermissionHelper.ensurePermission(this);
        // Runs last: switchMode styles the tabs and bottom nav and uses navListeners, all set up
        // above.
        switchMode(getIntent().getStringExtra(EXTRA_START_MODE));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // setIntent comes first so later getIntent calls see the new extras; a missing start mode
        // means home.
        switchMode(intent.getStringExtra(EXTRA_START_MODE));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinding picks up a profile (avatar) changed on another screen.
        SiteHeaderHelper.bind(this, new ProfileMenuTaskA(this));
        MiniPlayerOverlay.attach(this);
        // The continue-watching list may have changed on another screen; it stays hidden while a
        // grid is shown.
        bindContinue(!gridShown());
        // Removing before posting keeps just one pending hero advance.
        handler.removeCallbacks(heroTask);
        handler.postDelayed(heroTask, HERO_DELAY_MS);
    }

    @Override
    protected void onPause() {
        MiniPlayerOverlay.detach(this);
        handler.removeCallbacks(heroTask);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops the hero task and any posted load steps, so none of them runs on a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        // While a row's grid is open, Back returns to the current tab's own listing instead of
        // leaving.
        if (drilled) {
            switchMode(mode);
        } else {
            super.onBackPressed();
        }
    }

    /** An unknown or missing mode is home. Home lists rows; every other mode a grid of its type. */
    private void switchMode(String requested) {
        // indexOf gives -1 for null or unknown values, which max turns into 0 (home); "movie"
        // gives 2, listing type "movie" sorted "recent", and "series" gives 1, type "tv".
        int index = Math.max(0, Arrays.asList(MODES).indexOf(requested));
        mode = MODES[index];
        modeLabel = LABELS[index];
        drilled = false;
        gridKey = null;
        // Home gets neither spec nor key, so gridShown() is false and the load asks for rows.
        gridSpec = index == 0 ? null : new StreamingSpec(modeLabel, TYPES[index], "recent", null);
        gridLabel = modeLabel;
        gridPage = 1;
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView tab = (TextView) tabs.getChildAt(i);
            tab.setTextColor(i == index ? YELLOW : GRAY);
            GradientDrawable background = round(i == index ? 0x16FFD60A : Color.TRANSPARENT, 7);
            if (i == index) background.setStroke(dp(1), YELLOW);
            tab.setBackground(background);
        }
        // bindBottomNav styles the items (and sets its own clicks, replaced by this screen's).
        SiteHeaderHelper.bindBottomNav(this, index <= 2 ? mode : "");
        for (int i = 0; i < NAV_IDS.length; i++) {
            View item = findViewById(NAV_IDS[i]);
            // A nav item missing from the layout is skipped.
            if (item != null) item.setOnClickListener(navListeners[i]);
        }
        scroll.scrollTo(0, 0);
        reloadCurrent();
    }

    private void openGrid(String key, StreamingSpec spec, String label) {
        // mode is kept, so Back and "Voltar" still know which tab to return to.
        drilled = true;
        gridKey = key;
        gridSpec = spec;
        gridLabel = label;
        gridPage = 1;
        scroll.scrollTo(0, 0);
        reloadCurrent();
    }

    private boolean gridShown() {
        return gridKey != null || gridSpec != null;
    }

    void reloadCurrent() {
        new LoadTaskRunner(new LoadTask()).run();
    }

    /**
     * One load of the current mode, run step by step as each answer arrives: 0 asks for the rows or
     * the grid page, 1 shows them and (home) asks for the premium status, 2 shows the VIP card and
     * asks for the profile, 3 rebinds the header with it. A newer load makes this one stop.
     */
    final class LoadTask {
        /**
         * Incrementing in the initializer makes building a task supersede every earlier one at
         * once.
         */
        private final int generation = ++loadGeneration;
        /**
         * grid is fixed when the task is built; the page, key and spec are read later, at step 0.
         */
        private final boolean grid = gridShown();
        private int step;
        private Object result;
        private String error;

        @SuppressWarnings("unchecked")
        void loadTaskRunStep() {
            // A stale or destroyed load stops here; callbacks of an old load still post, but their
            // steps end at this check.
            if (generation != loadGeneration || isDestroyed()) return;
            String token = AuthSession.token(DradaRiaActivity.this);
            // step++ makes each run handle one case and the next run the following one.
            switch (step++) {
                case 0:
                    showLoading(grid);
                    // Page 3 gives offset 24.
                    int offset = (gridPage - 1) * GRID_LIMIT;
                    // A section key takes priority over a spec; with neither, home is asked for
                    // with the same limit.
                    if (gridKey != null) api.listSection(gridKey, GRID_LIMIT, offset, next());
                    else if (gridSpec != null) api.listPage(gridSpec.type, gridSpec.sort, gridSpec.genres, GRID_LIMIT, offset, next());
                    else api.home(GRID_LIMIT, next());
                    break;
                case 1:
                    loading.setVisibility(View.GONE);
                    refresh.setRefreshing(false);
                    // An error shows the message but leaves the earlier rows or grid content as
                    // they were.
                    if (error != null) showMessage(error);
                    else if (grid) renderGrid((DradaRiaModels.CatalogPage) result);
                    else renderHome((List<DradaRiaApi.HomeSection>) result);
                    // The splash goes after the first load whether it succeeded or failed.
                    if (splashPending) {
                        splashPending = false;
                        handler.post(new HideStartupSplashTask(DradaRiaActivity.this));
                    }
                    // Only a home load with no error and a non-empty token goes on; otherwise no
                    // request is made and the task ends here.
                    if (!grid && error == null && !token.isEmpty()) api.premiumStatus(token, next());
                    break;
                case 2:
                    DradaRiaModels.PremiumState state = (DradaRiaModels.PremiumState) result;
                    // An error leaves result null, so a failed status check hides the card, as
                    // does the dismissal flag.
                    vipCard.setVisibility(state != null && !state.active && !vipDismissed ? View.VISIBLE : View.GONE);
                    // The profile is asked for even when the status came back as an error.
                    api.profile(token, next());
                    break;
                case 3:
                    // A null result (error) leaves the saved profile and the header as they were.
                    if (result != null) {
                        AuthSession.saveProfile(DradaRiaActivity.this, (DradaRiaModels.UserProfile) result);
                        SiteHeaderHelper.bind(DradaRiaActivity.this, new ProfileMenuTaskB(DradaRiaActivity.this));
                    }
                    break;
                default:
                    break;
            }
        }

        /** The callback that stores the answer (an error leaves result null) and runs the next step. */
        private <T> DradaRiaModels.DataCallback<T> next() {
            // Reset before each request so a step never reads the answer or error of the step
            // before.
            result = null;
            error = null;
            return new DradaRiaModels.DataCallback<T>() {
                @Override
                public void onSuccess(T data) {
                    result = data;
                    // Posting to the main handler runs the next step on the UI thread, whatever
                    // thread the API answers on.
                    handler.post(new LoadTaskRunner(LoadTask.this));
                }

                @Override
                public void onError(String message) {
                    error = message == null ? "Falha ao carregar." : message;
                    handler.post(new LoadTaskRunner(LoadTask.this));
                }
            };
        }
    }

    private void showLoading(boolean grid) {
        // The center spinner is skipped while the pull-to-refresh spinner is already showing.
        loading.setVisibility(refresh.isRefreshing() ? View.GONE : View.VISIBLE);
        errorBlock.setVisibility(View.GONE);
        // The hero keeps its last items between loads, so on home it reappears at once if it had
        // any.
        hero.setVisibility(!grid && heroAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
        rows.setVisibility(grid ? View.GONE : View.VISIBLE);
        gridBlock.setVisibility(grid ? View.VISIBLE : View.GONE);
        gridBack.setVisibility(drilled ? View.VISIBLE : View.GONE);
        gridTitle.setText(gridLabel);
        // The card is shown only on home; on a grid it stays hidden until a home load's step 2
        // decides again.
        if (grid) vipCard.setVisibility(View.GONE);
        bindContinue(!grid);
    }

    private void showMessage(String message) {
        errorText.setText(message);
        errorBlock.setVisibility(View.VISIBLE);
    }

    private void bindContinue(boolean show) {
        // Entries are reloaded every time, so the adapter is current even when the block stays
        // hidden.
        List<ContinueWatchingStore.Entry> entries = ContinueWatchingStore.list(this);
        continueAdapter.setEntries(entries);
        continueBlock.setVisibility(show && !entries.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void renderHome(List<DradaRiaApi.HomeSection> sections) {
        rows.removeAllViews();
        watchMarks.clear();
        // The first section feeds the hero; with no sections it gets an empty list.
        List<DradaRiaModels.CatalogItem> heroItems = sections.isEmpty() ? new ArrayList<>() : sections.get(0).items;
        // Capped at six, so a first section of ten items gives six slides; setItems copies them,
        // so the subList view is not kept.
        heroAdapter.setItems(heroItems.subList(0, Math.min(6, heroItems.size())));
        hero.setVisibility(heroItems.isEmpty() ? View.GONE : View.VISIBLE);
        for (DradaRiaApi.HomeSection section : sections) {
            LinearLayout header = new LinearLayout(this);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setPadding(dp(14), dp(18), dp(14), dp(8));
            TextView title = text(section.title, 18, Color.WHITE);
            title.setOnClickListener(new StreamingRowClickListener(this, specOf(section)));
            header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView all = text("Ver todos ›", 13, YELLOW);
            all.setOnClickListener(new CatalogRowClickListener(this, section));
            header.addView(all);
            rows.addView(header);
            LinearLayout strip = new LinearLayout(this);
            strip.setPadding(dp(8), 0, dp(8), 0);
            for (DradaRiaModels.CatalogItem item : section.items) strip.addView(card(strip, item));
            HorizontalScrollView scroller = new HorizontalScrollView(this);
            scroller.setHorizontalScrollBarEnabled(false);
            scroller.addView(strip);
            rows.addView(scroller);
        }
        // The message is shown only when the answer had no sections at all.
        if (sections.isEmpty()) showMessage("Nenhum título disponível no momento.");
        // Restarting the timer gives the first slide a full interval after the rows change.
        handler.removeCallbacks(heroTask);
        handler.postDelayed(heroTask, HERO_DELAY_MS);
    }

    private View card(ViewGroup parent, DradaRiaModels.CatalogItem item) {
        View card = getLayoutInflater().inflate(R.layout.nx_card, parent, false);
        ((TextView) card.findViewById(R.id.nx_card_title)).setText(item.title != null ? item.title : "Sem titulo");
        ((TextView) card.findViewById(R.id.nx_card_year)).setText(item.displayYear());
        ((TextView) card.findViewById(R.id.nx_card_badge)).setText("movie".equals(item.playableType()) ? "FILME" : "SÉRIE");
        Glide.with(this).load(image(item, false)).placeholder(android.R.color.darker_gray).centerCrop()
                .into((ImageView) card.findViewById(R.id.nx_card_poster));
        TextView mark = card.findViewById(R.id.nx_card_watchlist);
        // The tag lets the adapter observer find this item when it retexts the marks.
        mark.setTag(item);
        mark.setText(WatchlistStore.contains(this, item) ? "✓" : "+");
        watchMarks.add(mark);
        mark.setOnClickListener(v -> {
            ContinueWatchingStore.Entry entry = new ContinueWatchingStore.Entry();
            entry.item = item;
            // The toggle goes through continueAdapter with a wrapper Entry; its rebind fires the
            // observer, which updates every mark, this one included.
            continueAdapter.toggleWatchlistFromCard(entry, v);
        });
        card.setOnClickListener(v -> PlaybackLauncher.open(this, item));
        return card;
    }

    private void renderGrid(DradaRiaModels.CatalogPage page) {
        // A currentPage below 1 counts as 1; for page 1 with totalPages 0 and hasNext, gridPages
        // becomes max(1, 1 + 1) = 2.
        gridPage = Math.max(1, page.currentPage);
        // A page without totals (a bare array) still offers the next one while it came back full.
        gridPages = Math.max(Math.max(1, page.totalPages), gridPage + (page.hasNext ? 1 : 0));
        gridAdapter.setItems(page.items);
        if (page.items == null || page.items.isEmpty()) showMessage("Nenhum título encontrado.");
        pages.removeAllViews();
        // The bar is hidden for a single page, though its buttons are still built.
        pages.setVisibility(gridPages > 1 ? View.VISIBLE : View.GONE);
        addPageButton("‹", false, gridPage - 1, gridPage > 1);
        // Up to five numbers around the current page, kept within 1..gridPages: page 7 of 8 gives
        // min(5, 4) = 4, so buttons 4 to 8; page 1 of 3 gives buttons 1 to 3.
        int first = Math.max(1, Math.min(gridPage - 2, gridPages - 4));
        for (int p = first; p <= Math.min(gridPages, first + 4); p++) addPageButton(String.valueOf(p), p == gridPage, p, true);
        addPageButton("›", false, gridPage + 1, gridPage < gridPages);
    }

    private void addPageButton(String label, boolean current, int page, boolean enabled) {
        // The current page is black on yellow, enabled buttons are white, and disabled arrows at
        // either end are grey.
        TextView button = text(label, 15, current ? Color.BLACK : enabled ? Color.WHITE : 0xFF555555);
        button.setGravity(Gravity.CENTER);
        button.setMinWidth(dp(40));
        button.setPadding(dp(10), dp(8), dp(10), dp(8));
        button.setBackground(round(current ? YELLOW : SURFACE, 8));
        button.setSelected(current);
        button.setEnabled(enabled);
        // The listener gets the same current flag and page number that onPageButtonClick checks.
        button.setOnClickListener(new PageButtonClickListener(this, current, page));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(dp(4), 0, dp(4), 0);
        pages.addView(button, params);
    }

    void onPageButtonClick(boolean current, int page, View v) {
        // The current page or an arrow past either end does nothing; after the load, renderGrid
        // replaces gridPage with the server's page number.
        if (current || page < 1 || page > gridPages) return;
        gridPage = page;
        scroll.scrollTo(0, 0);
        reloadCurrent();
    }

    void onCatalogRowClick(DradaRiaApi.HomeSection section, View v) {
        // An empty key falls back to listing the section's query; otherwise the section is listed
        // by its key.
        if (section.key.isEmpty()) openGrid(null, specOf(section), section.title);
        else openGrid(section.key, null, section.title);
    }

    void onStreamingRowClick(StreamingSpec spec, View v) {
        openGrid(null, spec, spec.title);
    }

    private static StreamingSpec specOf(DradaRiaApi.HomeSection section) {
        return new StreamingSpec(section.title, section.type, section.sort, section.genres);
    }

    /** A tap on the tab already shown just scrolls back to the top. */
    void onTopTabClick(Runnable task, String label, View v) {
        scroll.smoothScrollTo(0, 0);
        // The task runs when another tab is chosen, or when a row's grid is open in this tab,
        // which brings back the tab's listing.
        if (drilled || !label.equals(modeLabel)) task.run();
    }

    void showHomeTab() {
        switchMode(MODES[0]);
    }

    void showSeriesTab() {
        switchMode(MODES[1]);
    }

    void showMoviesTab() {
        switchMode(MODES[2]);
    }

    void showAnimeTab() {
        switchMode(MODES[3]);
    }

    void showNovelaTab() {
        switchMode(MODES[4]);
    }

    void showDramasTab() {
        switchMode(MODES[5]);
    }

    void onNavHomeClick(View v) {
        // These strings match MODES, so the bottom items land on the same modes as the tabs.
        switchMode("home");
    }

    void onNavTicketsClick(View v) {
        startActivity(new Intent(this, TicketActivity.class));
        overridePendingTransition(0, 0);
    }

    void onNavMoviesClick(View v) {
        switchMode("movie");
    }

    void onNavSeriesClick(View v) {
        switchMode("series");
    }

    void onNavProfileClick(View v) {
        startActivity(new Intent(this, ProfileActivity.class));
        overridePendingTransition(0, 0);
    }

    /** The grid's "Voltar": back to what the current tab lists. */
    void onGridBackClick(View v) {
        switchMode(mode);
    }

    /** "Tentar novamente" after a failed load. */
    void onRetryClick(View v) {
        reloadCurrent();
    }

    /** "Limpar" empties the continue-watching row. */
    void onContinueClearClick(View v) {
        ContinueWatchingStore.clear(this);
        // The store has just been cleared, so the block is hidden outright.
        bindContinue(false);
    }

    void onVipCardClick(View v) {
        startActivity(new Intent(this, PremiumActivity.class));
    }

    void onVipCardPixClick(View v) {
        startActivity(new Intent(this, PixCheckoutActivity.class));
    }

    void onVipCardLaterClick(View v) {
        // A static flag, so it stays set for the rest of the process, across recreations of this
        // screen.
        vipDismissed = true;
        vipCard.setVisibility(View.GONE);
    }

    /** "Já paguei": the reload asks for the premium status again, which hides the card once active. */
    void onVipCardPaidClick(View v) {
        Toast.makeText(this, "Verificando sua assinatura...", Toast.LENGTH_SHORT).show();
        reloadCurrent();
    }

    void showProfileMenu() {
        ProfileMenuSheet.show(this);
    }

    void hideStartupSplash() {
        splash.setVisibility(View.GONE);
    }

    void advanceHeroCarousel() {
        int count = heroAdapter.getItemCount();
        // Wraps with modulo: with 6 slides, index 5 goes to 0. A single slide or a hidden hero is
        // left alone, but the next advance is still scheduled.
        if (count > 1 && hero.getVisibility() == View.VISIBLE) hero.setCurrentItem((hero.getCurrentItem() + 1) % count, true);
        handler.removeCallbacks(heroTask);
        handler.postDelayed(heroTask, HERO_DELAY_MS);
    }

    /** "Assistir" resumes the title from continue watching when it is there, else opens it. */
    void onHeroClick(DradaRiaModels.CatalogItem item, View v) {
        for (ContinueWatchingStore.Entry entry : ContinueWatchingStore.list(this)) {
            // A match needs both id and tmdbId; TextUtils.equals treats two nulls as equal.
            if (entry.item != null && entry.item.id == item.id && TextUtils.equals(entry.item.tmdbId, item.tmdbId)) {
                openContinueWatching(entry);
                return;
            }
        }
        PlaybackLauncher.open(this, item);
    }

    /** "Detalhes" unfolds the slide's text into year, rating, genres and the whole synopsis, and back. */
    void onHeroDetailClick(DradaRiaModels.CatalogItem item, TextView textView, View v) {
        // Two or fewer max lines means collapsed, as onBindViewHolder sets it; the same tap
        // collapses it again.
        boolean expand = textView.getMaxLines() <= 2;
        textView.setMaxLines(expand ? 12 : 2);
        textView.setText(expand ? heroDetails(item) : item.overview);
        if (v instanceof TextView) ((TextView) v).setText(expand ? "Menos" : "Detalhes");
    }

    private static String heroDetails(DradaRiaModels.CatalogItem item) {
        List<String> parts = new ArrayList<>();
        if (!item.displayYear().isEmpty()) parts.add(item.displayYear());
        if (item.rating != null && item.rating > 0) parts.add("★ " + item.rating);
        if (item.genres != null && !item.genres.isEmpty()) parts.add(TextUtils.join(", ", item.genres));
        // Year 2021, rating 8.5 and genres Drama and Crime give "2021  •  ★ 8.5  •  Drama, Crime",
        // then a blank line and the synopsis; a missing year, a rating of zero or less and a null
        // synopsis are left out.
        return TextUtils.join("  •  ", parts) + (item.overview == null ? "" : "\n\n" + item.overview);
    }

    /** Reopens the watch screen where the entry stopped: its episode for a series, else the movie. */
    void openContinueWatching(ContinueWatchingStore.Entry entry) {
        if (entry == null || entry.item == null) return;
        // For a series only the season, episode number and name are rebuilt for WatchActivity; the
        // movie path passes no playback source.
        if (entry.series) {
            DradaRiaModels.Episode episode = new DradaRiaModels.Episode();
            episode.seasonNumber = entry.seasonNumber;
            episode.episodeNumber = entry.episodeNumber;
            episode.name = entry.episodeTitle;
            startActivity(WatchActivity.intent(this, entry.item, episode, entry.positionMs));
        } else {
            startActivity(MovieWatchActivity.intent(this, entry.item, (DradaRiaModels.PlaybackSource) null, entry.positionMs));
        }
    }

    private static String image(DradaRiaModels.CatalogItem item, boolean wide) {
        String first = wide ? item.backdropUrl : item.posterUrl;
        // A blank first choice counts as missing, and the other image is then used without
        // checking it.
        return first != null && !first.trim().isEmpty() ? first : wide ? item.posterUrl : item.backdropUrl;
    }

    private TextView text(String value, float sizeSp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    private GradientDrawable round(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    private int dp(int value) {
        // 14 dp at density 2.75 is 38.5 px, rounded to 39.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    final class HeroAdapter extends RecyclerView.Adapter<HeroHolder> {
        private final List<DradaRiaModels.CatalogItem> items = new ArrayList<>();

        void setItems(List<DradaRiaModels.CatalogItem> next) {
            items.clear();
            // Copying means later changes to the caller's list do not reach the adapter.
            items.addAll(next);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @NonNull
        @Override
        public HeroHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new HeroHolder(DradaRiaActivity.this);
        }

        @Override
        public void onBindViewHolder(@NonNull HeroHolder holder, int position) {
            DradaRiaModels.CatalogItem item = items.get(position);
            Glide.with(DradaRiaActivity.this).load(image(item, true)).placeholder(android.R.color.darker_gray).centerCrop().into(holder.image);
            holder.title.setText(item.title);
            // Each bind resets the slide to collapsed, so a recycled view does not keep another
            // title's expanded details.
            holder.overview.setMaxLines(2);
            holder.overview.setText(item.overview);
            holder.details.setText("Detalhes");
            holder.itemView.setOnClickListener(new HeroItemClickListener(this, item));
            holder.play.setOnClickListener(new HeroClickListener(DradaRiaActivity.this, item));
            holder.details.setOnClickListener(new HeroDetailClickListener(DradaRiaActivity.this, item, holder.overview));
        }

        /**
         * Unlike onHeroClick, this opens the title without looking for a continue-watching entry.
         */
        void onHeroItemClick(DradaRiaModels.CatalogItem item, View v) {
            PlaybackLauncher.open(DradaRiaActivity.this, item);
        }
    }

    /** One hero slide: backdrop under a dark fade, title, two lines of synopsis, Assistir and Detalhes. */
    static final class HeroHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title, overview, play, details;

        HeroHolder(DradaRiaActivity activity) {
            super(new FrameLayout(activity));
            FrameLayout slide = (FrameLayout) itemView;
            // ViewPager2 requires each page to fill it with MATCH_PARENT in both directions and
            // throws otherwise.
            slide.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            slide.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            View shade = new View(activity);
            // The shade runs from transparent at the top to nearly opaque at the bottom, behind
            // the text block anchored there.
            shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x000B0B0F, 0xF20B0B0F}));
            slide.addView(shade, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            LinearLayout info = new LinearLayout(activity);
            info.setOrientation(LinearLayout.VERTICAL);
            info.setPadding(activity.dp(16), 0, activity.dp(16), activity.dp(14));
            title = activity.text("", 22, Color.WHITE);
            title.setMaxLines(2);
            overview = activity.text("", 13, GRAY);
            // text() makes every view bold; the synopsis is set back to the regular face.
            overview.setTypeface(Typeface.DEFAULT);
            overview.setEllipsize(TextUtils.TruncateAt.END);
            play = activity.text("▶  Assistir", 14, Color.BLACK);
            play.setBackground(activity.round(YELLOW, 18));
            details = activity.text("Detalhes", 14, Color.WHITE);
            details.setBackground(activity.round(0x33FFFFFF, 18));
            LinearLayout actions = new LinearLayout(activity);
            actions.setPadding(0, activity.dp(10), 0, 0);
            for (TextView button : new TextView[]{play, details}) {
                button.setPadding(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(8));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, activity.dp(10), 0);
                actions.addView(button, params);
            }
            info.addView(title);
            info.addView(overview);
            info.addView(actions);
            slide.addView(info, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
    }
}
