package com.dradaria.com;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

final class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.Holder> {
    interface OnEpisodeClick {
        void onEpisode(DradaRiaModels.Episode episode);
    }

    EpisodeAdapter(OnEpisodeClick callback) {
    }

    void setEpisodes(List<DradaRiaModels.Episode> episodes) {
    }

    void setSelectedEpisode(DradaRiaModels.Episode episode) {
    }

    void filter(String query) {
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(new View(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return 0;
    }

    static final class Holder extends RecyclerView.ViewHolder {
        Holder(View view) {
            super(view);
        }
    }
}
