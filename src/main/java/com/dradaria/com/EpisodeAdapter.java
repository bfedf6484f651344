/*
 * RecyclerView adapter that lists a season's episodes as text rows built in code, with a text
 * filter and a highlight on the selected episode. setEpisodes stores the full list in all and
 * reapplies the current query to rebuild shown, which is the list that adapter positions index.
 * Clicking a row hands that row's Episode to the callback. Each change to the lists or the
 * selection ends with notifyDataSetChanged.
 */
package com.dradaria.com;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.Holder> {
    interface OnEpisodeClick {
        void onEpisode(DradaRiaModels.Episode episode);
    }

    private final OnEpisodeClick callback;
    private final List<DradaRiaModels.Episode> all = new ArrayList<>();
    private final List<DradaRiaModels.Episode> shown = new ArrayList<>();
    /**
     * Compared by season and episode numbers, not by identity, so an equal episode from a reloaded
     * list still shows as selected.
     */
    private DradaRiaModels.Episode selected;
    private String query = "";

    EpisodeAdapter(OnEpisodeClick callback) {
        this.callback = callback;
    }

    void setEpisodes(List<DradaRiaModels.Episode> episodes) {
        all.clear();
        if (episodes != null) all.addAll(episodes);
        // Reapplying the stored query keeps the user's filter in force when a new list arrives.
        filter(query);
    }

    void setSelectedEpisode(DradaRiaModels.Episode episode) {
        selected = episode;
        notifyDataSetChanged();
    }

    /** Keeps the episodes whose name or number contains the query, e.g. "3" or "poço". */
    void filter(String value) {
        query = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        shown.clear();
        for (DradaRiaModels.Episode e : all) {
            // The matched text is number, space, lowercased name: episode 3 named "O Poço" gives
            // "3 o poço". The query "3" matches it, but also episode 13 and any name containing a
            // 3.
            String text = e.episodeNumber + " " + (e.name == null ? "" : e.name.toLowerCase(Locale.ROOT));
            if (query.isEmpty() || text.contains(query)) shown.add(e);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setOrientation(LinearLayout.VERTICAL);
        // Converts 12 dp to pixels: at density 2.0 that is 24 px of padding on each side.
        int pad = Math.round(12 * parent.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new Holder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        DradaRiaModels.Episode episode = shown.get(position);
        boolean active = selected != null && selected.seasonNumber == episode.seasonNumber
                && selected.episodeNumber == episode.episodeNumber;
        // Shows "Episodio N" in place of the name when it is null.
        holder.title.setText(episode.episodeNumber + ". " + (episode.name != null ? episode.name : "Episodio " + episode.episodeNumber));
        // ARGB colors: amber for the selected episode, white for the others.
        holder.title.setTextColor(active ? 0xFFFFC400 : 0xFFFFFFFF);
        holder.overview.setText(episode.overview != null ? episode.overview : "");
        // The listener is set again on every bind, so a recycled row reports the episode it shows
        // now, not its old one.
        holder.itemView.setOnClickListener(v -> callback.onEpisode(episode));
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView overview;

        Holder(View view) {
            super(view);
            title = new TextView(view.getContext());
            title.setTextSize(15);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            overview = new TextView(view.getContext());
            overview.setTextSize(12);
            overview.setTextColor(0xFF9AA0AA);
            overview.setMaxLines(2);
            ((ViewGroup) view).addView(title);
            ((ViewGroup) view).addView(overview);
        }
    }
}
