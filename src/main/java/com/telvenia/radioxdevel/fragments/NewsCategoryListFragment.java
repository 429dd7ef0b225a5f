/*
 * Lists the news categories behind a category url and either shows that list or jumps straight to
 * the news. The url comes from the Category passed as "param1" for a subcategory, or from the
 * application's news category otherwise. loadCategories enqueues a Volley string request; the
 * response is converted from XML to JSON, parsed by CategoryParser into categoryCache and handed
 * to CategoryAdapter. The top level shares a static cache and timestamp and reuses results for
 * five minutes; a subcategory gets a fresh map and always reloads. Exactly one entry makes
 * showNewsList open NewsListFragment in the menu wrapper.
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

import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.RadioTelveniaInterface;
import com.telvenia.radioxdevel.adapters.CategoryAdapter;
import com.telvenia.radioxdevel.adapters.ItemSpacingDecoration;
import com.telvenia.radioxdevel.model.Category;
import com.telvenia.radioxdevel.model.CategoryParser;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import it.mitology.mobile.R;

/**
 * Fragment per l'implementazione della lista categorie delle notizie
 */
public class NewsCategoryListFragment extends Fragment {

    public static final String TAG = "NewsCategoryListFragment";

    private View rootView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView.Adapter adapter;
    /**
     * A value of 1 or less gives a vertical linear list in onCreateView, anything larger a grid
     * with that many columns; it stays 1 here.
     */
    private int columns = 1;

    private RadioTelveniaInterface listener;

    /**
     * Null for the top level; set from "param1" in onCreate for a subcategory.
     */
    private Category category;
    /**
     * Uptime in milliseconds of the last load attempt, static so it is shared by every instance,
     * subcategories included.
     */
    private static Long lastUpdateTime;

    /**
     * The top level's map, shared by its instances. A subcategory gets a map of its own in
     * onCreateView.
     */
    private static TreeMap<String, ArrayList<CategoryParser>> topLevelCache = new TreeMap<>();
    private TreeMap<String, ArrayList<CategoryParser>> categoryCache = topLevelCache;

    public static NewsCategoryListFragment newInstanceForCategory( Category category ) {
        NewsCategoryListFragment fragment = new NewsCategoryListFragment();
        Bundle args = new Bundle();
        // "param1" is the key onCreate() reads the category back from.
        args.putSerializable( "param1", category );
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Carica le categorie
     *
     * @param forceRefresh Se vero, si forza l'aggiornamento
     */
    private void loadCategories(Boolean forceRefresh) {

        long currentUptimeMillis = SystemClock.uptimeMillis();

        // Check if any Categories has been stored previously
        if ( ! categoryCache.isEmpty() && ! forceRefresh && lastUpdateTime != null
                && currentUptimeMillis <= lastUpdateTime + 300000L ) {

            // A single cached category leads straight to the news list, as a fresh response would
            // in onResponse; with several, the adapter was already given this map in onCreateView.
            if (categoryCache.size() == 1)
                showNewsList();

            return;
        }

        // The timestamp is taken before the request is sent, so the five-minute window counts from
        // the attempt, whether or not the request succeeds.
        lastUpdateTime = currentUptimeMillis;

        // Check if an "Category" has been passed in fragment creation (subcategory)
        final Category cat;
        String categoryUrl;
        if ( category != null )
            cat = category;
            // If not, use the current app category
        else
            cat = RadioTelveniaApplication.getInstance().getNewsCategory();


        // If there is a category (even, if it's a subcategory)
        if ( null != cat && null != cat.url ) {

            categoryUrl = cat.url;
            Log.d(TAG, "GetUrl " + categoryUrl);

            // The spinner is started only when there is nothing to show yet; a pull-to-refresh
            // already shows its own.
            if (categoryCache.isEmpty())
                refreshLayout.setRefreshing(true);

            RadioTelveniaApplication.enqueueStringRequest(categoryUrl,
                    responseListener, errorListener);
        } else {
            // No request is sent, so no callback stops a pull-to-refresh spinner.
            stopRefreshing();
        }
    }

    private void showNewsList() {

        try {

            // The news list goes into the menu wrapper's container, found through the pager
            // fragment for menuTab; the cast requires that fragment to be a MenuWrapperFragment.
            // Popping first removes this category list's entry, so back from the news list skips
            // it; the pop is queued and runs before the replace.
            android.support.v4.app.FragmentManager fragmentManager = ((MenuWrapperFragment) listener.findPagerFragment(MainActivity.menuTab)).getChildFragmentManager();
            try {
                fragmentManager.popBackStack();
            } catch (IllegalStateException e) {
                Log.e(TAG, e.toString());
            }
            fragmentManager.beginTransaction().replace(
                    R.id.menu_wrapper_anchor, NewsListFragment.newInstance( categoryCache, 0),
                    NewsListFragment.TAG).addToBackStack(NewsListFragment.TAG).commit();

        } catch (NullPointerException e) {
            // A NullPointerException, for example when listener is already null after onDetach, is
            // logged and no news list is shown.
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Stops the swipeRefresh animation if it's active
     */
    private void stopRefreshing() {

        if (refreshLayout != null) {
            try {
                refreshLayout.setRefreshing( false );
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Creates a JSONObject from a json string
     *
     * @param json The string to parse
     * @return null if the string passed is not valid
     */
    private JSONObject parseJson(String json) {

        try {
            // Despite its name, the input is read as XML and converted to JSON by XmlToJson;
            // getBytes() uses the platform default charset. Any exception during conversion yields
            // null.
            ByteArrayInputStream inputStream = new ByteArrayInputStream(json.getBytes());
            fr.arnaudguyon.xmltojsonlib.XmlToJson.Builder reader = new fr.arnaudguyon.xmltojsonlib.XmlToJson.Builder(inputStream, null);

            return reader.build().toJson();

        } catch (Exception e) {
            Log.e( TAG, e.toString());
            return null;
        }
    }

    public static NewsCategoryListFragment newInstance() {
        return new NewsCategoryListFragment();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate( R.layout.fragment_news_category_list, container, false);
        Context context = rootView.getContext();
        LinearLayoutManager layoutManager;

        // Set the adapter Recycler's layoutmanager based on columns
        if ( columns <= 1 ) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, columns);
        }

        // A subcategory keeps its own cache
        if ( null != category ) {
            // A subcategory starts from an empty map of its own, and loadCategories below is then
            // forced because category is non-null.
            categoryCache = new TreeMap<>();
        }
        // The adapter receives the map this instance uses: the static cache at the top level, the
        // new map for a subcategory.
        adapter = new CategoryAdapter( categoryCache, listener );
        recyclerView = (RecyclerView) rootView.findViewById(R.id.news_category_list_recycler_view);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(
                    R.id.news_category_list_swipe_refresh_layout);
        // Pull-to-refresh forces a reload, bypassing the five-minute reuse window.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        loadCategories(true);
                    }
                });

        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);

        new Handler().postDelayed( new Runnable() {
            @Override
            public void run() {
                // The adapter is attached 50 ms after onCreateView through a Handler on the
                // calling thread; until then the RecyclerView has no adapter and shows nothing.
                recyclerView.setAdapter( adapter );
            }
        }, 50 );

        recyclerView.addItemDecoration( new ItemSpacingDecoration() );

        loadCategories( null != category );

        return rootView;
    }

    @Override
    public void onAttach( Context context ) {
        super.onAttach( context );
        if ( context instanceof RadioTelveniaInterface ) {
            listener = (RadioTelveniaInterface) context;
        } else {
            throw new RuntimeException( context.toString()
                    + " must implement RadioTelveniaInterface" );
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        if ( getArguments() != null ) {
            // The value must be a Category stored with putSerializable, as newInstanceForCategory
            // does; otherwise the cast fails.
            category = (Category) getArguments().getSerializable( "param1" );
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private com.android.volley.Response.Listener<String> responseListener = new com.android.volley.Response.Listener<String>()
    {
        @Override
        public void onResponse(String response)
        {
            Log.d(TAG, "Get Response " + response.toString() );
            final JSONObject json = parseJson( response );

            try {

                // clear() runs before parseCategories is evaluated, so a JSONException leaves the
                // map empty; at the top level this empties the map every instance shares. The
                // spinner stops in either case.
                categoryCache.clear();
                categoryCache.putAll(CategoryParser.parseCategories( json ));

            } catch (JSONException e) {

                Log.e( TAG, e.toString() );
            } finally {

                stopRefreshing();
            }

            // Exactly one category jumps to its news list; zero or several are given to the
            // adapter, so an empty or failed response shows an empty list.
            if ( categoryCache.size() == 1 ) {
                showNewsList();
            } else {

                try {
                    ((CategoryAdapter) adapter).setCategories( categoryCache );
                }
                catch ( NullPointerException e ) {
                    Log.e( TAG, e.toString() );
                }
            }
        }
    };

    private com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(com.android.volley.VolleyError error)
        {
            try {
                // getString throws IllegalStateException once the fragment is detached, so logging
                // is guarded; finally still stops the spinner.
                Log.d( TAG, NewsCategoryListFragment.this.getString(R.string.connection_error_msg) + error.toString() );
            } catch (NullPointerException | IllegalStateException e) {
                Log.e( TAG, e.toString() );
            } finally {
                stopRefreshing();
            }
        }
    };

    @Override
    public void onResume() {
        // Showing the back button here and hiding it in onPause keeps it visible only while this
        // fragment is resumed.
        super.onResume();

        ((AppCompatImageButton) getActivity().findViewById(
                R.id.back_imagebutton )).setVisibility( View.VISIBLE );
        AppCompatTextView mainTitleView = (AppCompatTextView) getActivity().findViewById( R.id.main_textview_title );
        // The category title is used unless it is empty or the literal string "null"; the top
        // level, with no category, always shows the news menu name.
        if (category != null && !category.title.equals("") &&
                !category.title.equals("null")) {
            mainTitleView.setText(category.title);
        } else {
            mainTitleView.setText(R.string.menu_news);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        ((AppCompatImageButton) getActivity().findViewById(
                R.id.back_imagebutton )).setVisibility( View.GONE );
    }

}
