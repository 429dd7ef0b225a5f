/*
 * Shows the videos of one podcast category in a vertical list with pull-to-refresh. The category
 * list and the selected index arrive as arguments through newInstance and are unpacked in
 * onCreate. onCreateView then fills the shared videolist through refreshVideoList before building
 * the adapter on that same list. A swipe repeats refreshVideoList, which empties and refills the
 * list in place, and the listener then tells the adapter to redraw. While resumed, the fragment
 * also shows the activity's back button and sets the activity title, and it hides the button again
 * on pause.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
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

import com.telvenia.radioxdevel.RadioTelveniaInterface;
import com.telvenia.radioxdevel.adapters.VideoListAdapter;
import com.telvenia.radioxdevel.model.PodcastCategory;
import com.telvenia.radioxdevel.model.PodcastVideo;

import java.util.ArrayList;

import it.mitology.mobile.R;

public class PodcastListFragment extends Fragment {

    public static final String TAG = "PodcastListFragment";

    private ArrayList<PodcastCategory> podcastlist;
    /**
     * Position in podcastlist of the category to show; it stays null only when no arguments were
     * given, and then refreshVideoList leaves the list empty.
     */
    private Integer LastSelectedIndex;
    /**
     * Created once and afterwards only cleared and refilled, never reassigned, so the object
     * passed to the adapter in onCreateView is the same one that refreshVideoList updates.
     */
    private ArrayList<PodcastVideo> videolist = new ArrayList<>();
    /**
     * Fixed at 1, so onCreateView always takes the single-column LinearLayoutManager branch.
     */
    private int columnCount = 1;

    private RadioTelveniaInterface host;
    private View rootView;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private AppCompatTextView categoryTitleView;
    private SwipeRefreshLayout swipeRefreshLayout;

    private static final long refreshIntervalMs = 60 * 1000;

    public PodcastListFragment() {
        // Empty public constructor
    }

    /**
     * Packs the categories under "param1" and the selected index under "param2"; onCreate reads
     * them back with the same keys, so the two places must stay in step.
     */
    public static PodcastListFragment newInstance(ArrayList<PodcastCategory> podcastlist, int selectedIndex) {
        PodcastListFragment fragment = new PodcastListFragment();
        Bundle args = new Bundle();
        args.putSerializable("param1", podcastlist);
        args.putInt("param2", selectedIndex);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Rebuilds videolist from the selected category. The title bar is hidden first and shown again
     * only for a category whose title is not exactly "Podcast": a category titled "News" gets its
     * name shown, while "Podcast" leaves the bar hidden. rootView and categoryTitleView must
     * already be set, and the index must be a valid position in podcastlist because get is called
     * with it directly.
     */
    private void refreshVideoList() {

        Log.d(TAG, "updatePodcastVideoListFromSubList 1");

        rootView.findViewById(R.id.podcast_list_category_title_layout).setVisibility(View.GONE);

        Log.d(TAG, "updatePodcastVideoListFromSubList 2");

        // Clearing before the check means an empty category list or a missing index leaves the
        // list empty instead of showing stale rows.
        videolist.clear();

        // safety check
        if (!podcastlist.isEmpty() && LastSelectedIndex != null) {

            Log.d(TAG, "updatePodcastVideoListFromSubList 3");

            PodcastCategory selected = podcastlist.get(LastSelectedIndex);
            videolist.addAll(selected.getVideos());

            if (!selected.title.equals("Podcast")) {
                rootView.findViewById(R.id.podcast_list_category_title_layout).setVisibility(View.VISIBLE);
                categoryTitleView.setText(selected.title);
            }
        }

        stopRefreshing();

    }

    /**
     * Ends the swipe spinner. On the first call from onCreateView the refresh layout has not been
     * looked up yet, so the null check makes the call a no-op there.
     */
    private void stopRefreshing() {
        if (swipeRefreshLayout != null) {
            try {
                swipeRefreshLayout.setRefreshing(false);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_podcast_list, container, false);
        // The title view must be bound before refreshVideoList runs below, because that method
        // sets its text.
        categoryTitleView = rootView.findViewById(R.id.podcast_list_category_title_textview);

        Context context = rootView.getContext();
        LinearLayoutManager layout;

        // GridLayoutManager extends LinearLayoutManager, so either branch fits the one variable,
        // and setOrientation below works on both.
        if (columnCount <= 1) {
            layout = new LinearLayoutManager(context);
        } else {
            layout = new GridLayoutManager(context, columnCount);
        }

        // create adapter
        refreshVideoList();
        // The list is filled before the adapter is created, so the adapter starts with the current
        // rows.
        adapter = new VideoListAdapter(videolist, host);

        recyclerView = rootView.findViewById(R.id.podcast_list_recycler_view);
        swipeRefreshLayout = rootView.findViewById(R.id.podcast_list_swipe_refresh_layout);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshVideoList();
                // The list was refilled in place, so the adapter redraws its rows.
                adapter.notifyDataSetChanged();
            }
        });

        recyclerView.setLayoutManager(layout);

        // Vertical orientation and a start at the first row apply to both kinds of manager.
        layout.setOrientation(LinearLayoutManager.VERTICAL);
        layout.scrollToPosition(0);

        // set the adapter after a short delay
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the thread that created the Handler, the UI thread calling onCreateView,
                // about 50 ms after the view is returned; until then the RecyclerView has no
                // adapter and shows no rows.
                recyclerView.setAdapter(adapter);
            }
        }, 50);


        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting context must implement RadioTelveniaInterface; any other host fails at attach time.
        if (context instanceof RadioTelveniaInterface) {
            host = (RadioTelveniaInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            podcastlist = (ArrayList<PodcastCategory>) getArguments().getSerializable("param1");
            // getInt returns 0 for a missing key, so the first category is the default.
            LastSelectedIndex = getArguments().getInt("param2");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public void onResume() {
        // The back button and the title belong to the activity's layout, not to this fragment's,
        // so they are looked up through getActivity.
        super.onResume();
        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.VISIBLE);
        ((AppCompatTextView) getActivity().findViewById(R.id.main_textview_title)).setText(R.string.video_podcast);
    }

    @Override
    public void onPause() {
        // Reverses the onResume change, so the back button is visible only while this fragment is
        // resumed.
        super.onPause();
        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.GONE);
    }
}
