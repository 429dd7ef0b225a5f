/*
 * Builds one config category from its JSON object. It reads a required "type" string, optional
 * strings, an optional boolean and an optional logo bitmap, which AppConfig.loadBitmap loads from
 * the "logo" string. The logo field is transient, so a copy restored by Java serialization has a
 * null logo, while every other field survives.
 */
package com.telvenia.radioxdevel.model;

import android.content.Context;
import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A channel ("AudioLive", "VideoLive") or a feed of the config (menu cards, chart,
 * frequencies...). The logo bitmap is not serialized.
 */
public class Category implements Serializable {

    public String type;
    public String title;
    public String url;
    public String metadataUrl;
    public String planningUrl;
    public boolean showSongInfo;

    private String defaultSong;
    private String facebookUrl;
    private String twitterUrl;
    private String youtubeUrl;
    private String instagramUrl;
    private transient Bitmap logo;

    /**
     * Reads a category of the config. A missing URL is "", a missing logo is null.
     */
    static Category fromJson(Context context, JSONObject json) throws JSONException {
        Category category = new Category();
        // "type" is the only key read with getString, so a missing "type" throws JSONException and
        // no category is returned; every other key is read with an opt method.
        category.type = json.getString("type");
        category.title = json.optString("title");
        category.url = json.optString("url");
        category.metadataUrl = json.optString("metadataUrl");
        category.planningUrl = json.optString("planningUrl");
        // optBoolean gives false when "showSongInfo" is absent, so song info stays hidden unless
        // the config turns it on.
        category.showSongInfo = json.optBoolean("showSongInfo");
        category.defaultSong = json.optString("defaultSong");
        category.facebookUrl = json.optString("facebookUrl");
        category.twitterUrl = json.optString("twitterUrl");
        category.youtubeUrl = json.optString("youtubeUrl");
        category.instagramUrl = json.optString("instagramUrl");
        // Without a "logo" key, loadBitmap is not called and getLogo returns null.
        if (json.has("logo")) {
            category.logo = AppConfig.loadBitmap(context, json.getString("logo"));
        }
        return category;
    }

    public String getDefaultSong() {
        return defaultSong;
    }

    public Bitmap getLogo() {
        return logo;
    }

    public String getFacebookUrl() {
        return facebookUrl;
    }

    public String getTwitterUrl() {
        return twitterUrl;
    }

    public String getYoutubeUrl() {
        return youtubeUrl;
    }

    public String getInstagramUrl() {
        return instagramUrl;
    }
}
