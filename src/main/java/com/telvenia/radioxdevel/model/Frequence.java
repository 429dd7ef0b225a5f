package com.telvenia.radioxdevel.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * An FM frequency of the radio and the area it covers.
 */
public class Frequence {

    public String city;
    public String frequence;

    /**
     * Reads the frequency list: {"items": [{"city", "frequence"}, ...]}.
     */
    public static ArrayList<Frequence> listFromJson(JSONObject json) throws JSONException {
        JSONArray items = json.getJSONArray("items");
        ArrayList<Frequence> frequences = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            Frequence frequence = new Frequence();
            frequence.city = item.getString("city");
            frequence.frequence = item.getString("frequence");
            frequences.add(frequence);
        }
        return frequences;
    }
}
