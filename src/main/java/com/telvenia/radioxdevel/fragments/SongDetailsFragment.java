/*
 * Shows the details of one song (cover, artist, title, album, label, chart position and radio
 * date) and can refresh them from a song-info web service through Volley. The song and an autoplay
 * flag come in as arguments, and on resume the fragment either shows the passed song directly or
 * requests fresh data first. A response replaces the song when it parses into one, and the views
 * are redrawn. A failed request redraws the current song and tries again, with retryCount capping
 * the total number of requests.
 */
package com.telvenia.radioxdevel.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.telvenia.radioxdevel.RadioTelveniaInterface;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.Song;
import com.telvenia.radioxdevel.utils.UrlBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import it.mitology.mobile.R;

public class SongDetailsFragment extends Fragment {

    public static final String TAG = "SongDetailsFragment";

    /**
     * Starts as the argument song and is replaced by each response that parses into a song.
     */
    private Song song;
    /**
     * When true, onResume fetches fresh details instead of showing the passed song straight away.
     */
    private Boolean autoplay;
    private RadioTelveniaInterface host;

    // layout views
    View rootView;
    AppCompatImageView backgroundImage;
    AppCompatTextView artistView;
    AppCompatTextView titleView;
    AppCompatTextView albumView;
    AppCompatTextView labelView;
    AppCompatTextView positionView;
    AppCompatTextView dateView;

    /**
     * Never reset, so the cap holds for the fragment's whole life: once two requests have been
     * sent, later resumes fetch nothing.
     */
    int retryCount = 0; // at most two requests

    private Listener<JSONObject> responseListener = new Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {

            Log.d(TAG, "Get Response " + response.toString());

            try {
                // A null result keeps the earlier song, which is still redrawn below.
                Song updatedSong = Song.fromJson(response);
                if (updatedSong != null)
                    song = updatedSong;
                showSong();
            } catch (NullPointerException | JSONException e) {
                Log.e(TAG, e.toString());
            }

        }
    };

    private ErrorListener errorListener = new ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Any failure redraws the current song first, so the views are filled even if the
            // retry also fails.
            try {
                Log.d(TAG, SongDetailsFragment.this.getString(R.string.connection_error_msg) + error.toString());
                showSong();
                // The retry goes through the same counter. The first request moves it from 0 to 1
                // and this retry from 1 to 2; a third call then sees 2 > 1 and returns, so one
                // failure yields one retry and a second failure ends the chain.
                fetchDetails(song.artist, song.title);
            } catch (NullPointerException | IllegalStateException e) {
                Log.e(TAG, e.toString());
            }
        }
    };


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param song The song to show
     * @return A new instance of fragment SongDetailsFragment.
     */
    public static SongDetailsFragment newInstance(Song song, Boolean autoplay) {
        SongDetailsFragment fragment = new SongDetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable("param1", song);
        args.putBoolean("param2", autoplay);
        fragment.setArguments(args);
        return fragment;
    }

    public SongDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * Asks the song-info service about the given artist and title; the listeners above handle the
     * result asynchronously, and this method draws nothing itself.
     */
    private void fetchDetails(String artist, String title) {

        String url = UrlBuilder.buildSongInfoUrl(artist, title);

        // The post-increment compares the old value, so calls made at 0 and 1 send a request and
        // every later call returns early, while the counter keeps rising.
        if (retryCount++ > 1) return;

        RadioTelveniaApplication.requestJson(url, responseListener, errorListener);

    }

    /**
     * Maps a missing value to "n/a"; null, the empty string and the literal text "null" all count
     * as missing, so orNotAvailable("null") returns "n/a".
     */
    private String orNotAvailable(String value) {
        return (value == null || value.equals("") || value.equals("null")) ? "n/a" : value;
    }

    /**
     * Turns a "yyyy-MM-dd" value into day, full month name and year. The input format is fixed to
     * Locale.US so parsing does not depend on the device, while the output uses the default
     * locale, so the month name is localized; the lint warning about that is suppressed. If
     * parsing fails, the input is returned unchanged.
     */
    @SuppressLint("SimpleDateFormat")
    private String formatDate(String value) {

        Date date = null;

        SimpleDateFormat from = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            date = from.parse(value);
            SimpleDateFormat to = new SimpleDateFormat("dd MMMM yyyy");
            value = to.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Does nothing while no song is set. Picasso loads the cover into the background image without
     * blocking, and each text field falls back to "n/a".
     */
    private void showSong() {

        if (song != null) {

            // set the cover image
            com.squareup.picasso.Picasso.with(getContext())
                    .load(song.coverUrl)
                    .into(backgroundImage);

            // set the text views
            artistView.setText(orNotAvailable(song.artist));
            titleView.setText(orNotAvailable(song.title));
            albumView.setText(orNotAvailable(song.album));
            labelView.setText(orNotAvailable(song.label));

            String position = orNotAvailable(song.position);
            // Only a real position gets the # prefix, so "5" shows as "#5" and a missing one as
            // plain "n/a".
            if (!position.equals("n/a")) {
                position = "#" + position;
            }

            positionView.setText(position);

            String date = orNotAvailable(song.radioDate);
            // The date is formatted only when present, so "n/a" is never handed to the parser.
            if (!date.equals("n/a")) {
                date = formatDate(date);
            }
            dateView.setText(orNotAvailable(date));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_song_details, container, false);

        // All views are bound here; onResume runs after onCreateView, so showSong finds them set.
        backgroundImage = rootView.findViewById(R.id.song_details_bg_image_view);
        artistView = rootView.findViewById(R.id.song_details_artist_text_view);
        titleView = rootView.findViewById(R.id.song_details_title_text_view);
        albumView = rootView.findViewById(R.id.song_details_album_text_view);
        labelView = rootView.findViewById(R.id.song_details_label_text_view);
        positionView = rootView.findViewById(R.id.song_details_position_text_view);
        dateView = rootView.findViewById(R.id.song_details_radiodate_text_view);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RadioTelveniaInterface) {
            host = (RadioTelveniaInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            song = (Song) getArguments().getSerializable("param1");
            // getBoolean returns false for a missing key, so autoplay is off by default.
            autoplay = getArguments().getBoolean("param2");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (song != null) {
            // With autoplay, nothing is drawn until the first response or error arrives, because
            // fetchDetails only sends the request.
            if (autoplay) {
                fetchDetails(song.artist, song.title);
            } else {
                showSong();
            }
        } else {
            fetchDetails(song.artist, song.title);
        }
    }
}
