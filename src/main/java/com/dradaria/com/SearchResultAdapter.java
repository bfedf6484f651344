/*
 * Shows catalog items as rows, each with a title and a poster loaded by Glide, and opens playback
 * through PlaybackLauncher when a row is tapped. setItems replaces the whole contents and redraws
 * every row.
 */
package com.dradaria.com;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

final class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.ResultHolder> {
    private final Context context;
    /**
     * Owned list that setItems refills, so later changes to the caller's list do not alter what is
     * displayed.
     */
    private final List<DradaRiaModels.CatalogItem> items = new ArrayList<>();

    SearchResultAdapter(Context context) {
        this.context = context;
    }

    void setItems(List<DradaRiaModels.CatalogItem> value) {
        items.clear();
        // A null value clears the list, leaving zero rows.
        if (value != null) items.addAll(value);
        notifyDataSetChanged();
    }

    @Override
    public ResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ResultHolder(LayoutInflater.from(context).inflate(R.layout.nx_search_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ResultHolder holder, int position) {
        DradaRiaModels.CatalogItem item = items.get(position);
        holder.title.setText(item.title);
        Glide.with(context).load(item.posterUrl).centerCrop().into(holder.poster);
        // The listener captures this position's item and is replaced on every bind, so a recycled
        // row never opens its previous item.
        holder.itemView.setOnClickListener(v -> PlaybackLauncher.open(context, item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the poster and title views once per inflated row so that binding does not search
     * the view tree again.
     */
    static final class ResultHolder extends RecyclerView.ViewHolder {
        final ImageView poster;
        final TextView title;

        ResultHolder(View itemView) {
            super(itemView);
            poster = itemView.findViewById(R.id.nx_sr_poster);
            title = itemView.findViewById(R.id.nx_sr_title);
        }
    }
}
