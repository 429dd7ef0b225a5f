/*
 * Builds the menu screen: five tinted cards for last songs, planning, news, podcast and video
 * podcast, each shown only when the application holds the matching data. Tapping a card replaces
 * this fragment, inside the parent's child container at menu_wrapper_anchor, with the matching
 * list fragment. It also adds a back-stack entry named after that fragment's TAG, so back returns
 * to the menu. MenuWrapperFragment supplies that container and hosts this fragment in it. onAttach
 * keeps the host as listener, which onResume asks for the current tab before setting the toolbar
 * title.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.RadioTelveniaInterface;
import com.telvenia.radioxdevel.utils.AppUtils;

import it.mitology.mobile.R;

public class MenuFragment extends Fragment {

    /**
     * Same text as the simple class name, so it matches the tag MenuWrapperFragment derives from
     * getSimpleName() when adding this fragment.
     */
    public static final String TAG = "MenuFragment";

    /**
     * View references are assigned in onCreateView and are null before it runs.
     */
    View rootView;
    LinearLayout lastSongsLayout;
    CardView lastSongsCard;
    LinearLayout planningLayout;
    CardView planningCard;
    LinearLayout newsLayout;
    CardView newsCard;
    LinearLayout podcastLayout;
    CardView podcastCard;
    LinearLayout videoPodcastLayout;
    CardView videoPodcastCard;
    AppCompatImageView lastSongsImage;
    AppCompatImageView planningImage;
    AppCompatImageView newsImage;
    AppCompatImageView podcastImage;
    AppCompatImageView videoPodcastImage;
    AppCompatTextView lastSongsText;
    AppCompatTextView planningText;
    AppCompatTextView newsText;
    AppCompatTextView podcastText;
    AppCompatTextView videoPodcastText;

    /**
     * Read from "param1" and "param2" in onCreate; newInstance passes no arguments, so both stay
     * null for fragments it creates.
     */
    private String firstParam;
    private String secondParam;


    /**
     * Set in onAttach and cleared in onDetach; onResume depends on it, onCreateView does not.
     */
    private RadioTelveniaInterface listener;

    public MenuFragment() {
    }

    public static MenuFragment newInstance() {
        return new MenuFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_menu, container, false);
        // Each findViewById result is cast to the type used in fragment_menu; a different view
        // type for any id would throw ClassCastException here.
        lastSongsCard = (CardView) rootView.findViewById(R.id.menu_last_songs_card_view );
        planningCard = (CardView) rootView.findViewById(R.id.menu_planning_card_view );
        newsCard = (CardView) rootView.findViewById( R.id.menu_news_card_view );
        podcastCard = (CardView) rootView.findViewById( R.id.menu_podcast_card_view );
        videoPodcastCard = (CardView) rootView.findViewById( R.id.menu_video_podcast_card_view );
        lastSongsLayout = (LinearLayout) rootView.findViewById( R.id.menu_last_songs_layout_view );
        planningLayout = (LinearLayout) rootView.findViewById( R.id.menu_planning_layout_view );
        newsLayout = (LinearLayout) rootView.findViewById( R.id.menu_news_layout_view );
        podcastLayout = (LinearLayout) rootView.findViewById( R.id.menu_podcast_layout_view );
        videoPodcastLayout = (LinearLayout) rootView.findViewById(
                R.id.menu_video_podcast_layout_view );
        lastSongsImage = (AppCompatImageView) rootView.findViewById( R.id.menu_last_songs_imageview );
        planningImage = (AppCompatImageView) rootView.findViewById( R.id.menu_planning_imageview );
        newsImage = (AppCompatImageView) rootView.findViewById( R.id.menu_news_imageview );
        podcastImage = (AppCompatImageView) rootView.findViewById( R.id.menu_podcast_imageview );
        videoPodcastImage = (AppCompatImageView) rootView.findViewById(
                R.id.menu_video_podcast_imageview );
        lastSongsText = (AppCompatTextView) rootView.findViewById( R.id.menu_last_songs_textview );
        planningText = (AppCompatTextView) rootView.findViewById( R.id.menu_planning_textview );
        newsText = (AppCompatTextView) rootView.findViewById( R.id.menu_news_textview );
        podcastText = (AppCompatTextView) rootView.findViewById( R.id.menu_podcast_textview );
        videoPodcastText = (AppCompatTextView) rootView.findViewById(
                R.id.menu_video_podcast_textview );

        // Each layout gets the result of a separate createCardBackground call instead of one
        // drawable object shared by all five.
        lastSongsLayout.setBackground( AppUtils.createCardBackground() );
        planningLayout.setBackground( AppUtils.createCardBackground() );
        newsLayout.setBackground( AppUtils.createCardBackground() );
        podcastLayout.setBackground( AppUtils.createCardBackground() );
        videoPodcastLayout.setBackground( AppUtils.createCardBackground() );
        // SRC_IN keeps each icon's shape and alpha but fills it with dividerColor, the same color
        // the five labels receive below.
        lastSongsImage.setColorFilter( MainActivity.dividerColor, PorterDuff.Mode.SRC_IN );
        planningImage.setColorFilter( MainActivity.dividerColor, PorterDuff.Mode.SRC_IN );
        newsImage.setColorFilter( MainActivity.dividerColor, PorterDuff.Mode.SRC_IN );
        podcastImage.setColorFilter( MainActivity.dividerColor, PorterDuff.Mode.SRC_IN );
        videoPodcastImage.setColorFilter( MainActivity.dividerColor, PorterDuff.Mode.SRC_IN );
        lastSongsText.setTextColor( MainActivity.dividerColor );
        planningText.setTextColor( MainActivity.dividerColor );
        newsText.setTextColor( MainActivity.dividerColor );
        podcastText.setTextColor( MainActivity.dividerColor );
        videoPodcastText.setTextColor( MainActivity.dividerColor );

        // Listeners are attached before visibility is decided, so hidden cards keep their listener
        // but cannot be tapped while GONE.
        lastSongsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // getParentFragment() must be non-null, which holds while MenuWrapperFragment
                // hosts this fragment. Replacing at menu_wrapper_anchor swaps the menu out, and
                // the LastSongListFragment.TAG back-stack entry restores it on back.
                LastSongListFragment fragment = LastSongListFragment.newInstance();

                getParentFragment().getChildFragmentManager().beginTransaction().replace(
                        R.id.menu_wrapper_anchor, fragment, LastSongListFragment.TAG)
                        .addToBackStack(LastSongListFragment.TAG).commit();
            }
        } );

        planningCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same pattern as the last-songs card: only the created fragment and its tag
                // differ, and the back stack again returns to this menu.
                PlanningListFragment fragment = PlanningListFragment.newInstance();

                getParentFragment().getChildFragmentManager().beginTransaction().replace(
                        R.id.menu_wrapper_anchor, fragment, PlanningListFragment.TAG)
                        .addToBackStack(PlanningListFragment.TAG).commit();
            }
        } );

        newsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // newInstance() passes no category, so the news list loads the application's news
                // category and uses the shared top-level cache.
                NewsCategoryListFragment fragment = NewsCategoryListFragment.newInstance();
                getParentFragment().getChildFragmentManager().beginTransaction().replace(
                        R.id.menu_wrapper_anchor, fragment, NewsCategoryListFragment.TAG)
                        .addToBackStack(NewsCategoryListFragment.TAG).commit();
            }
        } );

        podcastCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                PodcastFragment fragment = PodcastFragment.newInstance();

                getParentFragment().getChildFragmentManager().beginTransaction().replace(
                        R.id.menu_wrapper_anchor, fragment, PodcastFragment.TAG)
                        .addToBackStack(PodcastFragment.TAG).commit();
            }
        } );

        videoPodcastCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                VideoPodcastFragment fragment = VideoPodcastFragment.newInstance();

                getParentFragment().getChildFragmentManager().beginTransaction().replace(
                        R.id.menu_wrapper_anchor, fragment, VideoPodcastFragment.TAG)
                        .addToBackStack(VideoPodcastFragment.TAG).commit();
            }
        } );

        // Mostra le CardView solo se c'è l'informazione corrispondente
        if ( RadioTelveniaApplication.getInstance().getLastSongs() != null &&
                ! RadioTelveniaApplication.getInstance().getLastSongs().url.equals( "" ) ) {
            // Last songs needs a non-null entry with a non-empty url; the other four cards below
            // only need a non-null value.
            lastSongsCard.setVisibility( View.VISIBLE );
        } else {
            // GONE, unlike INVISIBLE, frees the card's space, so the remaining cards close up.
            lastSongsCard.setVisibility( View.GONE );
        }

        // Visibility is decided once per view creation, so data that becomes available later shows
        // up only after the view is created again.
        if ( RadioTelveniaApplication.getInstance().getPlanningCategory() != null ) {
            planningCard.setVisibility( View.VISIBLE );
        } else {
            planningCard.setVisibility( View.GONE );
        }

        if ( RadioTelveniaApplication.getInstance().getNewsCategory() != null ) {
            newsCard.setVisibility( View.VISIBLE );
        } else {
            newsCard.setVisibility( View.GONE );
        }

        if ( RadioTelveniaApplication.getInstance().getPodcast() != null ) {
            podcastCard.setVisibility( View.VISIBLE );
        } else {
            podcastCard.setVisibility( View.GONE );
        }

        if ( RadioTelveniaApplication.getInstance().getVideoPodcast() != null ) {
            videoPodcastCard.setVisibility( View.VISIBLE );
        } else {
            videoPodcastCard.setVisibility( View.GONE );
        }

        return rootView;

    }

    /**
     * The host must implement RadioTelveniaInterface; otherwise a RuntimeException naming the
     * context is thrown.
     */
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

    /**
     * firstParam and secondParam are read from "param1" and "param2" only when getArguments() is non-null;
     * otherwise both stay null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstParam = getArguments().getString("param1");
            secondParam = getArguments().getString("param2");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Reads listener, so it relies on listener having been assigned in onAttach and not yet set to
     * null by onDetach().
     */
    @Override
    public void onResume() {
        super.onResume();

        // Shows the menu title in the toolbar while the menu tab is selected
        AppCompatTextView mainTitleView = (AppCompatTextView) getActivity().findViewById( R.id.main_textview_title );
        // When another tab is current the title is left unchanged, so this fragment does not
        // overwrite the title belonging to that tab.
        if ( listener.getCurrentTab() == MainActivity.menuTab ) {
            mainTitleView.setText( R.string.tab_menu_name );
        }

    }

    /**
     * Only calls through to the superclass; nothing set in onResume is undone here.
     */
    @Override
    public void onPause() {
        super.onPause();
    }
}
