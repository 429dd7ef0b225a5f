/*
 * Shows a list of podcast videos in a RecyclerView, one row per video with its image loaded by
 * Picasso and its title. Each tap goes to the host given to the constructor, as the video's url
 * through openUrl. The adapter keeps the list it was given by reference and has no way to swap it,
 * so rows change only when the list's owner changes that list and notifies the adapter.
 */
package com.telvenia.radioxdevel.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaInterface;
import com.telvenia.radioxdevel.model.PodcastVideo;
import com.telvenia.radioxdevel.utils.AppUtils;

import java.util.ArrayList;

import it.mitology.mobile.R;

/**
 * A row per video: image and title. A tap hands the video's url to the host, which opens it in a
 * player.
 */
public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.ViewHolder> {

    private ArrayList<PodcastVideo> videos;
    private RadioTelveniaInterface host;

    public VideoListAdapter(ArrayList<PodcastVideo> videos, RadioTelveniaInterface host) {
        this.videos = videos;
        this.host = host;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The video is read on each bind and captured as final, so the click listener, made anew
        // on every bind, opens the url of the video this recycled row now shows.
        final PodcastVideo video = videos.get(position);

        Picasso.with(holder.itemView.getContext())
                .load(video.imageUrl)
                .into(holder.image);
        holder.title.setText(video.title);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.openUrl(video.url);
            }
        });
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        TextView title;

        ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.video_item_image_view);
            title = view.findViewById(R.id.video_item_title_text_view);
            // Rows look like the menu cards
            view.setBackground(AppUtils.createCardBackground());
            // The card background and the colour are set once per holder, not on every bind,
            // because they are the same for every row; the colour is read from MainActivity's
            // static field when the holder is made.
            title.setTextColor(MainActivity.dividerColor);
        }
    }
}
