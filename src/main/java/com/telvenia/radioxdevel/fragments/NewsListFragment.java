/*
 * Lists the entries of one category from a sorted map of categories passed in through the fragment
 * arguments. onCreate unpacks the map and a position, and onCreateView builds the list views.
 * updateList copies the chosen category's entries into the items list, the same list object the
 * adapter is constructed from, so a pull-to-refresh refills that one list. The adapter is attached
 * to the RecyclerView only after a short delay, and the activity's back button is shown only while
 * the fragment is resumed.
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
import com.telvenia.radioxdevel.adapters.NewsAdapter;
import com.telvenia.radioxdevel.model.CategoryParser;

import java.util.ArrayList;
import java.util.TreeMap;

import it.mitology.mobile.R;

/**
 * Shows the items of one category from a map of categories; pull-to-refresh re-reads the same map.
 * The hosting context must implement RadioTelveniaInterface, or attaching throws.
 */
public class NewsListFragment extends Fragment {

    public static final String TAG = "NewsListFragment";

    /**
     * This instance's adapter, replaced each time its view is created.
     */
    private RecyclerView.Adapter adapter;

    /**
     * Values of 1 or less give a vertical linear list and larger values a grid with that many
     * columns; nothing shown here changes it from 1.
     */
    private int columnCount = 1;

    private RadioTelveniaInterface listener;
    private TreeMap<String, ArrayList<CategoryParser>> categories;
    private ArrayList<CategoryParser> items = new ArrayList<>();

    private static final long REFRESH_INTERVAL_MS = 60 * 1000L;
    private View rootView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Position of the chosen key in the map's sorted key order, not a key itself.
     */
    private Integer categoryIndex;

    public NewsListFragment() {
    }

    /**
     * The categories go under param1 and the position under param2, which onCreate reads back; the
     * TreeMap is stored as a Serializable.
     */
    public static NewsListFragment newInstance(TreeMap<String, ArrayList<CategoryParser>> categories, int categoryIndex){
        NewsListFragment fragment = new NewsListFragment();
        Bundle args = new Bundle();
        args.putSerializable("param1", categories);
        args.putInt("param2", categoryIndex);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Does nothing when called before onCreateView has looked up the swipe layout, because the
     * field is still null then.
     */
    private void hideRefreshing(){
        if (swipeRefreshLayout != null){
            try {
                swipeRefreshLayout.setRefreshing(false);
            } catch (NullPointerException e){
                Log.e(TAG, e.toString());
            }
        }
    }

    private void updateList() {

        rootView.findViewById(R.id.news_list_category_title_layout).setVisibility(View.GONE);
        if (categories != null){
            items.clear();
            if (!categories.isEmpty() && items != null) {
                // The key comes from the TreeMap's sorted order: with keys Local, News and Sport,
                // a categoryIndex of 1 picks News. An index that is negative or at least the key
                // count throws ArrayIndexOutOfBoundsException.
                String category = (String) categories.keySet().toArray()[categoryIndex];
                items.addAll(categories.get(category));
                // The title bar stays hidden for the News category and shows the category name for
                // any other.
                if (!category.equals("News")){
                    rootView.findViewById(R.id.news_list_category_title_layout).setVisibility(View.VISIBLE);
                    ((AppCompatTextView)rootView.findViewById(R.id.news_list_category_title_textview)).setText(category);
                }
                // On the first call from onCreateView the adapter is still null, so the
                // NullPointerException is caught and logged; the adapter built right after is
                // constructed from this same items list, which is already filled.
                try{
                    ((NewsAdapter)adapter).setItems(items);
                } catch (NullPointerException e){
                    Log.e(TAG, e.toString());
                }
            }
        }
        hideRefreshing();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_news_list, container, false);

        Context context = rootView.getContext();
        LinearLayoutManager layoutManager;
        if (columnCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, columnCount);
        }
        // Filling items before the adapter is constructed lets the new adapter start with the
        // category's entries.
        updateList();
        adapter = new NewsAdapter(items, listener);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.news_list_recycler_view);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.news_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateList();
            }
        });

        recyclerView.setLayoutManager(layoutManager);

        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);

        // The adapter is set about 50 ms later rather than immediately; the Handler is bound to
        // the thread that runs onCreateView.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 50);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface stops the attach with a RuntimeException; listener is
        // handed to the adapter in onCreateView.
        if (context instanceof RadioTelveniaInterface) {
            listener = (RadioTelveniaInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioTelveniaInterface");
        }
    }


    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);

        if (getArguments() != null) {
            categories = (TreeMap<String, ArrayList<CategoryParser>>) getArguments().getSerializable("param1");
            categoryIndex = getArguments().getInt("param2");
            // An optional param3 list replaces the empty items list, but updateList clears and
            // refills items whenever categories is non-null.
            if (getArguments().getSerializable("param3") != null){
                items = (ArrayList<CategoryParser>) getArguments().getSerializable("param3");
            }
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * The back button belongs to the activity layout; it is shown while this fragment is resumed
     * and hidden again in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatImageButton)getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((AppCompatImageButton)getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.GONE);
    }

}
