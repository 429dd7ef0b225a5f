/*
 * Reads the config's theme object into one field per key, with no defaults. Every key is read with
 * getString or getInt, so a single missing key throws JSONException and no theme is built. Colour
 * strings are stored exactly as read, so a malformed colour only fails later, when a caller parses
 * it.
 */
package com.telvenia.radioxdevel.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The theme of the config: colours as strings for Color.parseColor, the status bar style
 * ("light" or "dark"), the start tab and the toolbar logo switch.
 */
public class ThemeColors {

    public String primaryColor;
    public String toolbarTextColor;
    public String tabTextColor;
    public String tabSelectedTextColor;
    public String tabIndicatorColor;
    public String tabBackgroundColor;
    public String tabSelectedIconColor;
    public String playBarBackgroundColor;
    public String playBarTextColor;
    public String meterBackgroundColor;
    public String meterColor;
    public String layoutBackgroundColor;
    public String buttonColor;
    public String accentColor;
    public String dividerColor;
    public String iconColor;
    public String shadowColor;
    public String shadowDarkColor;
    public String statusBarStyle;
    public Integer menuStartTab; // 1 or more starts on the menu tab
    public int showToolbarLogo; // 1 shows the logo in place of the info button

    /**
     * This method is package-private, so only code in the model package can build a theme from
     * JSON.
     */
    static ThemeColors fromJson(JSONObject json) throws JSONException {
        ThemeColors colors = new ThemeColors();
        colors.primaryColor = json.getString("primaryColor");
        colors.toolbarTextColor = json.getString("toolbarTextColor");
        colors.tabTextColor = json.getString("tabTextColor");
        colors.tabSelectedTextColor = json.getString("tabSelectedTextColor");
        colors.tabIndicatorColor = json.getString("tabIndicatorColor");
        colors.tabBackgroundColor = json.getString("tabBackgroundColor");
        colors.tabSelectedIconColor = json.getString("tabSelectedIconColor");
        colors.playBarBackgroundColor = json.getString("playBarBackgroundColor");
        colors.playBarTextColor = json.getString("playBarTextColor");
        colors.meterBackgroundColor = json.getString("meterBackgroundColor");
        colors.meterColor = json.getString("meterColor");
        colors.layoutBackgroundColor = json.getString("layoutBackgroundColor");
        colors.buttonColor = json.getString("buttonColor");
        colors.accentColor = json.getString("accentColor");
        colors.dividerColor = json.getString("dividerColor");
        colors.iconColor = json.getString("iconColor");
        colors.shadowColor = json.getString("shadowColor");
        colors.shadowDarkColor = json.getString("shadowDarkColor");
        colors.statusBarStyle = json.getString("statusBarStyle");
        // menuStartTab is a boxed Integer, but getInt always gives it a value here, so it is never
        // null after fromJson; only an instance built without this method can hold null.
        colors.menuStartTab = json.getInt("menuStartTab");
        colors.showToolbarLogo = json.getInt("showToolbarLogo");
        return colors;
    }
}
