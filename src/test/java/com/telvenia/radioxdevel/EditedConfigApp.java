/*
 * Each call to load replaces the static key list and runs onCreate again, so the app parses
 * config.json anew. getResources returns a wrapper that strips those keys from the raw config
 * stream. With an empty list the real resources are returned.
 */
package com.telvenia.radioxdevel;

import android.content.res.Resources;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import it.mitology.mobile.R;

/**
 * The app reading a copy of its config.json without some top-level keys: the app's own onCreate
 * parses the copy and keeps it (used with @Config(application = EditedConfigApp.class)).
 */
public class EditedConfigApp extends RadioTelveniaApplication {

    /**
     * The list is static, so it stays in force until the next call to load.
     */
    private static String[] removed = {};

    /** Loads the config again, without the given keys. */
    static void load(String... keys) {
        // The keys must be set before onCreate, which reads the config through getResources.
        removed = keys;
        RuntimeEnvironment.getApplication().onCreate();
    }

    @Override
    public Resources getResources() {
        final Resources resources = super.getResources();
        if (removed.length == 0) {
            return resources;
        }
        // A new wrapper is built on each call, on the same assets, display metrics and
        // configuration.
        return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                InputStream in = resources.openRawResource(id);
                // Only the config resource is edited, and every other id passes through unchanged.
                if (id != R.raw.config) {
                    return in;
                }
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, read);
                    }
                    // JSONObject.remove does nothing for a key that is absent.
                    JSONObject config = new JSONObject(out.toString("UTF-8"));
                    for (String key : removed) {
                        config.remove(key);
                    }
                    // The edited object is written back out as UTF-8, so the key order may differ
                    // from the file.
                    return new ByteArrayInputStream(config.toString().getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
    }
}
