package com.telvenia.radioxdevel.fragments;

import com.telvenia.radioxdevel.model.PodcastVideo;

import java.util.ArrayList;

/**
 * The podcast being played: the episode list it was picked from, the index of the episode and the
 * episode itself. PlayFragment is in podcast mode while current is not null.
 */
public class PlaybackHolder {

    public static ArrayList<PodcastVideo> podcasts;
    public static Integer index;
    public static PodcastVideo current;
}
