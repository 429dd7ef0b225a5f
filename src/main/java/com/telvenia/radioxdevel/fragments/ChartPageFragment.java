/*
 * Loads the chart feed named in the app config, parses it into songs and shows them through a
 * SongAdapter in a pull-to-refresh list. The first load starts when the view is built, and each
 * pull starts another; both go through loadSongs. The Volley callbacks refill the shared songs
 * list and stop the refresh spinner. The host activity must implement RadioTelveniaInterface; it
 * is taken in onAttach and receives the taps on rows.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.RadioTelveniaInterface;
import com.telvenia.radioxdevel.adapters.ItemSpacingDecoration;
import com.telvenia.radioxdevel.adapters.SongAdapter;
import com.telvenia.radioxdevel.model.Category;
import com.telvenia.radioxdevel.model.Song;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import it.mitology.mobile.R;

/**
 * Chart screen, the root page of the chart tab: the songs of the configured chart feed. A tap on
 * a song opens its details; pulling down reloads the feed.
 */
public class ChartPageFragment extends Fragment {

    public static final String TAG = "ChartPageFragment";

    private RadioTelveniaInterface listener;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SongAdapter adapter;
    /**
     * One list for the fragment's whole life: the adapter holds this same instance, so the
     * response handler refills it in place instead of replacing it.
     */
    private ArrayList<Song> songs = new ArrayList<>();

    View rootView;

    public ChartPageFragment() {
    }

    public static ChartPageFragment newInstance() {
        return new ChartPageFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_chart_page, container, false);

        // Chart rows are not favourites, so they take the last-songs form of the adapter
        adapter = new SongAdapter(songs, listener, true);

        RecyclerView recyclerView = rootView.findViewById(R.id.chart_page_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        recyclerView.addItemDecoration(new ItemSpacingDecoration());
        recyclerView.setAdapter(adapter);

        swipeRefreshLayout = rootView.findViewById(R.id.chart_page_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadSongs();
            }
        });

        // Runs on every view creation, so coming back to this page through the back stack loads
        // the chart again.
        loadSongs();

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreateView, so listener is already set when the adapter is built
        // with it; a host without the interface fails here at once.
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

    private void loadSongs() {
        // The config must have a chart entry by this point, because getChart returns null when the
        // config has none.
        Category chart = RadioTelveniaApplication.getAppConfig().getChart();
        Log.d(TAG, "GetUrl " + chart.url);
        RadioTelveniaApplication.requestJson(chart.url, responseListener, errorListener);
    }

    // Request callbacks
    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.d(TAG, "Get Response " + response.toString());
            // The list is cleared before parsing, so if parsing throws, the list ends up empty and
            // the page shows no rows instead of the previous chart.
            songs.clear();
            try {
                songs.addAll(Song.listFromJson(response));
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
            adapter.setItems(songs);
            // This runs after a parse failure as well as after success, so the spinner stops
            // either way; the error listener does the same for a failed request.
            swipeRefreshLayout.setRefreshing(false);
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d(TAG, "onErrorResponse " + error.toString());
            swipeRefreshLayout.setRefreshing(false);
        }
    };
}
