package com.telvenia.radioxdevel.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telvenia.radioxdevel.RadioTelveniaInterface;
import com.telvenia.radioxdevel.model.Song;

import java.util.ArrayList;

import it.mitology.mobile.R;

/**
 * A row per song: cover, artist and title. A tap opens the song's details through the host. In
 * the favourites list a long tap goes to the host as well.
 */
public class SongAdapter extends RecyclerView.Adapter<SongAdapter.ViewHolder> {

    private ArrayList<Song> songs;
    private RadioTelveniaInterface listener;

    /**
     * True for a list of played songs (last songs): its rows are not favourites, so a long tap
     * does nothing.
     */
    private boolean lastSongs;

    public SongAdapter(ArrayList<Song> songs, RadioTelveniaInterface listener) {
        this(songs, listener, false);
    }

    public SongAdapter(ArrayList<Song> songs, RadioTelveniaInterface listener, boolean lastSongs) {
        this.songs = songs;
        this.listener = listener;
        this.lastSongs = lastSongs;
    }

    /**
     * The fragments hand in the list they already gave the constructor, so the list is taken as
     * it is and only the rows are redrawn.
     */
    public void setItems(ArrayList<Song> items) {
        songs = items;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.song_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Song song = songs.get(position);

        Picasso.with(holder.itemView.getContext())
                .load(song.coverUrl)
                .into(holder.cover);
        holder.artist.setText(song.artist);
        holder.title.setText(song.title);

        // The details page asks the server for the rest of the song's data
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showSongDetails(song, true);
            }
        });

        if (!lastSongs) {
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onFavoriteRecordLongClick(v);
                    return true;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView cover;
        TextView artist;
        TextView title;

        ViewHolder(View view) {
            super(view);
            cover = view.findViewById(R.id.song_item_cover_image_view);
            artist = view.findViewById(R.id.song_item_artist_text_view);
            title = view.findViewById(R.id.song_item_title_text_view);
        }
    }
}
