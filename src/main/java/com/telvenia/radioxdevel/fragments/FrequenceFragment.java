/*
 * Shows a list of frequencies fetched as JSON from the URL of the configured frequencies category,
 * with the radio logo above the list. loadFrequences sends the request through
 * RadioTelveniaApplication.requestJson unless the list already holds data fetched within the last
 * 60 seconds; pull-to-refresh forces a fetch. responseListener parses the reply into this
 * instance's list and passes it to the adapter, while errorListener only logs, and both stop the
 * refresh spinner. lastFetchTime is static, so the one-minute window is shared by all instances,
 * while the list belongs to each instance. onStart and onStop show and hide the activity's back
 * button and set its title.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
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
import com.telvenia.radioxdevel.adapters.FrequenceAdapter;
import com.telvenia.radioxdevel.adapters.ItemSpacingDecoration;
import com.telvenia.radioxdevel.model.Category;
import com.telvenia.radioxdevel.model.Frequence;

import java.util.ArrayList;

import it.mitology.mobile.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FrequenceFragment extends Fragment {

    public static final String TAG = "FrequenceFragment";

    private String mParam1;
    private String mParam2;
    /**
     * At 1 or below a single-column LinearLayoutManager is used; above 1, a GridLayoutManager with
     * that many columns. Nothing here changes it from 1.
     */
    private int spanCount = 1;
    private RadioTelveniaInterface listener;

    private RecyclerView recyclerView;
    /**
     * Each instance starts with this list empty, so its first unforced load always passes the
     * freshness check.
     */
    private ArrayList<Frequence> frequences = new ArrayList<Frequence>();
    private RecyclerView.Adapter adapter;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Uptime in milliseconds when the last load started, shared by all instances and null before
     * the first one. SystemClock.uptimeMillis does not count deep sleep.
     */
    public static Long lastFetchTime;

    View rootView;

    public FrequenceFragment() {
        // Required empty public constructor.
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment FrequenceFragment.
     */
    public static FrequenceFragment newInstance() {
        FrequenceFragment fragment = new FrequenceFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_frequence, container, false);

        AppCompatImageView radioLogo = rootView.findViewById(R.id.frequence_radio_logo_image_view);

        // The logo comes from the shared app configuration as a ready bitmap.
        radioLogo.setImageBitmap(RadioTelveniaApplication.getAppConfig().getLogoBitmap());

        Context context = rootView.getContext();
        LinearLayoutManager layoutManager;
        if (spanCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, spanCount);
        }

        // Setup Frequence list
        adapter = new FrequenceAdapter(frequences, listener);

        recyclerView = rootView.findViewById(R.id.frequence_list_recycler_view);

        // Swipe refresh to refresh list
        swipeRefreshLayout = rootView.findViewById(R.id.frequence_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A forced load ignores the 60-second window.
                loadFrequences(true);
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);

        // Delay initialisation
        Handler handler = new Handler();
        // The adapter is set 150 ms later on the main thread; until then the list shows no rows.
        handler.postDelayed(new Runnable() {
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 150);

        // Apply item spacing
        recyclerView.addItemDecoration(new ItemSpacingDecoration());

        // Runs after swipeRefreshLayout is assigned, because a load with no URL calls
        // stopRefreshing at once.
        loadInitialFrequences();

        return rootView;
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);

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

    private void loadInitialFrequences() {
        loadFrequences(false);
    }

    /**
     * Example: a load at uptime 100000 sets lastFetchTime to 100000. An unforced call at 150000
     * returns early, since the list is non-empty and 150000 <= 160000; one at 170000 fetches
     * again. The time is stored before the URL check, so a call that sends nothing still restarts
     * the window.
     */
    private void loadFrequences(Boolean forceUpdate) {

        long nowMillis = SystemClock.uptimeMillis();

        // Skip the request while the cached list is less than a minute old
        if (!frequences.isEmpty() && !forceUpdate && lastFetchTime != null &&
                nowMillis <= lastFetchTime + 60 * 1000) {
            return;
        }

        lastFetchTime = nowMillis;

        Category frequencesCategory = RadioTelveniaApplication.getAppConfig().getFrequencesCategory();

        if(frequencesCategory != null && frequencesCategory.url != null) {

                Log.d(TAG, "GetUrl " + frequencesCategory.url);
                // The callbacks are fields, so every request from this instance reports to the
                // same pair.
                RadioTelveniaApplication.requestJson(frequencesCategory.url, responseListener, errorListener);

        } else {
            // No request is sent, so no callback stops a pull-to-refresh spinner.
            stopRefreshing();
        }
    }

    // Request callbacks
    private com.android.volley.Response.Listener<JSONObject> responseListener = new com.android.volley.Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.d(TAG, "Get Response " + response.toString());
            try {
                // The list is replaced only after a successful parse. If listFromJson throws, the
                // list keeps its earlier items.
                ArrayList<Frequence> parsed = Frequence.listFromJson(response);
                frequences.clear();
                frequences.addAll(parsed);
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            } finally {
                // The spinner stops whether or not parsing threw.
                stopRefreshing();
            }
            // This still runs after a parse error, so the adapter receives the kept list.
            try {
                ((FrequenceAdapter) adapter).setItems(frequences);
            } catch(NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    private com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {
        // getString needs an attached fragment; once detached it throws IllegalStateException,
        // which is caught so the spinner is still stopped.
        @Override
        public void onErrorResponse(com.android.volley.VolleyError error) {
            try {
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
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment keeps no reference to its former host.
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The back button and the title live in the activity layout, so onStart needs a host that
        // has views with these ids.
        AppCompatImageButton backBtn = getActivity().findViewById(R.id.back_imagebutton);
        backBtn.setVisibility(View.VISIBLE);

        AppCompatTextView mainTitle = getActivity().findViewById(R.id.main_textview_title);
        mainTitle.setText(R.string.frequencies);
    }

    @Override
    public void onStop() {
        super.onStop();

        AppCompatImageButton backBtn = getActivity().findViewById(R.id.back_imagebutton);
        // Only the back button is hidden; the title stays until another screen sets it.
        backBtn.setVisibility(View.GONE);
    }

}
