/*
 * Fetches the feed named by the app's video podcast category, parses it into categories and lists
 * their titles in a plain ListView. A tap builds a PodcastListFragment from the whole category
 * list and the tapped position, and places it in the parent fragment's menu container on that
 * parent's back stack. While started, it shows the activity's back button and sets the main title;
 * when stopped, it hides the button again.
 */
package com.telvenia.radioxdevel.fragments;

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
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.Category;
import com.telvenia.radioxdevel.model.PodcastCategory;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import it.mitology.mobile.R;

/**
 * Video podcast screen, opened by the menu's video podcast card: the categories of the configured
 * video podcast feed. A tap opens the category's videos (PodcastListFragment) in the menu tab.
 */
public class VideoPodcastFragment extends Fragment {

    public static final String TAG = "VideoPodcastFragment";

    /**
     * Starts empty, so no row can be tapped until the first response fills the list.
     */
    private ArrayList<PodcastCategory> categories = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    View rootView;

    public VideoPodcastFragment() {
    }

    public static VideoPodcastFragment newInstance() {
        return new VideoPodcastFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_video_podcast, container, false);

        adapter = new ArrayAdapter<>(rootView.getContext(), android.R.layout.simple_list_item_1,
                new ArrayList<String>());
        ListView listView = rootView.findViewById(R.id.video_podcast_list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight to an index in categories because the rows were added
                // from this list in order; the whole list is passed, not just the tapped item.
                PodcastListFragment fragment = PodcastListFragment.newInstance(categories, position);
                // Same container and back stack as the menu cards
                getParentFragment().getChildFragmentManager().beginTransaction().replace(
                        R.id.menu_wrapper_anchor, fragment, PodcastListFragment.TAG)
                        .addToBackStack(PodcastListFragment.TAG).commit();
            }
        });

        loadCategories();

        return rootView;
    }

    private void loadCategories() {
        Category videoPodcast = RadioTelveniaApplication.getInstance().getVideoPodcast();
        Log.d(TAG, "GetUrl " + videoPodcast.url);
        RadioTelveniaApplication.requestJson(videoPodcast.url, responseListener, errorListener);
    }

    // Request callbacks
    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.d(TAG, "Get Response " + response.toString());
            try {
                // If parsing fails, the old list is kept and the rows below are rebuilt from it,
                // so the screen goes on showing the previous categories.
                categories = PodcastCategory.listFromJson(response);
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
            // The rows are cleared and then one title is added per category, which keeps row order
            // the same as list order.
            adapter.clear();
            for (PodcastCategory category : categories) {
                adapter.add(category.title);
            }
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // A failed request is only logged, and the list stays as it was.
            Log.d(TAG, "onErrorResponse " + error.toString());
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        // These views belong to the activity and are shared with other screens, so each start sets
        // them and onStop hides the back button again.
        AppCompatImageButton backBtn = getActivity().findViewById(R.id.back_imagebutton);
        backBtn.setVisibility(View.VISIBLE);

        AppCompatTextView mainTitle = getActivity().findViewById(R.id.main_textview_title);
        mainTitle.setText(R.string.video_podcast);
    }

    @Override
    public void onStop() {
        super.onStop();

        AppCompatImageButton backBtn = getActivity().findViewById(R.id.back_imagebutton);
        backBtn.setVisibility(View.GONE);
    }
}
