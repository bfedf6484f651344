/*
 * Fills a RecyclerView with cards for videos to play next. setVideos replaces the list and
 * redraws, onCreateViewHolder inflates nx_next_video, and onBindViewHolder sets the text and loads
 * the image with Glide. NextVideo values come only from the movie and episode factories, so each
 * holds either a catalog item or an episode, with the other null. A tap on a card passes its
 * NextVideo to the OnNextClick callback given at construction, and first returns the head of the
 * list.
 */
package com.dradaria.com;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

final class NextVideoAdapter extends RecyclerView.Adapter<NextVideoAdapter.NextHolder> {
    interface OnNextClick {
        void onNext(NextVideo video);
    }

    /**
     * setVideos copies the items into this list, so later changes to the caller's list are not
     * seen here.
     */
    private final List<NextVideo> videos = new ArrayList<>();
    private final OnNextClick click;

    NextVideoAdapter(@NonNull OnNextClick click) {
        this.click = click;
    }

    /**
     * A null list is treated as empty, and notifyDataSetChanged redraws every row because no finer
     * change is reported.
     */
    void setVideos(@Nullable List<NextVideo> items) {
        videos.clear();
        if (items != null) videos.addAll(items);
        notifyDataSetChanged();
    }

    @Nullable
    NextVideo first() {
        // Returns null for an empty list instead of letting get(0) throw.
        return videos.isEmpty() ? null : videos.get(0);
    }

    @NonNull
    @Override
    public NextHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.nx_next_video, parent, false);
        return new NextHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull NextHolder holder, int position) {
        NextVideo video = videos.get(position);
        holder.title.setText(video.title);
        holder.meta.setText(video.meta);
        holder.badge.setText(video.badge);
        Glide.with(holder.image)
                .load(video.imageUrl)
                .placeholder(android.R.color.darker_gray)
                .centerCrop()
                .into(holder.image);
        // The lambda captures this position's NextVideo, so a recycled holder gets a fresh
        // listener on every bind.
        holder.itemView.setOnClickListener(v -> click.onNext(video));
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    static final class NextHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView badge;
        final TextView title;
        final TextView meta;

        NextHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.nx_next_image);
            badge = itemView.findViewById(R.id.nx_next_badge);
            title = itemView.findViewById(R.id.nx_next_title);
            meta = itemView.findViewById(R.id.nx_next_meta);
        }
    }

    static final class NextVideo {
        @Nullable final DradaRiaModels.Episode episode;
        @Nullable final DradaRiaModels.CatalogItem item;
        final String title;
        final String meta;
        @Nullable final String imageUrl;
        final String badge;

        private NextVideo(@Nullable DradaRiaModels.Episode episode, @Nullable DradaRiaModels.CatalogItem item,
                          String title, String meta, @Nullable String imageUrl, String badge) {
            this.episode = episode;
            this.item = item;
            this.title = title;
            this.meta = meta;
            this.imageUrl = imageUrl;
            this.badge = badge;
        }

        @NonNull
        static NextVideo movie(@NonNull DradaRiaModels.CatalogItem item) {
            String title = item.title != null ? item.title : "Sem titulo";
            // For example, displayYear "2020" gives meta "2020  -  HD" and badge "2020"; an empty
            // year gives "HD" for both.
            String meta = item.displayYear().isEmpty() ? "HD" : item.displayYear() + "  -  HD";
            // Falls back to backdropUrl when posterUrl is null or empty, and that fallback may
            // itself be null.
            String image = item.posterUrl != null && !item.posterUrl.isEmpty() ? item.posterUrl : item.backdropUrl;
            String badge = item.displayYear().isEmpty() ? "HD" : item.displayYear();
            return new NextVideo(null, item, title, meta, image, badge);
        }

        @NonNull
        static NextVideo episode(@NonNull DradaRiaModels.Episode episode) {
            // An episode with a null or empty name and number 3 gets the title "Episodio 3"; in
            // season 2 its meta is "TEMPORADA 2  -  EP 3" and its badge is "E3".
            String title = episode.name != null && !episode.name.isEmpty()
                    ? episode.name
                    : "Episodio " + episode.episodeNumber;
            String meta = "TEMPORADA " + episode.seasonNumber + "  -  EP " + episode.episodeNumber;
            return new NextVideo(episode, null, title, meta, episode.imageUrl, "E" + episode.episodeNumber);
        }
    }
}
