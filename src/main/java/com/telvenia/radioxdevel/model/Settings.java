package com.telvenia.radioxdevel.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Play page settings of the config: the theme ("white" tints the play page) and the logo/cover
 * rotation loop (1 = on).
 */
public class Settings {

    public String theme;
    public Integer rotationLoop;

    static Settings fromJson(JSONObject json) throws JSONException {
        Settings settings = new Settings();
        settings.theme = json.getString("theme");
        settings.rotationLoop = json.getInt("rotationLoop");
        return settings;
    }
}
