/*
 * Shows recently played songs in a RecyclerView, loaded by loadSongs through
 * RadioTelveniaApplication.requestJson and reloaded by pull-to-refresh. Each onCreateView empties
 * the shared list before its first load, so that load always sends a request when a URL is
 * configured. Later unforced calls reuse a list fetched within CACHE_DURATION_MS. responseListener
 * parses the JSON into the list and gives it to the adapter, errorListener only logs, and both
 * stop the spinner. onStart and onStop show and hide the activity's back button and set the title.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.RadioTelveniaInterface;
import com.telvenia.radioxdevel.adapters.ItemSpacingDecoration;
import com.telvenia.radioxdevel.adapters.SongAdapter;
import com.telvenia.radioxdevel.model.Category;
import com.telvenia.radioxdevel.model.Song;

import java.util.ArrayList;

import it.mitology.mobile.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recently played songs screen. The list is fetched from the URL of the configured last-songs
 * category. The list is static and shared by all instances; each has its own adapter.
 */
public class LastSongListFragment extends Fragment {

    public static final String TAG = "LastSongListFragment";

    private String mParam1;
    private String mParam2;
    /**
     * At 1 or below a single-column LinearLayoutManager is used; above 1, a GridLayoutManager.
     * Nothing here changes it from 1.
     */
    private int spanCount = 1;

    RadioTelveniaInterface listener;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView.Adapter adapter;
    private static ArrayList<Song> songs = new ArrayList<Song>();

    View rootView;

    /**
     * One minute, compared against SystemClock.uptimeMillis values.
     */
    private static final long CACHE_DURATION_MS = 60 * 1000L;

    /**
     * Uptime when the last load started, shared by all instances of this class and null before the
     * first load.
     */
    public static Long lastFetchTime;

    public LastSongListFragment() {
        // Required empty public constructor.
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment LastSongListFragment.
     */
    public static LastSongListFragment newInstance() {
        LastSongListFragment fragment = new LastSongListFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_last_song_list, container, false);

        // Setup Last songs list
        LinearLayoutManager layoutManager;
        Context context = rootView.getContext();
        if (spanCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, spanCount);
        }

        // Clear songs list
        songs.clear();

        // Load songs
        loadInitialSongs();

        // loadInitialSongs already ran, but its response is delivered on the main thread after
        // this assignment.
        adapter = new SongAdapter(songs, listener, true);

        // The adapter was built just above on the shared list; the view is looked up after it.
        recyclerView = rootView.findViewById(R.id.last_song_list_recycler_view);

        // Swipe refresh to refresh list
        swipeRefreshLayout = rootView.findViewById(R.id.last_song_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A forced load ignores the freshness window.
                loadSongs(true);
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);

        // Delay initialisation
        Handler handler = new Handler();
        // The adapter is set 50 ms later on the main thread; until then the list shows no rows.
        handler.postDelayed(new Runnable() {
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 50);

        // Apply item spacing
        recyclerView.addItemDecoration(new ItemSpacingDecoration());

        return rootView;
    }

    // Called when the fragment attaches to the context
    @Override
    public void onAttach(Context context){
        super.onAttach(context);

        // Fails at attach time when the host lacks the interface; the adapter receives the
        // listener unchecked.
        if (context instanceof RadioTelveniaInterface) {
            listener = (RadioTelveniaInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");
            mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private void loadInitialSongs() {
        loadSongs(false);
    }

    /**
     * Example: a load at uptime 20000 sets lastFetchTime to 20000. An unforced call at 80000
     * returns early, since 80000 <= 20000 + 60000 and the list is non-empty; at 80001 it fetches
     * again.
     */
    private void loadSongs(Boolean forceUpdate) {

        long nowMillis = SystemClock.uptimeMillis();

        // Skip the request while the cached list is still fresh
        if (!songs.isEmpty() && !forceUpdate && lastFetchTime != null &&
                nowMillis <= lastFetchTime + CACHE_DURATION_MS) {
            return;
        }

        // Stored before the URL check, so a call that sends nothing still restarts the window.
        lastFetchTime = nowMillis;

        Category songListCategory = RadioTelveniaApplication.getAppConfig().getLastSongsCategory();

        if(songListCategory != null && songListCategory.url != null) {

                Log.d(TAG, "GetUrl " + songListCategory.url);
                // Both callbacks are fields, so every request from this instance reports to the
                // same pair.
                RadioTelveniaApplication.requestJson(songListCategory.url, responseListener, errorListener);

        }
    }

    // Request callbacks
    private com.android.volley.Response.Listener<JSONObject> responseListener = new com.android.volley.Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.d(TAG, "Get Response " + response.toString());
            try {
                // Replaced only after a successful parse. If parsing throws, the list keeps its
                // earlier songs.
                ArrayList<Song> parsed = Song.listFromJson(response);
                songs.clear();
                songs.addAll(parsed);
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            } finally {
                // The spinner stops whether or not parsing threw.
                stopRefreshing();
            }
            // Runs after a parse error too, so the adapter gets the kept list; a null adapter is
            // logged.
            try {
                ((SongAdapter) adapter).setItems(songs);
            } catch(NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    private com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {
        @Override
        public void onErrorResponse(com.android.volley.VolleyError error) {
            try {
                // getString needs an attached fragment; after detach it throws
                // IllegalStateException, which is caught so the spinner still stops.
                Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());
            } catch (NullPointerException | IllegalStateException e) {
                Log.e(TAG, e.toString());
            } finally {
                stopRefreshing();
            }
        }
    };

    /**
     * The null check covers calls made before onCreateView assigns the layout.
     */
    private void stopRefreshing() {

        if(swipeRefreshLayout != null) {
            try {
                swipeRefreshLayout.setRefreshing(false);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The back button and the title are in the activity layout, so the host must contain views
        // with these ids.
        AppCompatImageButton backBtn = getActivity().findViewById(R.id.back_imagebutton);
        backBtn.setVisibility(View.VISIBLE);

        AppCompatTextView mainTitle = getActivity().findViewById(R.id.main_textview_title);
        mainTitle.setText(R.string.last_songs);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only the back button is hidden; the title stays until another screen sets it.
        AppCompatImageButton backBtn = getActivity().findViewById(R.id.back_imagebutton);
        backBtn.setVisibility(View.GONE);
    }
}
