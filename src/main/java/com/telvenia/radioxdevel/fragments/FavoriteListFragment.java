/*
 * Shows the stored favorite songs in a RecyclerView and lets the user swipe a row left to remove
 * it, with an undo action on a snackbar. The static list is refilled from the application's
 * favorites store when the view is built, on pull-to-refresh, after a swipe removal and after an
 * undo. refreshFavorites hands that list to the adapter and shows or hides an empty-state card.
 * The host activity must implement RadioTelveniaInterface and is told of changes through
 * onFavoriteRemoved and onFavoritesChanged. The adapter is attached 50 ms after the view is built,
 * and attachTouchHelper can turn swiping off and on.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.RadioTelveniaInterface;
import com.telvenia.radioxdevel.adapters.ItemSpacingDecoration;
import com.telvenia.radioxdevel.adapters.SongAdapter;
import com.telvenia.radioxdevel.model.Song;

import java.util.ArrayList;

import it.mitology.mobile.R;

/**
 * Favorites screen. The song list is static, so all instances share it; each has its own adapter.
 * Each onCreateView refills the list from RadioTelveniaApplication.getFavorites().
 */
public class FavoriteListFragment extends Fragment {

    /**
     * Log tag for the errors caught in refreshFavorites.
     */
    public static final String TAG = "FavoriteListFragment";

    private String mParam1;
    private String mParam2;
    /**
     * Column count for the list: at 1 or below a single-column LinearLayoutManager is built, above
     * 1 a GridLayoutManager with that many columns. Nothing here changes it from 1.
     */
    private int spanCount = 1;

    /**
     * Host activity, set in onAttach; the adapter receives it for song actions, and this fragment
     * sends it favorite-change notices.
     */
    RadioTelveniaInterface listener;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView.Adapter favoriteAdapter;
    private static ArrayList<Song> favorites = new ArrayList<Song>();

    ItemTouchHelper itemTouchHelper;
    int pendingIndex = 0;
    private View rootView;

    public FavoriteListFragment() {

    }

    // Swipe to delete callback
    ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
        // No drag directions are passed to the callback, so moves are always refused and only the
        // left swipe acts.
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        // Runs once a row has been swiped off. The song is read from the static list at the
        // holder's adapter position, so the list must still match what the adapter shows. The
        // position is kept so that undo can pass it back to addToFavorites.
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {

            final Song song = favorites.get(viewHolder.getAdapterPosition());
            final Integer position = viewHolder.getAdapterPosition();

            // removeFromFavorites reports success as a boolean; only on success is the list
            // reloaded, the host told and the snackbar shown.
            if(song.removeFromFavorites(getContext())) {
                // Reloading before the snackbar drops the removed song from the adapter's rows.
                refreshFavorites();
                listener.onFavoriteRemoved();
                Snackbar snackbar = Snackbar.make(getView(),
                        getString(R.string.song_removed) + "        |", Snackbar.LENGTH_LONG);

                // Align the snackbar message to the end
                TextView snackbarText = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                // On API level 23 (M) and above the text is aligned to its end; below it, right
                // gravity places it the same way in a left-to-right layout.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    snackbarText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                } else {
                    snackbarText.setGravity(Gravity.RIGHT);
                }

                // The listener is cast to Context because onAttach only accepts a context that
                // implements RadioTelveniaInterface, so it is the host.
                snackbar.setAction(R.string.undo_snack_msg, new View.OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                // If undo is clicked add again to saved list
                                if(song.addToFavorites((Context) listener, position)) {
                                    refreshFavorites();
                                    listener.onFavoritesChanged();
                                }
                            }
                        }).show();

                // Sent as soon as the snackbar appears, before any undo; a later undo sends a
                // second notice.
                listener.onFavoritesChanged();
            } else {
                // The removal failed: the swiped row is drawn back in place.
                favoriteAdapter.notifyItemChanged(position);
            }
        }
    };

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment FavoriteListFragment.
     */
    public static FavoriteListFragment newInstance() {
        FavoriteListFragment fragment = new FavoriteListFragment();
        return fragment;
    }

    /**
     * Inflates the layout, sets the empty-state card, chooses the layout manager, refills the
     * list, builds a new adapter, then wires refresh and swipe handling.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_favorite_list, container, false);

        // msgPlaceholder looks up the card in rootView, so it must run after the inflate above.
        msgPlaceholder();

        LinearLayoutManager layoutManager;
        Context context = rootView.getContext();
        if (spanCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, spanCount);
        }

        // Setup Favorites list
        favorites.clear();
        // Clearing and refilling keeps the same static list object that the new adapter is built
        // on below.
        favorites.addAll(RadioTelveniaApplication.getFavorites());

        // A new adapter for each view; refreshFavorites casts it to SongAdapter to call setItems.
        favoriteAdapter = new SongAdapter(favorites, listener);

        recyclerView = rootView.findViewById(R.id.favorite_list_recycler_view);

        // Swipe refresh to refresh list
        swipeRefreshLayout = rootView.findViewById(R.id.favorite_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshFavorites();
                // The reload runs on the calling thread, so the spinner can be stopped at once.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);

        itemTouchHelper = new ItemTouchHelper(swipeCallback);
        // Swipe-to-delete is active from the start; attachTouchHelper can detach it later.
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Delay initialisation
        Handler handler = new Handler();
        // The Handler is created on the main thread, so the adapter is set there 50 ms later;
        // until then the list shows no rows.
        handler.postDelayed(new Runnable() {
            public void run() {
                recyclerView.setAdapter(favoriteAdapter);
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

        // Fails at attach time when the host lacks the interface, so later listener calls need no
        // type check.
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

    /**
     * Passing null to attachToRecyclerView detaches the helper and turns swiping off; true
     * attaches it to the current list again. itemTouchHelper is created in onCreateView, so this
     * needs the view built first.
     */
    public void attachTouchHelper(Boolean attach) {

        if(attach) {
            itemTouchHelper.attachToRecyclerView(recyclerView);
        } else {
            itemTouchHelper.attachToRecyclerView(null);
        }
    }

    /**
     * Reloads the static list from the store, updates the empty-state card and gives the list to
     * the adapter.
     */
    public void refreshFavorites() {

        // Setup Favorites list
        favorites.clear();
        favorites.addAll(RadioTelveniaApplication.getFavorites());

        msgPlaceholder();

        // A NullPointerException from a missing adapter is logged rather than thrown.
        try {
            ((SongAdapter) favoriteAdapter).setItems(favorites);
        } catch(NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Checks the store itself rather than the local list. The card is VISIBLE when there are no
     * favorites and GONE, taking no space, otherwise.
     */
    private void msgPlaceholder() {

        if(RadioTelveniaApplication.getFavorites().isEmpty()) {
            rootView.findViewById(R.id.favorite_msg_card_view).setVisibility(View.VISIBLE);
        }
        else {
            rootView.findViewById(R.id.favorite_msg_card_view).setVisibility(View.GONE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
