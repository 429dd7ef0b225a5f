package com.telvenia.radioxdevel.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.mitology.mobile.R;

/**
 * Container for the chart tab. Its root page is ChartPageFragment, in chart_wrapper_anchor of the
 * child manager, where MainActivity's back and tab handling look for it.
 */
public class ChartFragment extends Fragment {

    public static final String TAG = "ChartFragment";

    View rootView;

    public ChartFragment() {
    }

    public static ChartFragment newInstance() {
        return new ChartFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_chart_wrapper, container, false);

        Fragment fragment = ChartPageFragment.newInstance();

        // The root page counts as the first back stack entry, as in MenuWrapperFragment.
        getChildFragmentManager().beginTransaction().replace(
                R.id.chart_wrapper_anchor, fragment, fragment.getClass().getSimpleName())
                .addToBackStack(fragment.getClass().getSimpleName()).commit();

        return rootView;
    }
}
