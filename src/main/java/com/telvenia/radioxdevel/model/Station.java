package com.telvenia.radioxdevel.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A house banner: the image shown, the link opened on a tap and how long it stays, in seconds
 * (0 = the config's banner interval).
 */
public class Station {

    public String imageUrl;
    public String linkUrl;
    public Integer duration;

    /**
     * Reads the banner list: {"items": [{"imageUrl", "linkUrl", "duration"}, ...]}.
     */
    public static ArrayList<Station> fromJson(JSONObject json) throws JSONException {
        JSONArray items = json.getJSONArray("items");
        ArrayList<Station> stations = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            Station station = new Station();
            station.imageUrl = item.getString("imageUrl");
            station.linkUrl = item.optString("linkUrl");
            station.duration = item.optInt("duration");
            stations.add(station);
        }
        return stations;
    }
}
