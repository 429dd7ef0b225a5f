package com.telvenia.radioxdevel.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The info page and share data of the config. brandMode: "0" hides the brand row, "2" makes its
 * logos clickable.
 */
public class Info {

    public String siteUrl;
    public String privacyUrl;
    public String cookieUrl;
    public String brandMode;
    public String shareUrl;

    static Info fromJson(JSONObject json) throws JSONException {
        Info info = new Info();
        info.siteUrl = json.getString("siteUrl");
        info.privacyUrl = json.getString("privacyUrl");
        info.cookieUrl = json.getString("cookieUrl");
        info.brandMode = json.getString("brandMode");
        info.shareUrl = json.getString("shareUrl");
        return info;
    }
}
