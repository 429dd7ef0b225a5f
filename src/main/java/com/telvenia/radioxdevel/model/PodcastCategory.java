/*
 * Turns the video podcast feed into a list of categories. Each category holds its title and the
 * videos that PodcastVideo.listFromJson reads from that same category object's "items" array.
 */
package com.telvenia.radioxdevel.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A category of the video podcasts and its videos.
 */
public class PodcastCategory implements Serializable {

    public String title;

    private ArrayList<PodcastVideo> videos;

    /**
     * Reads the video podcast feed: {"categories": [{"title", "items": [video, ...]}, ...]}.
     */
    public static ArrayList<PodcastCategory> listFromJson(JSONObject json) throws JSONException {
        JSONArray items = json.getJSONArray("categories");
        ArrayList<PodcastCategory> categories = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            PodcastCategory category = new PodcastCategory();
            category.title = item.getString("title");
            // A category with no "items" array, or with one bad video, throws and ends the whole
            // read, not just that category.
            category.videos = PodcastVideo.listFromJson(item);
            categories.add(category);
        }
        return categories;
    }

    public ArrayList<PodcastVideo> getVideos() {
        return videos;
    }
}
