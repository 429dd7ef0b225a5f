package com.telvenia.radioxdevel.utils;

import android.net.Uri;

import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.AppConfig;

/**
 * URLs of the radio's services, built on the bases of the config.
 */
public class UrlBuilder {

    /**
     * The song info of a song, looked up by artist and title.
     */
    public static String buildSongInfoUrl(String artist, String title) {
        AppConfig config = RadioTelveniaApplication.getAppConfig();
        return config.getSongInfoUrl() + "?artist=" + Uri.encode(artist) + "&title=" + Uri.encode(title);
    }

    /**
     * The share page of a song, on the station's share URL.
     */
    public static String buildShareUrl(String id, String artist, String title, String coverUrl) {
        AppConfig config = RadioTelveniaApplication.getAppConfig();
        return config.info.shareUrl + "?id=" + Uri.encode(id) + "&artist=" + Uri.encode(artist)
                + "&title=" + Uri.encode(title) + "&cover=" + Uri.encode(coverUrl);
    }

    /**
     * The short-URL service asked for the short form of a long URL, given in Base64.
     */
    public static String buildShortUrl(String base64LongUrl) {
        AppConfig config = RadioTelveniaApplication.getAppConfig();
        return config.getShortenerUrl() + "?url=" + Uri.encode(base64LongUrl);
    }
}
