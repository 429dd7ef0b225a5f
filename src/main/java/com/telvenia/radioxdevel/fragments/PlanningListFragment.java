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
import com.telvenia.radioxdevel.models.Category;
import com.telvenia.radioxdevel.models.PlanningItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import it.mitology.mobile.R;

/**
 * A fragment representing a list of Items.
 * Activities containing this fragment MUST implement the {@link
 * RadioTelveniaInterface} interface.
 */
public class PlanningListFragment extends Fragment {

    public static final String TAG = "r";
    /**
     * This is shared by every instance and measured with SystemClock.uptimeMillis. That clock does
     * not advance during deep sleep, so the one-minute window can last longer in wall-clock time.
     */
    public static Long lastRefreshTime;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String tabNames[];
    private String argOne;
    private String argTwo;
    private int columnCount = 1;
    private RadioTelveniaInterface listener;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TabLayout tabLayout;
    private Integer selectedTabId;
    View rootView;
    /**
     * This is static and shared across instances. Each successful response replaces the whole map,
     * keyed by day keys such as "mon".
     */
    public static HashMap<String, ArrayList<PlanningItem>> itemsByDay = new HashMap<>();
    private ArrayList<PlanningItem> items = new ArrayList<>();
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_planning_list, container, false);
        Context context = rootView.getContext();
        LinearLayoutManager layoutManager;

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
        layoutManager.b(1);
        layoutManager.e(0);
        // The adapter exists before it is attached. A response arriving within these 150 ms still
        // reaches it through updateListView.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 150);

        recyclerView.a(new ItemSpacingDecoration());

        // setupTabs reads tabNames, so this must be set before the tabs are built.
        tabNames = o().getStringArray(R.array.planning_fragment_tab_names);

        tabLayout = rootView.findViewById(R.id.planning_tab_layout);

        return rootView;
    }

    private com.a.a.p.b_2<JSONObject> responseListener = new com.a.a.p.b_2<JSONObject>() {
        @Override
        public void a(JSONObject response) {
            Log.d(TAG, "Get Response " + response.toString());
            try {
                // The map is cleared before parsing. If parsePlanning throws, the map stays empty
                // until the next successful response.
                itemsByDay.clear();
                itemsByDay.putAll(PlanningItem.parsePlanning(response));
                updateListView();
            } catch (JSONException | IllegalStateException e) {
                Log.e(TAG, e.toString());
            } finally {
                stopRefreshing();
            }
        }
    };

    private com.a.a.p.a_2 errorListener = new com.a.a.p.a_2() {
        @Override
        public void a(com.a.a.u error) {
            // This only logs, so the map and list keep their previous contents. A failure of the
            // message lookup itself is swallowed, so the spinner still stops.
            try {
                Log.d(TAG, PlanningListFragment.this.a(R.string.connection_error_msg) + error.toString());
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
    public void y(){
        super.y();
        ((AppCompatImageButton) n().findViewById(R.id.back_imagebutton)).setVisibility(View.VISIBLE);

        ((AppCompatTextView)n().findViewById(R.id.main_textview_title)).setText(R.string.planning);

        setupTabs();

    }

    @Override
    public void z() {
        super.z();
        ((AppCompatImageButton) n().findViewById(R.id.back_imagebutton)).setVisibility(View.GONE);
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        if (j() != null) {
            argOne = j().getString(ARG_PARAM1);
            argTwo = j().getString(ARG_PARAM2);
        }
    }

    @Override
    public void e() {
        super.e();
        listener = null;
    }

    private void loadInitialData(){
        loadPlanning(false);
    }

    /**
     * fromSwipe forces a request. A request is sent only when a planning category with a URL is
     * configured, but lastRefreshTime is updated either way. items belongs to each instance and
     * starts empty, so a new fragment always asks.
     */
    private void loadPlanning(Boolean fromSwipe) {
        long now = SystemClock.uptimeMillis();

        // Reload when empty, on swipe, or when the cached data is older than a minute
        if (items.isEmpty() || fromSwipe || lastRefreshTime == null || now > lastRefreshTime + 60000L) {
            lastRefreshTime = now;
            Category planningCategory = RadioTelveniaApplication.getInstance().getPlanningCategory();
            if (planningCategory != null && planningCategory.url != null) {
                Log.d(TAG, "GetUrl " + planningCategory.url);
                RadioTelveniaApplication.requestJson(planningCategory.url, responseListener, errorListener);
            }
        }
    }

    /**
     * Before any tab is selected, getSelectedTabPosition returns -1, which dayKeyForTab maps to
     * "mon". A NullPointerException here leaves items cleared and the adapter not updated.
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
     * Positions follow the Monday-first order of planning_fragment_tab_names. The keys must match
     * those in itemsByDay and in the switch in PlanningDetailsFragment.scheduleNotification.
     * Out-of-range positions give "mon".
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

    private ArrayList<PlanningItem> getItemsForTab(int selectedTabPosition) {

        ArrayList<PlanningItem> listItems = new ArrayList<>();
        String dayKey = dayKeyForTab(selectedTabPosition);
        Log.d(TAG, "updatePlannigListView2");

        // An empty map yields an empty list. A non-empty map without this day key makes addAll
        // throw NullPointerException, which updateListView catches.
        if (!itemsByDay.isEmpty()){
            Log.d(TAG, "updatePlannigListView3 map size " + itemsByDay.size());
            listItems.addAll(itemsByDay.get(dayKey));
        }

        return listItems;
    }

    private void stopRefreshing() {
        if (swipeRefreshLayout != null) {
            try {
                swipeRefreshLayout.setRefreshing(false);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Selected and unselected tabs swap cardColor and dividerColor between background and text.
     */
    private void setupTabs() {

        for (int i = 0; i < tabNames.length; i++) {
            TabLayout.Tab newTab = tabLayout.a().setTag(i);
            newTab.a(R.layout.user_fragment_tab_view);
            ((AppCompatTextView) newTab.a().findViewById(R.id.tab_view_textview)).setText(tabNames[i]);
            tabLayout.a(newTab);
            Log.d(TAG, "selected tab " + tabLayout.getSelectedTabPosition());


            if (newTab.f()) {
                newTab.a().findViewById(R.id.tab_view_textview).setBackgroundColor(MainActivity.cardColor);
                ((AppCompatTextView) newTab.a().findViewById(R.id.tab_view_textview)).setTextColor(MainActivity.dividerColor);
            } else {
                newTab.a().findViewById(R.id.tab_view_textview).setBackgroundColor(MainActivity.dividerColor);
                ((AppCompatTextView) newTab.a().findViewById(R.id.tab_view_textview)).setTextColor(MainActivity.cardColor);
            }

        }

        tabLayout.setSelectedTabIndicatorColor(MainActivity.cardColor);

        tabLayout.a(new TabLayout.c() {
            @Override
            public void a(TabLayout.Tab tab) {
                Log.d(TAG, "Tab onTabSelected");
                tab.a().findViewById(R.id.tab_view_textview).setBackgroundColor(MainActivity.cardColor);
                ((AppCompatTextView) tab.a().findViewById(R.id.tab_view_textview)).setTextColor(MainActivity.dividerColor);

                PlanningListFragment.this.selectedTabId = tab.c();
                updateListView();

            }

            @Override
            public void b(TabLayout.Tab tab) {
                Log.d(TAG, "Tab onTabUnselected");
                tab.a().findViewById(R.id.tab_view_textview).setBackgroundColor(MainActivity.dividerColor);
                ((AppCompatTextView) tab.a().findViewById(R.id.tab_view_textview)).setTextColor(MainActivity.cardColor);
            }

            @Override
            public void c(TabLayout.Tab tab) {

            }
        });

        // Selection runs 50 ms after the tabs are added. The first run picks today's tab; later
        // runs use the selectedTabId stored by the selection listener.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (PlanningListFragment.this.selectedTabId == null){
                    PlanningListFragment.this.selectedTabId = currentDayIndex();
                }
                Log.d(TAG, "mSelectedTabId " + String.valueOf(PlanningListFragment.this.selectedTabId));
                PlanningListFragment.this.tabLayout.a(PlanningListFragment.this.selectedTabId).e();
            }
            }, 50);
    }

    /**
     * Converts Calendar's Sunday-first numbering to the Monday-first tab index. For example,
     * Wednesday (4) gives 2 and Sunday (1) gives 6.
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
