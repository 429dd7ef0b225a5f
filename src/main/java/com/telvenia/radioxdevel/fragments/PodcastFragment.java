package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.RadioTelveniaInterface;
import com.telvenia.radioxdevel.model.Category;
import com.telvenia.radioxdevel.model.PodcastVideo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import it.mitology.mobile.R;

/**
 * Podcast screen, opened by the menu's podcast card and by the play page's podcast list button:
 * the episodes of the configured podcast feed. A tap plays the episode on the play tab, where
 * PlayFragment's podcast mode goes on through PlaybackHolder.
 */
public class PodcastFragment extends Fragment {

    public static final String TAG = "PodcastFragment";

    private RadioTelveniaInterface listener;
    private ArrayList<PodcastVideo> episodes = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    View rootView;

    public PodcastFragment() {
    }

    public static PodcastFragment newInstance() {
        return new PodcastFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_podcast, container, false);

        adapter = new ArrayAdapter<>(rootView.getContext(), android.R.layout.simple_list_item_1,
                new ArrayList<String>());
        ListView listView = rootView.findViewById(R.id.podcast_list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                playEpisode(position);
            }
        });

        loadEpisodes();

        return rootView;
    }

    /**
     * The list the episode comes from goes to PlaybackHolder, so next and previous on the play
     * page move through it.
     */
    private void playEpisode(int position) {
        Log.d(TAG, "playEpisode " + position);
        // As PlayFragment's own episode skip does: stop what plays and ask the rebuilt play page
        // to start playing
        PlayFragment playFragment = (PlayFragment) listener.findPagerFragment(MainActivity.playTab);
        playFragment.videoFlag = true;
        playFragment.stopVideo();
        playFragment.stopPlayback();
        PlaybackHolder.podcasts = episodes;
        PlaybackHolder.index = position;
        PlaybackHolder.current = episodes.get(position);
        listener.selectTab(MainActivity.playTab);
        listener.restartPlayback();
    }

    private void loadEpisodes() {
        Category podcast = RadioTelveniaApplication.getInstance().getPodcast();
        Log.d(TAG, "GetUrl " + podcast.url);
        RadioTelveniaApplication.requestJson(podcast.url, responseListener, errorListener);
    }

    // Request callbacks
    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.d(TAG, "Get Response " + response.toString());
            try {
                // A new list each time, so the list held by PlaybackHolder never changes under it
                episodes = PodcastVideo.listFromJson(response);
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
            adapter.clear();
            for (PodcastVideo episode : episodes) {
                adapter.add(episode.title);
            }
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d(TAG, "onErrorResponse " + error.toString());
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RadioTelveniaInterface) {
            listener = (RadioTelveniaInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        AppCompatImageButton backBtn = getActivity().findViewById(R.id.back_imagebutton);
        backBtn.setVisibility(View.VISIBLE);

        AppCompatTextView mainTitle = getActivity().findViewById(R.id.main_textview_title);
        mainTitle.setText(R.string.podcast);
    }

    @Override
    public void onStop() {
        super.onStop();

        AppCompatImageButton backBtn = getActivity().findViewById(R.id.back_imagebutton);
        backBtn.setVisibility(View.GONE);
    }
}
