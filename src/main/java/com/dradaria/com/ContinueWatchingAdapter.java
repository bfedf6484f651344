/*
 * Shows saved continue-watching entries as fixed-size cards in a RecyclerView. The adapter keeps
 * its own copy of the entries, which setEntries replaces as a whole before redrawing every row.
 * Each bind fills the title, meta line, badge and resume time from the entry, loads the backdrop
 * or poster with Glide, and sizes the progress fill once layout has run. A tap on the card or on
 * its button goes to the OnEntryClick callback. toggleWatchlistFromCard calls the API and, on
 * success, records the result in WatchlistStore and redraws.
 */
package com.dradaria.com;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

final class ContinueWatchingAdapter extends RecyclerView.Adapter<ContinueWatchingAdapter.EntryHolder> {
    /**
     * Receives the entry behind the tapped card, whether the card itself or its button was tapped.
     */
    interface OnEntryClick {
        void onEntry(ContinueWatchingStore.Entry entry);
    }

    private final Context context;
    /**
     * Holds a copy of the caller's list, so later changes to that list only show after setEntries
     * is called again.
     */
    private final List<ContinueWatchingStore.Entry> entries = new ArrayList<>();
    private final DradaRiaApi api = new DradaRiaApi();
    private final OnEntryClick click;

    ContinueWatchingAdapter(Context context, List<ContinueWatchingStore.Entry> entries, OnEntryClick click) {
        this.context = context;
        this.click = click;
        setEntries(entries);
    }

    /**
     * Clears the list and then copies the new items, so a null argument leaves it empty.
     * notifyDataSetChanged redraws every row because no finer change information is kept.
     */
    void setEntries(List<ContinueWatchingStore.Entry> items) {
        entries.clear();
        if (items != null) entries.addAll(items);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public EntryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated without attaching, so RecyclerView adds the view itself; the layout params are
        // replaced below.
        View view = LayoutInflater.from(context).inflate(R.layout.nx_continue_card, parent, false);
        int screenWidth = parent.getResources().getDisplayMetrics().widthPixels;
        // The width follows the screen, not the parent: screen width minus 54dp, clamped to
        // 278–332dp. For example, a 411dp screen gives 357dp, capped to 332dp. A 320dp screen gives
        // 266dp, raised to 278dp.
        int cardWidth = Math.max(dp(278), Math.min(dp(332), screenWidth - dp(54)));
        // The height is fixed at 184dp, with 6dp side margins and a 12dp bottom margin.
        RecyclerView.LayoutParams params =
                new RecyclerView.LayoutParams(cardWidth, dp(184));
        params.setMargins(dp(6), 0, dp(6), dp(12));
        view.setLayoutParams(params);
        return new EntryHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EntryHolder holder, int position) {
        ContinueWatchingStore.Entry entry = entries.get(position);
        DradaRiaModels.CatalogItem item = entry.item;
        // A null item or a null title falls back to the fixed placeholder text.
        holder.title.setText(item != null && item.title != null ? item.title : "Sem titulo");
        holder.meta.setText(entry.metaText());
        holder.badge.setText(entry.badgeText());
        holder.badge.setVisibility(View.VISIBLE);
        holder.resumeTime.setText(entry.resumeTimeText());
        // Both visibilities are set on every bind because a recycled holder keeps whatever the
        // previous row set. Resume time hides when no position is saved, and the progress track
        // hides when progress is zero.
        holder.resumeTime.setVisibility(entry.positionMs > 0L ? View.VISIBLE : View.GONE);
        holder.progressTrack.setVisibility(entry.progress > 0f ? View.VISIBLE : View.GONE);

        // A non-blank backdrop wins. Otherwise the poster URL is used, even when it is null or
        // blank, and a null item gives null.
        String image = item == null
                ? null
                : item.backdropUrl != null && !item.backdropUrl.trim().isEmpty()
                        ? item.backdropUrl
                        : item.posterUrl;
        Glide.with(context).load(image).placeholder(android.R.color.darker_gray).centerCrop().into(holder.poster);
        updateProgress(holder, entry.progress);
        // The text is cleared so the button shows only its play drawable.
        holder.watchlist.setText("");
        holder.watchlist.setBackgroundResource(R.drawable.nx_continue_play_button);
        holder.itemView.setOnClickListener(view -> click.onEntry(entry));
        // The card's button acts as a play button and opens the entry as well.
        holder.watchlist.setOnClickListener(view -> click.onEntry(entry));
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    /**
     * The fill width is set in a posted runnable so the track has been laid out first; an
     * unmeasured track gives width 0. Progress is clamped to 0–1 and the result truncated: a 300px
     * track at 0.333 gives 99px, and 1.5 gives 300px.
     */
    private void updateProgress(EntryHolder holder, float progress) {
        holder.progressFill.post(() -> {
            ViewGroup.LayoutParams params = holder.progressFill.getLayoutParams();
            params.width = Math.max(0, (int) (holder.progressTrack.getWidth() * Math.max(0f, Math.min(1f, progress))));
            holder.progressFill.setLayoutParams(params);
        });
    }

/**
 * Does nothing unless the context is an Activity, which the snackbar needs, and the entry has an
 * item. The request uses the AuthSession token for this context.
 */
public void toggleWatchlistFromCard(ContinueWatchingStore.Entry entry, View anchor) {
    if (!(context instanceof Activity) || entry == null || entry.item == null) return;
    api.toggleWatchlist(AuthSession.token(context), entry.item, new DradaRiaModels.DataCallback<DradaRiaModels.WatchlistToggleResult>() {
        @Override
        public void onSuccess(DradaRiaModels.WatchlistToggleResult data) {
            // A null result counts as not in the watchlist.
            boolean inWatchlist = data != null && data.inWatchlist;
            WatchlistStore.set(context, entry.item, inWatchlist);
            // Redraws every card after the local watchlist store is updated.
            notifyDataSetChanged();
            UiFeedback.showWatchlistSnackbar((Activity) context, anchor, inWatchlist);
        }

        @Override
        public void onError(String message) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    });
}

    /**
     * Converts dp to pixels, rounding to the nearest pixel. At density 2.75, 54dp gives 148.5 +
     * 0.5, so 149px.
     */
    private int dp(int value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Looks up the card's views once per holder so binds don't search again. The meta text goes
     * into the view with the year id.
     */
    static final class EntryHolder extends RecyclerView.ViewHolder {
        final ImageView poster;
        final TextView badge;
        final TextView title;
        final TextView meta;
        final TextView watchlist;
        final LinearLayout progressTrack;
        final View progressFill;
        final TextView resumeTime;

        EntryHolder(@NonNull View itemView) {
            super(itemView);
            poster = itemView.findViewById(R.id.nx_card_poster);
            badge = itemView.findViewById(R.id.nx_card_badge);
            title = itemView.findViewById(R.id.nx_card_title);
            meta = itemView.findViewById(R.id.nx_card_year);
            watchlist = itemView.findViewById(R.id.nx_card_watchlist);
            progressTrack = itemView.findViewById(R.id.nx_card_progress_track);
            progressFill = itemView.findViewById(R.id.nx_card_progress_fill);
            resumeTime = itemView.findViewById(R.id.nx_card_resume_time);
        }
    }
}
