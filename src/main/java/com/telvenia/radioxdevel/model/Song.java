package com.telvenia.radioxdevel.model;

import android.content.Context;

import com.telvenia.radioxdevel.RadioTelveniaApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A song: the song info of the play page, a row of the last songs, chart and favourites lists,
 * and the song details page. Favourites are the list of RadioTelveniaApplication.getFavorites(),
 * a song being one of them when artist and title match.
 */
public class Song implements Serializable {

    public String artist;
    public String title;
    public String coverUrl; // "null" when the feed has none (missing or JSON null)
    public String album;
    public String label;
    public String position; // chart position
    public String radioDate; // "yyyy-MM-dd", first played on the radio
    public boolean shareable;
    public Boolean hasDetails; // null counts as true

    /**
     * Reads a song object: artist and title are required, the rest may be missing.
     */
    public static Song fromJson(JSONObject json) throws JSONException {
        Song song = new Song();
        song.artist = json.getString("artist");
        song.title = json.getString("title");
        song.coverUrl = json.optString("coverUrl", "null");
        song.album = json.optString("album");
        song.label = json.optString("label");
        song.position = json.optString("position");
        song.radioDate = json.optString("radioDate");
        song.shareable = json.optBoolean("shareable");
        song.hasDetails = json.has("hasDetails") ? json.getBoolean("hasDetails") : null;
        return song;
    }

    /**
     * Reads a song list: {"items": [song, ...]}.
     */
    public static ArrayList<Song> listFromJson(JSONObject json) throws JSONException {
        JSONArray items = json.getJSONArray("items");
        ArrayList<Song> songs = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            songs.add(fromJson(items.getJSONObject(i)));
        }
        return songs;
    }

    /**
     * The song as fromJson reads it back (favourites storage).
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("artist", artist);
        json.put("title", title);
        json.put("coverUrl", coverUrl);
        json.put("album", album);
        json.put("label", label);
        json.put("position", position);
        json.put("radioDate", radioDate);
        json.put("shareable", shareable);
        json.put("hasDetails", hasDetails);
        return json;
    }

    private int favoriteIndex() {
        ArrayList<Song> favorites = RadioTelveniaApplication.getFavorites();
        for (int i = 0; i < favorites.size(); i++) {
            Song song = favorites.get(i);
            if (song.artist.equals(artist) && song.title.equals(title)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isFavorite() {
        return favoriteIndex() >= 0;
    }

    /**
     * Adds the song to the favourites at the given position, at the end when it is null.
     *
     * @return false when it is a favourite already
     */
    public boolean addToFavorites(Context context, Integer position) {
        if (isFavorite()) {
            return false;
        }
        if (position == null) {
            RadioTelveniaApplication.getFavorites().add(this);
        } else {
            RadioTelveniaApplication.getFavorites().add(position, this);
        }
        RadioTelveniaApplication.saveFavorites(context);
        return true;
    }

    /**
     * @return false when it is not a favourite
     */
    public boolean removeFromFavorites(Context context) {
        int index = favoriteIndex();
        if (index < 0) {
            return false;
        }
        RadioTelveniaApplication.getFavorites().remove(index);
        RadioTelveniaApplication.saveFavorites(context);
        return true;
    }

    @Override
    public String toString() {
        return artist + " - " + title + " (" + coverUrl + ")";
    }

    /**
     * Builds a song that no feed describes (the podcast episode on the play page).
     */
    public static class Builder {

        private final Song song = new Song();

        public static Builder create(String artist, String title) {
            Builder builder = new Builder();
            builder.song.artist = artist;
            builder.song.title = title;
            return builder;
        }

        public Builder coverUrl(String coverUrl) {
            song.coverUrl = coverUrl;
            return this;
        }

        public Song build() {
            return song;
        }
    }
}
