/*
 * Builds the app's settings from a parsed JSON config in a single static call, fromJson, which
 * sets every field. Required keys are read with getX calls that throw JSONException when the key
 * is missing. Optional parts fall back instead: the banner url becomes an empty string, while the
 * AdMob id, frequencies, chart and each menu list become null. Nested objects go to the model
 * classes' own parsers, and images are decoded from drawables that the config names. Most getters
 * return the stored objects and lists as they are; getMenuItem, getLastSongsCategory,
 * getAudioChannels and isAudioMode work out their result.
 */
package com.telvenia.radioxdevel.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The app's config, read once from res/raw/config.json by RadioTelveniaApplication. Bitmaps
 * come from the drawables that the config names. A menu list that the config lacks is null,
 * which drops its tab (MainActivity.getAppVersionType).
 */
public class AppConfig {

    /**
     * These three are public but are set only by fromJson here, unlike the private fields behind
     * getters.
     */
    public Info info;
    public ContactInfo contactInfo;
    public Integer planningLayoutType; // 1 or 2 picks the planning details layout

    private String appName;
    private String appDescription;
    private String defaultSong;
    private String bannerUrl;
    private Integer bannerInterval; // seconds
    private String adMobConfig; // the AdMob banner unit id
    private String songInfoUrl;
    private String shortenerUrl;
    private boolean userEnabled;
    private boolean userLogged;
    private boolean meter;
    private boolean favorites;
    private ThemeColors themeColors;
    private Settings settings;
    private Category category;
    private Category frequences;
    private Category chart;
    private ArrayList<Category> media;
    private ArrayList<Category> menuItems;
    private ArrayList<Category> menuShortcuts;
    private ArrayList<Category> menuLinks;
    private ArrayList<Category> menuPages;
    private ArrayList<Category> menuFeeds;
    private ArrayList<Category> categories;
    private ArrayList<String> options;
    private Category defaultChannel;
    private Bitmap logoBitmap;
    private Bitmap backgroundBitmap;
    private Bitmap defaultCoverBitmap;
    private Bitmap videoBitmap;

    public static AppConfig fromJson(Context context, JSONObject json) throws JSONException {
        AppConfig config = new AppConfig();
        config.appName = json.getString("appName");
        config.appDescription = json.getString("appDescription");
        config.defaultSong = json.getString("defaultSong");
        config.bannerUrl = json.optString("bannerUrl");
        config.bannerInterval = json.getInt("bannerInterval");
        // Unlike bannerUrl, a missing AdMob id gives null rather than an empty string, so a null
        // check tells whether it is absent.
        config.adMobConfig = json.has("adMobConfig") ? json.getString("adMobConfig") : null;
        config.songInfoUrl = json.getString("songInfoUrl");
        config.shortenerUrl = json.getString("shortenerUrl");
        config.planningLayoutType = json.getInt("planningLayoutType");
        // The user block is required, and each of its four flags is read with getBoolean, so every
        // one of them must be present.
        JSONObject user = json.getJSONObject("user");
        config.userEnabled = user.getBoolean("enabled");
        config.userLogged = user.getBoolean("logged");
        config.meter = user.getBoolean("meter");
        config.favorites = user.getBoolean("favorites");
        config.themeColors = ThemeColors.fromJson(json.getJSONObject("themeColors"));
        config.settings = Settings.fromJson(json.getJSONObject("settings"));
        config.info = Info.fromJson(json.getJSONObject("info"));
        config.contactInfo = ContactInfo.fromJson(json.getJSONObject("contactInfo"));
        config.category = Category.fromJson(context, json.getJSONObject("category"));
        // The field keeps its own spelling but reads the "frequencies" key; without that key the
        // field is null.
        config.frequences = categoryOf(context, json, "frequencies");
        config.chart = categoryOf(context, json, "chart");
        config.media = listOf(context, json, "media");
        config.menuItems = listOf(context, json, "menuItems");
        config.menuShortcuts = listOf(context, json, "menuShortcuts");
        config.menuLinks = listOf(context, json, "menuLinks");
        config.menuPages = listOf(context, json, "menuPages");
        config.menuFeeds = listOf(context, json, "menuFeeds");
        config.categories = listOf(context, json, "categories");
        // This must come after categories is parsed, because defaultChannel is an index into it (0
        // picks the first channel); without a categories array holding an entry at that index,
        // this line throws.
        config.defaultChannel = config.categories.get(json.getInt("defaultChannel"));
        // Options are required and read as strings in order; an empty array gives an empty list.
        config.options = new ArrayList<>();
        JSONArray options = json.getJSONArray("options");
        for (int i = 0; i < options.length(); i++) {
            config.options.add(options.getString(i));
        }
        // Each image key is required, and each named drawable is decoded here once and kept in the
        // config.
        config.logoBitmap = loadBitmap(context, json.getString("logo"));
        config.backgroundBitmap = loadBitmap(context, json.getString("background"));
        config.defaultCoverBitmap = loadBitmap(context, json.getString("defaultCover"));
        config.videoBitmap = loadBitmap(context, json.getString("videoImage"));
        return config;
    }

    /**
     * Decodes the drawable of the given name.
     */
    static Bitmap loadBitmap(Context context, String name) {
        // The name is looked up at run time in the app's own package, so the config can name a
        // drawable without an R id; getIdentifier returns 0 when no drawable has that name.
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return BitmapFactory.decodeResource(context.getResources(), id);
    }

    private static Category categoryOf(Context context, JSONObject json, String key) throws JSONException {
        // A present key is parsed as a Category, and an absent one gives null, which callers must
        // check.
        return json.has(key) ? Category.fromJson(context, json.getJSONObject(key)) : null;
    }

    private static ArrayList<Category> listOf(Context context, JSONObject json, String key) throws JSONException {
        // A missing key and an empty array are kept apart: the missing key gives null, while the
        // empty array gives an empty list.
        if (!json.has(key)) {
            return null;
        }
        JSONArray array = json.getJSONArray(key);
        ArrayList<Category> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(Category.fromJson(context, array.getJSONObject(i)));
        }
        return list;
    }

    /**
     * The menu item of the given type ("LastSongs", "Planning", "News", "Podcast",
     * "VideoPodcast"), or null.
     */
    public Category getMenuItem(String type) {
        // Searches in config order, so when two items share a type the first one wins; with no
        // menuItems list or no match the result is null.
        if (menuItems != null) {
            for (Category item : menuItems) {
                if (item.type.equals(type)) {
                    return item;
                }
            }
        }
        return null;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppDescription() {
        return appDescription;
    }

    /**
     * The song line shown while no title is known (podcasts).
     */
    public String getDefaultSong() {
        return defaultSong;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public Integer getBannerInterval() {
        return bannerInterval;
    }

    public String getAdMobConfig() {
        return adMobConfig;
    }

    public String getSongInfoUrl() {
        return songInfoUrl;
    }

    public String getShortenerUrl() {
        return shortenerUrl;
    }

    public boolean isUserEnabled() {
        return userEnabled;
    }

    public boolean isUserLogged() {
        return userLogged;
    }

    public boolean hasMeter() {
        return meter;
    }

    public boolean hasFavorites() {
        return favorites;
    }

    public ThemeColors getThemeColors() {
        return themeColors;
    }

    public Settings getSettings() {
        return settings;
    }

    /**
     * The radio's own category: the social links of the contacts page.
     */
    public Category getCategory() {
        return category;
    }

    public Category getFrequencesCategory() {
        return frequences;
    }

    public Category getLastSongsCategory() {
        // Taken from the menu items rather than a key of its own, so it is null when no
        // "LastSongs" item is configured.
        return getMenuItem("LastSongs");
    }

    public Category getChart() {
        return chart;
    }

    public ArrayList<Category> getMedia() {
        return media;
    }

    public ArrayList<Category> getMenuItems() {
        return menuItems;
    }

    public ArrayList<Category> getMenuShortcuts() {
        return menuShortcuts;
    }

    public ArrayList<Category> getMenuLinks() {
        return menuLinks;
    }

    public ArrayList<Category> getMenuPages() {
        return menuPages;
    }

    public ArrayList<Category> getMenuFeeds() {
        return menuFeeds;
    }

    /**
     * Every channel, audio and video, in the order of the channel picker.
     */
    public ArrayList<Category> getCategories() {
        return categories;
    }

    public ArrayList<Category> getAudioChannels() {
        // Builds a new list on each call, holding only the "AudioLive" channels in picker order;
        // it is empty when there are none.
        ArrayList<Category> channels = new ArrayList<>();
        for (Category channel : categories) {
            if (channel.type.equals("AudioLive")) {
                channels.add(channel);
            }
        }
        return channels;
    }

    /**
     * The names of the options this app turns on (MainActivity.hasOption).
     */
    public ArrayList<String> getOptions() {
        return options;
    }

    public Category getDefaultChannel() {
        return defaultChannel;
    }

    /**
     * The app starts as a radio when its default channel is an audio one, else as a video
     * player.
     */
    public boolean isAudioMode() {
        // Uses the same "AudioLive" test as getAudioChannels, so a default channel of any other
        // type makes this false.
        return defaultChannel.type.equals("AudioLive");
    }

    public Bitmap getLogoBitmap() {
        return logoBitmap;
    }

    public Bitmap getBackgroundBitmap() {
        return backgroundBitmap;
    }

    public Bitmap getDefaultCoverBitmap() {
        return defaultCoverBitmap;
    }

    public Bitmap getVideoBitmap() {
        return videoBitmap;
    }
}
