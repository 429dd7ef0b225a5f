/*
 * Provides the media_wrapper_anchor container and, each time its view is created, puts a new
 * MediaFragment into it through its child fragment manager. Children that call
 * getParentFragment(), such as MediaFragment's photo card, replace content in that same container,
 * so this fragment's child manager holds the media tab's navigation stack. The host must implement
 * RadioTelveniaInterface.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvenia.radioxdevel.RadioTelveniaInterface;

import it.mitology.mobile.R;

public class MediaWrapperFragment extends Fragment {

    public static final String TAG = "MediaWrapperFragment";

    View rootView;

    private String firstParam;
    private String secondParam;

    private RadioTelveniaInterface listener;

    public MediaWrapperFragment() {
    }

    public static MediaWrapperFragment newInstance() {
        return new MediaWrapperFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_media_wrapper, container, false);

        // Runs on every view creation, so a recreated view starts again from MediaFragment and the
        // child back stack gains another MediaFragment entry.
        getChildFragmentManager().beginTransaction().replace(
                R.id.media_wrapper_anchor, MediaFragment.newInstance(),
                MediaFragment.TAG).addToBackStack(MediaFragment.TAG).commit();

        return rootView;

    }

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

}
