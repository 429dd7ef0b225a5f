package com.telvenia.radioxdevel.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A show of the week's schedule. Start and end are zero-padded "HH:mm" times.
 */
public class PlanningItem implements Serializable {

    private static final String[] DAY_CODES = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};

    public String title;
    public String summary;
    public String description;
    public String startTime;
    public String endTime;
    public String coverImageUrl; // null when the show has none
    public String imageUrl; // null when the show has none

    /**
     * Reads the schedule: {"mon": [show, ...], ..., "sun": [...]}. Every day must be there.
     */
    public static Map<String, ArrayList<PlanningItem>> parsePlanning(JSONObject json) throws JSONException {
        Map<String, ArrayList<PlanningItem>> planning = new HashMap<>();
        for (String day : DAY_CODES) {
            JSONArray shows = json.getJSONArray(day);
            ArrayList<PlanningItem> items = new ArrayList<>();
            for (int i = 0; i < shows.length(); i++) {
                JSONObject show = shows.getJSONObject(i);
                PlanningItem item = new PlanningItem();
                item.title = show.getString("title");
                item.summary = show.optString("summary");
                item.description = show.optString("description");
                item.startTime = show.getString("startTime");
                item.endTime = show.getString("endTime");
                item.coverImageUrl = show.optString("coverImageUrl", null);
                item.imageUrl = show.optString("imageUrl", null);
                items.add(item);
            }
            planning.put(day, items);
        }
        return planning;
    }
}
