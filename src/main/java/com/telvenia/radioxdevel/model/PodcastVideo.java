package com.telvenia.radioxdevel.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An episode of the podcasts or a video of the video podcasts: its title, media URL and image.
 */
public class PodcastVideo implements Serializable {

    public String title;
    public String url;
    public String imageUrl; // "null" when the item has none, as Song.coverUrl

    /**
     * Reads an episode list: {"items": [{"title", "url", "imageUrl"}, ...]}. This is the podcast
     * feed, and each category of the video podcast feed.
     */
    public static ArrayList<PodcastVideo> listFromJson(JSONObject json) throws JSONException {
        JSONArray items = json.getJSONArray("items");
        ArrayList<PodcastVideo> videos = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            PodcastVideo video = new PodcastVideo();
            video.title = item.getString("title");
            video.url = item.getString("url");
            video.imageUrl = item.optString("imageUrl", "null");
            videos.add(video);
        }
        return videos;
    }
}
