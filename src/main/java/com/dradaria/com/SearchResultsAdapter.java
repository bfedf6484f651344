/*
 * Binds catalog items into poster cards for the search grid. setItems replaces an internal copy
 * and redraws every card. onCreateViewHolder sizes each card to half the list width and its poster
 * to a clamped height. onBindViewHolder fills the title, year, type label, audio badge and poster
 * image, and opens playback on tap.
 */
package com.dradaria.com;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

final class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.ResultHolder> {
    /**
     * Poster height divided by card width: a 160 dp wide card gets a 250 dp poster before
     * clamping.
     */
    private static final float POSTER_ASPECT_RATIO = 1.56f;
    private final Context context;
    /**
     * The adapter's own copy of the shown items, so the caller's list (often a subList view) is
     * never bound directly.
     */
    private final List<DradaRiaModels.CatalogItem> items = new ArrayList<>();

    SearchResultsAdapter(Context context) {
        this.context = context;
    }

    void setItems(List<DradaRiaModels.CatalogItem> nextItems) {
        items.clear();
        if (nextItems != null) {
            items.addAll(nextItems);
        }
        // Full refresh with no diffing, since a page change replaces every item.
        notifyDataSetChanged();
    }

    @Override
    public ResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.nx_card, parent, false);
        // Falls back to the screen width while the parent is not laid out yet and reports width 0.
        int parentWidth = parent.getWidth() > 0 ? parent.getWidth() : parent.getResources().getDisplayMetrics().widthPixels;
        int contentWidth = parentWidth - parent.getPaddingLeft() - parent.getPaddingRight();
        int gutter = dp(12);
        // Two cards per row: at density 1, 360 px of content minus two 12 px gutters gives 168 px
        // per card, never below 104 dp.
        int cardWidth = Math.max(dp(104), (contentWidth - gutter * 2) / 2);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(cardWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(dp(6), dp(4), dp(6), dp(18));
        view.setLayoutParams(params);

        ResultHolder holder = new ResultHolder(view);
        ViewGroup.LayoutParams posterParams = holder.posterContainer.getLayoutParams();
        int posterHeight = Math.round(cardWidth * POSTER_ASPECT_RATIO);
        // Poster height is clamped to 164..296 dp; at density 1 a 168 px card gives round(262.08)
        // = 262 px.
        posterParams.height = Math.max(dp(164), Math.min(dp(296), posterHeight));
        holder.posterContainer.setLayoutParams(posterParams);
        holder.title.setTextSize(15f);
        holder.title.setMaxLines(1);
        holder.meta.setTextSize(12f);
        return holder;
    }

    @Override
    public void onBindViewHolder(ResultHolder holder, int position) {
        final DradaRiaModels.CatalogItem item = items.get(position);
        holder.title.setText(item.title != null ? item.title : "Sem titulo");
        holder.type.setText(isSeries(item) ? "SERIE" : "FILME");
        String meta = meta(item);
        holder.meta.setText(meta);
        holder.meta.setVisibility(meta.trim().isEmpty() ? View.GONE : View.VISIBLE);
        bindAudioBadge(holder, item);

        // Search cards never show the watchlist or progress views; hiding them on every bind also
        // resets recycled cards.
        holder.watchlist.setVisibility(View.GONE);
        holder.progressTrack.setVisibility(View.GONE);

        // When imageUrl returns null, Glide shows the gray placeholder instead of an image.
        Glide.with(context)
                .load(imageUrl(item))
                .placeholder(android.R.color.darker_gray)
                .centerCrop()
                .into(holder.poster);

        // item is final, so the click opens the item bound here rather than reading a position
        // that may have shifted.
        holder.itemView.setOnClickListener(v -> PlaybackLauncher.open(context, item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Same series rule as the activity's isSeries, but without its null-item check.
     */
    private boolean isSeries(DradaRiaModels.CatalogItem item) {
        String type = item.playableType();
        return "series".equals(type) || "tv".equals(type) || "serie".equals(type);
    }

    private String meta(DradaRiaModels.CatalogItem item) {
        return item.displayYear();
    }

    private String imageUrl(DradaRiaModels.CatalogItem item) {
        if (item == null) {
            return null;
        }
        // Poster first, then backdrop; a blank string counts as missing.
        if (item.posterUrl != null && !item.posterUrl.trim().isEmpty()) {
            return item.posterUrl;
        }
        if (item.backdropUrl != null && !item.backdropUrl.trim().isEmpty()) {
            return item.backdropUrl;
        }
        return null;
    }

    private void bindAudioBadge(ResultHolder holder, DradaRiaModels.CatalogItem item) {
        String label = audioLabel(item);
        if (label.isEmpty()) {
            holder.badge.setVisibility(View.GONE);
            return;
        }
        // Only LEG picks the leg drawable; any other label, including a custom audioLabel, uses
        // the dub background.
        boolean leg = "LEG".equalsIgnoreCase(label);
        holder.badge.setVisibility(View.VISIBLE);
        holder.badge.setText(label);
        holder.badge.setTextColor(0xFFFFFFFF);
        holder.badge.setBackgroundResource(leg ? R.drawable.nx_badge_leg : R.drawable.nx_badge_dub);
    }

    private String audioLabel(DradaRiaModels.CatalogItem item) {
        // An explicit audioLabel wins and is shown trimmed and upper-cased, so " dub " becomes
        // "DUB".
        if (item.audioLabel != null && !item.audioLabel.trim().isEmpty()) {
            return item.audioLabel.trim().toUpperCase();
        }
        if (item.audioVariant == null) {
            return "";
        }
        String variant = item.audioVariant.trim().toLowerCase();
        // The leg/sub check runs first, so a variant containing both "leg" and "dub" shows LEG.
        if (variant.contains("leg") || variant.contains("sub")) {
            return "LEG";
        }
        if (variant.contains("dub") || variant.contains("dubl")) {
            return "DUB";
        }
        return "";
    }

    private int dp(int value) {
        // Adds 0.5 before truncating to round to the nearest pixel: 12 dp at density 2.625 is
        // 31.5, giving 32 px.
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Looks up the card's views once per inflated card. type is the same view as badge, and
     * overview and play stay null, so binding must not touch those two.
     */
    static final class ResultHolder extends RecyclerView.ViewHolder {
        final View posterContainer;
        final ImageView poster;
        final TextView badge;
        final TextView watchlist;
        final LinearLayout progressTrack;
        final TextView title;
        final TextView meta;
        final TextView type;
        final TextView overview;
        final TextView play;

        ResultHolder(View itemView) {
            super(itemView);
            posterContainer = itemView.findViewById(R.id.nx_card_poster_container);
            poster = itemView.findViewById(R.id.nx_card_poster);
            badge = itemView.findViewById(R.id.nx_card_badge);
            watchlist = itemView.findViewById(R.id.nx_card_watchlist);
            progressTrack = itemView.findViewById(R.id.nx_card_progress_track);
            title = itemView.findViewById(R.id.nx_card_title);
            meta = itemView.findViewById(R.id.nx_card_year);
            type = badge;
            overview = null;
            play = null;
            title.setTextColor(0xFFFFFFFF);
            meta.setTextColor(0xFF9AC4B2);
            meta.setIncludeFontPadding(false);
            meta.setMaxLines(1);
        }
    }
}
