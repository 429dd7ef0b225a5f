/*
 * Shows the weekly schedule as one tab per day, each listing that day's PlanningItems.
 * loadPlanning fetches JSON from the planning category URL through
 * RadioTelveniaApplication.requestJson, at most once a minute unless the list is empty or the user
 * swipes. responseListener then parses the result into the static itemsByDay map keyed by day.
 * updateListView copies the selected tab's entries into items and hands them, with the day key, to
 * PlanningListAdapter. Tabs are built on the first onResume, and a delayed select picks the
 * remembered or current weekday, which reaches updateListView through the tab listener.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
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

import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.RadioTelveniaInterface;
import com.telvenia.radioxdevel.adapters.ItemSpacingDecoration;
import com.telvenia.radioxdevel.adapters.PlanningListAdapter;
import com.telvenia.radioxdevel.model.Category;
import com.telvenia.radioxdevel.model.PlanningItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import it.mitology.mobile.R;

/**
 * A fragment representing a list of Items.
 * Activities containing this fragment MUST implement the {@link
 * RadioTelveniaInterface} interface.
 */
public class PlanningListFragment extends Fragment {

    public static final String TAG = "PlanningListFragment";
    /**
     * Static and measured in SystemClock.uptimeMillis, so the one-minute throttle is shared by
     * every instance, does not advance during deep sleep and starts over at reboot.
     */
    public static Long lastRefreshTime;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String tabNames[];
    private String argOne;
    private String argTwo;
    /**
     * Values above 1 select a GridLayoutManager with that many columns; here it stays 1.
     */
    private int columnCount = 1;
    private RadioTelveniaInterface listener;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TabLayout tabLayout;
    /**
     * Position of the last selected tab; null until a tab is first selected, then kept on the
     * instance so a re-created view returns to it.
     */
    private Integer selectedTabId;
    View rootView;
    /**
     * Static map from day key to entries, shared by all instances and kept beyond any one view, so
     * a new list can show the last fetched schedule.
     */
    public static HashMap<String, ArrayList<PlanningItem>> itemsByDay = new HashMap<>();
    /**
     * The list instance handed to the adapter; updateListView refills it in place.
     */
    private ArrayList<PlanningItem> items = new ArrayList<>();
    /**
     * Day key of the tab on screen; null until the first updateListView, and that null is what the
     * adapter receives at creation.
     */
    private String dayKey;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PlanningListFragment() {
    }

    public static PlanningListFragment newInstance() {
        PlanningListFragment fragment = new PlanningListFragment();
        return fragment;
    }

    /**
     * Requests data first, then builds the adapter around the shared items list, wires
     * swipe-to-refresh and attaches the adapter after a delay. Tabs are created later, by
     * onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_planning_list, container, false);
        Context context = rootView.getContext();
        LinearLayoutManager layoutManager;

        // GridLayoutManager extends LinearLayoutManager, so either one fits this variable.
        if (columnCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, columnCount);
        }

        loadInitialData();

        adapter = new PlanningListAdapter(items, listener, dayKey);
        recyclerView = rootView.findViewById(R.id.planning_list_recycler_view);
        swipeRefreshLayout = rootView.findViewById(R.id.planning_list_swipe_refresh_layout);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadPlanning(true);
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);
        // new Handler() binds to the calling thread's looper, here the main thread, so setAdapter
        // runs there 150 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 150);

        recyclerView.addItemDecoration(new ItemSpacingDecoration());

        // Read here so setupTabs, called later from onResume, has the names ready.
        tabNames = getResources().getStringArray(R.array.planning_fragment_tab_names);

        tabLayout = rootView.findViewById(R.id.planning_tab_layout);

        return rootView;
    }

    private com.android.volley.Response.Listener<JSONObject> responseListener = new com.android.volley.Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.d(TAG, "Get Response " + response.toString());
            try {
                // The map is replaced only after a successful parse. If parsePlanning throws, the
                // map keeps the last good schedule.
                Map<String, ArrayList<PlanningItem>> planning = PlanningItem.parsePlanning(response);
                itemsByDay.clear();
                itemsByDay.putAll(planning);
                updateListView();
            } catch (JSONException | IllegalStateException e) {
                Log.e(TAG, e.toString());
            } finally {
                // Clears the swipe spinner whether or not parsing succeeded.
                stopRefreshing();
            }
        }
    };

    /**
     * Only logs the failure. getString is guarded because the fragment may no longer be attached
     * when the error arrives, and the spinner is cleared in every case.
     */
    private com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {
        @Override
        public void onErrorResponse(com.android.volley.VolleyError error) {
            try {
                Log.d(TAG, PlanningListFragment.this.getString(R.string.connection_error_msg) + error.toString());
            } catch (NullPointerException | IllegalStateException e) {
                Log.e(TAG, e.toString());
            } finally {
                stopRefreshing();
            }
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
    public void onResume(){
        super.onResume();
        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.VISIBLE);

        ((AppCompatTextView)getActivity().findViewById(R.id.main_textview_title)).setText(R.string.planning);

        // Tabs are built only when the layout has none, so resuming the same view does not add a
        // second set.
        if (tabLayout.getTabCount() == 0) setupTabs();

    }

    @Override
    public void onPause() {
        // Hides the back button that onResume showed.
        super.onPause();
        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            argOne = getArguments().getString(ARG_PARAM1);
            argTwo = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * The initial load takes the non-swipe path, so the one-minute throttle applies unless items
     * is empty.
     */
    private void loadInitialData(){
        loadPlanning(false);
    }

    private void loadPlanning(Boolean fromSwipe) {
        // Example: with the last refresh at uptime 100000 ms and now at 150000 ms, a non-empty
        // list and no swipe, 150000 > 160000 is false, so nothing is fetched.
        long now = SystemClock.uptimeMillis();

        // Reload when empty, on swipe, or when the cached data is older than a minute
        if (items.isEmpty() || fromSwipe || lastRefreshTime == null || now > lastRefreshTime + 60000L) {
            // The time is stamped before the request is made, so even a request that is skipped or
            // fails counts as a refresh for the next minute while items is non-empty.
            lastRefreshTime = now;
            Category planningCategory = RadioTelveniaApplication.getInstance().getPlanningCategory();
            // No request is sent when the planning category or its URL is null.
            if (planningCategory != null && planningCategory.url != null) {
                Log.d(TAG, "GetUrl " + planningCategory.url);
                RadioTelveniaApplication.requestJson(planningCategory.url, responseListener, errorListener);
            }
        }
    }

    /**
     * getSelectedTabPosition returns -1 before any tab exists, which dayKeyForTab turns into
     * "mon". The catch covers a null tabLayout or adapter.
     */
    private void updateListView() {
        try {
            Log.d(TAG, "updatePlannigListView1");
            items.clear();
            items.addAll(getItemsForTab(tabLayout.getSelectedTabPosition()));
            dayKey = dayKeyForTab(tabLayout.getSelectedTabPosition());
            Log.d(TAG, "updatePlannigListView4 list size " + items.size());
            Log.d(TAG, "updatePlannigListView5 mDayKey " + dayKey);
            ((PlanningListAdapter) adapter).updateItems(items, dayKey);
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Maps positions 0 to 6 to "mon" through "sun", the keys that index itemsByDay and the ones
     * PlanningDetailsFragment.scheduleNotification switches on; any other position, including -1,
     * gives "mon".
     */
    private String dayKeyForTab(int tabPosition) {
        String dayKey;

        switch (tabPosition){
            case 0: dayKey = "mon";
                break;
            case 1: dayKey = "tue";
                break;
            case 2: dayKey = "wed";
                break;
            case 3: dayKey = "thu";
                break;
            case 4: dayKey = "fri";
                break;
            case 5: dayKey = "sat";
                break;
            case 6: dayKey = "sun";
                break;
            default: dayKey = "mon";
        }

        return dayKey;
    }

    /**
     * Builds a fresh list of the day's entries, so callers never receive the map's own list.
     */
    private ArrayList<PlanningItem> getItemsForTab(int selectedTabPosition) {

        ArrayList<PlanningItem> listItems = new ArrayList<>();
        String dayKey = dayKeyForTab(selectedTabPosition);
        Log.d(TAG, "updatePlannigListView2");

        // A map without this day key, empty or not, yields an empty list.
        if (itemsByDay.get(dayKey) != null){
            Log.d(TAG, "updatePlannigListView3 map size " + itemsByDay.size());
            listItems.addAll(itemsByDay.get(dayKey));
        }

        return listItems;
    }

    private void stopRefreshing() {
        // swipeRefreshLayout is null until onCreateView assigns it, so a response arriving before
        // then skips this.
        if (swipeRefreshLayout != null) {
            try {
                swipeRefreshLayout.setRefreshing(false);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Selected and unselected tabs swap sLayoutBackgroundColorLight and dividerColor between background and text.
     */
    private void setupTabs() {

        // Each tab carries its index as tag and a custom view holding its name. TabLayout selects
        // the first tab added, so tab 0 gets the selected colours here and the rest get the
        // unselected ones.
        for (int i = 0; i < tabNames.length; i++) {
            TabLayout.Tab newTab = tabLayout.newTab().setTag(i);
            newTab.setCustomView(R.layout.user_fragment_tab_view);
            ((AppCompatTextView) newTab.getCustomView().findViewById(R.id.tab_view_textview)).setText(tabNames[i]);
            tabLayout.addTab(newTab);
            Log.d(TAG, "selected tab " + tabLayout.getSelectedTabPosition());


            if (newTab.isSelected()) {
                newTab.getCustomView().findViewById(R.id.tab_view_textview).setBackgroundColor(MainActivity.sLayoutBackgroundColorLight);
                ((AppCompatTextView) newTab.getCustomView().findViewById(R.id.tab_view_textview)).setTextColor(MainActivity.dividerColor);
            } else {
                newTab.getCustomView().findViewById(R.id.tab_view_textview).setBackgroundColor(MainActivity.dividerColor);
                ((AppCompatTextView) newTab.getCustomView().findViewById(R.id.tab_view_textview)).setTextColor(MainActivity.sLayoutBackgroundColorLight);
            }

        }

        tabLayout.setSelectedTabIndicatorColor(MainActivity.sLayoutBackgroundColorLight);

        // The listener is added after the tabs, so the automatic selection of tab 0 does not call
        // updateListView.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d(TAG, "Tab onTabSelected");
                tab.getCustomView().findViewById(R.id.tab_view_textview).setBackgroundColor(MainActivity.sLayoutBackgroundColorLight);
                ((AppCompatTextView) tab.getCustomView().findViewById(R.id.tab_view_textview)).setTextColor(MainActivity.dividerColor);

                // Remembered so the delayed select below, and a later re-created view, return to
                // this tab.
                PlanningListFragment.this.selectedTabId = tab.getPosition();
                updateListView();

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Log.d(TAG, "Tab onTabUnselected");
                tab.getCustomView().findViewById(R.id.tab_view_textview).setBackgroundColor(MainActivity.dividerColor);
                ((AppCompatTextView) tab.getCustomView().findViewById(R.id.tab_view_textview)).setTextColor(MainActivity.sLayoutBackgroundColorLight);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // After 50 ms, selects the remembered tab or, on first use, today's. If that tab is
        // already selected, TabLayout reports a reselection, which the listener ignores, so that
        // select brings no list update.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (PlanningListFragment.this.selectedTabId == null){
                    PlanningListFragment.this.selectedTabId = currentDayIndex();
                }
                Log.d(TAG, "mSelectedTabId " + String.valueOf(PlanningListFragment.this.selectedTabId));
                PlanningListFragment.this.tabLayout.getTabAt(PlanningListFragment.this.selectedTabId).select();
            }
            }, 50);
    }

    /**
     * Maps Calendar's Sunday-first DAY_OF_WEEK, taken in the default time zone, to Monday-first
     * tab positions: Monday (2) gives 0 and Sunday (1) gives 6.
     */
    private int currentDayIndex() {
        Calendar currentCalendar = Calendar.getInstance();
        int currentDayOfWeek = currentCalendar.get(Calendar.DAY_OF_WEEK);
        int dayIndex = 0;

        switch (currentDayOfWeek) {
            case Calendar.MONDAY: dayIndex = 0;
                break;
            case Calendar.TUESDAY: dayIndex = 1;
                break;
            case Calendar.WEDNESDAY: dayIndex = 2;
                break;
            case Calendar.THURSDAY: dayIndex = 3;
                break;
            case Calendar.FRIDAY: dayIndex = 4;
                break;
            case Calendar.SATURDAY: dayIndex = 5;
                break;
            case Calendar.SUNDAY: dayIndex = 6;
                break;
        }

        return dayIndex;
    }

}
