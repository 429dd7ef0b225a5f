package com.telvenia.radioxdevel.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A news item, and the parser of the news feed: an RSS document as XmlToJson turns it into JSON,
 * {"rss": {"channel": {"item": [item, ...]}}} (a single item is an object, not an array).
 */
public class CategoryParser implements Serializable {

    public String title;
    public String link;
    public String pubDate;

    /**
     * Groups the news items by their category; an item with no category goes to "News".
     */
    public static Map<String, ArrayList<CategoryParser>> parseCategories(JSONObject json) throws JSONException {
        if (json == null) {
            throw new JSONException("No feed"); // the news page hands on null for a feed that is not XML
        }
        JSONObject channel = json.getJSONObject("rss").getJSONObject("channel");
        JSONArray items = channel.optJSONArray("item");
        if (items == null) {
            items = new JSONArray().put(channel.getJSONObject("item"));
        }
        Map<String, ArrayList<CategoryParser>> categories = new HashMap<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            CategoryParser news = new CategoryParser();
            news.title = item.optString("title");
            news.link = item.optString("link");
            news.pubDate = item.optString("pubDate");
            String category = item.optString("category", "News");
            if (!categories.containsKey(category)) {
                categories.put(category, new ArrayList<CategoryParser>());
            }
            categories.get(category).add(news);
        }
        return categories;
    }
}
