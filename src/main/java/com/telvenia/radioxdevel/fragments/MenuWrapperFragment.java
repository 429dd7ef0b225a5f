/*
 * Provides the menu_wrapper_anchor container for the menu tab. When its view is created, it fills
 * the container with MenuTabletFragment on tablets or MenuFragment otherwise, as
 * listener.isTablet() decides. Fragments shown later in the tab, such as the menu's card targets
 * and NewsCategoryListFragment's single-category jump, replace content in this fragment's child
 * manager, which therefore holds the tab's back stack.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaInterface;

import it.mitology.mobile.R;

public class MenuWrapperFragment extends Fragment {

    public static final String TAG = "MenuWrapperFragment";

    View rootView;

    /**
     * Read from "param1" and "param2" in onCreate; newInstance passes no arguments, so both stay
     * null.
     */
    private String firstParam;
    private String secondParam;

    private RadioTelveniaInterface listener;

    public MenuWrapperFragment() {
    }

    public static MenuWrapperFragment newInstance() {
        return new MenuWrapperFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_menu_wrapper, container, false);

        Fragment fragment;
        // listener is set in onAttach, which the fragment lifecycle runs before onCreateView, so
        // it is non-null here; a host without RadioTelveniaInterface never gets this far because
        // onAttach throws.
        if (listener.isTablet()) {
            fragment = MenuTabletFragment.newInstance();
        } else {
            fragment = MenuFragment.newInstance();
        }

        // Both tag arguments are the class simple name ("MenuFragment" or "MenuTabletFragment"),
        // not the class TAG constant.
        getChildFragmentManager().beginTransaction().replace(
                R.id.menu_wrapper_anchor, fragment, fragment.getClass().getSimpleName())
                .addToBackStack(fragment.getClass().getSimpleName()).commit();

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
