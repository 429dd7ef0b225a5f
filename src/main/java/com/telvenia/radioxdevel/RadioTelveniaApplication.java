/*
 * Loads the app's shared state once at process start and keeps it in statics that the rest of the
 * app reads. onCreate creates the Volley queue, parses the bundled config, then parses the stored
 * favourites. Both request helpers use that one queue. saveFavorites writes the favourites back as
 * an object with an "items" array, the form read here. The instance getters at the end all go
 * through the config, so they need a config that parsed.
 */
package com.telvenia.radioxdevel;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.model.Category;
import com.telvenia.radioxdevel.model.Song;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import it.mitology.mobile.R;

/**
 * The application: reads the config (res/raw/config.json) and the favourites (the default
 * SharedPreferences, one JSON value) at start, and holds the one Volley request queue.
 */
public class RadioTelveniaApplication extends Application {

    public static final String TAG = "RadioTelveniaApp";

    private static final String FAVORITES_KEY = "favorites";

    /**
     * Set in onCreate, so getInstance returns null until the Application has been created.
     */
    private static RadioTelveniaApplication sInstance;
    private static AppConfig sAppConfig;
    private static RequestQueue sRequestQueue;
    /**
     * One final list for the whole process; getFavorites returns it directly, so changes made
     * through it are what saveFavorites writes.
     */
    private static final ArrayList<Song> sFavorites = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        sRequestQueue = Volley.newRequestQueue(this);
        // Starts from a null config and an empty list, which is what remains when parsing fails.
        sAppConfig = null;
        sFavorites.clear();
        try {
            // A config that cannot be read leaves getAppConfig() null, and MainActivity finishes.
            sAppConfig = AppConfig.fromJson(this, new JSONObject(readConfig()));
            // Reached only after the config parsed, so a bad config also leaves the favourites
            // empty; a bad favourites value keeps the parsed config.
            String favorites = PreferenceManager.getDefaultSharedPreferences(this).getString(FAVORITES_KEY, null);
            if (favorites != null) {
                // No stored value yet (first run) leaves the list empty.
                sFavorites.addAll(Song.listFromJson(new JSONObject(favorites)));
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Copies the raw resource in 4096-byte chunks and decodes the whole of it as UTF-8.
     */
    private String readConfig() throws IOException {
        InputStream in = getResources().openRawResource(R.raw.config);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        // read returns -1 at the end and may return fewer bytes than the buffer holds, so only
        // read bytes are copied.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toString("UTF-8");
    }

    public static RadioTelveniaApplication getInstance() {
        return sInstance;
    }

    public static AppConfig getAppConfig() {
        return sAppConfig;
    }

    /**
     * GET of a JSON object; the listeners are called on the main thread.
     */
    public static void requestJson(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // A null body makes this a plain GET.
        sRequestQueue.add(new JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener));
    }

    /**
     * GET of a text; the listeners are called on the main thread.
     */
    public static void enqueueStringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        sRequestQueue.add(new StringRequest(Request.Method.GET, url, listener, errorListener));
    }

    /**
     * The favourite songs, in the order of the favourites list. Song adds and removes them.
     */
    public static ArrayList<Song> getFavorites() {
        return sFavorites;
    }

    /**
     * Stores the favourites, in the form Song.listFromJson reads.
     */
    public static void saveFavorites(Context context) {
        try {
            // Songs are written in list order, each through its own toJson.
            JSONArray items = new JSONArray();
            for (Song song : sFavorites) {
                items.put(song.toJson());
            }
            // apply stores the value without waiting for the write to finish.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(FAVORITES_KEY, new JSONObject().put("items", items).toString())
                    .apply();
        } catch (JSONException e) {
            // On failure the previously stored value is kept.
            Log.e(TAG, e.toString());
        }
    }

    public Category getLastSongs() {
        // This and the getters below dereference sAppConfig, so they need a config that parsed.
        return sAppConfig.getLastSongsCategory();
    }

    public Category getPlanningCategory() {
        return sAppConfig.getMenuItem("Planning");
    }

    public Category getNewsCategory() {
        return sAppConfig.getMenuItem("News");
    }

    public Category getPodcast() {
        return sAppConfig.getMenuItem("Podcast");
    }

    public Category getVideoPodcast() {
        return sAppConfig.getMenuItem("VideoPodcast");
    }

    public String getShareUrl() {
        return sAppConfig.info.shareUrl;
    }

    public Bitmap getDefaultCoverBitmap() {
        return sAppConfig.getDefaultCoverBitmap();
    }

    public boolean hasMeter() {
        return sAppConfig.hasMeter();
    }

    public boolean hasFavorites() {
        return sAppConfig.hasFavorites();
    }
}
