/*
 * Hosts the user area, a two-tab strip that switches the anchor container between the favorites
 * list and the settings screen. When the application lacks the meter or the favorites feature, the
 * tabs are hidden and settings is shown alone. Otherwise onCreateView reads the tab names, and
 * setupTabs builds the tabs, shows favorites first and installs a listener that swaps the fragment
 * and recolors the tab labels on each selection. selectTab lets the activity move to a tab once
 * the view exists.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaInterface;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.util.Objects;

import it.mitology.mobile.R;

public class UserFragment extends Fragment {

    public static final String TAG = "UserFragment";

    private String radioTitle;
    private String radioSubtitle;

    private RadioTelveniaInterface host;
    private View rootView;
    /**
     * Read from resources in onCreateView before setupTabs runs, and setupTabs creates one tab per
     * entry.
     */
    private String[] tabNames;
    private TabLayout tabLayout;

    public UserFragment() {
        // Required empty public constructor
    }

    /**
     * Factory method for this fragment.
     *
     * @return A new instance of fragment UserFragment.
     */
    public static UserFragment newInstance() {
        UserFragment fragment = new UserFragment();
        return fragment;
    }

    /**
     * Chooses between the settings-only layout and the tabbed one; tabLayout and tabNames must be
     * set first.
     */
    private void setupTabs() {

        // Tabs need both features, so if either one is missing no tab is added at all, and
        // selectTab later sees a tab count of zero.
        if (!RadioTelveniaApplication.getInstance().hasMeter() ||
                !RadioTelveniaApplication.getInstance().hasFavorites()) {
            tabLayout.setVisibility(View.GONE);
            SettingsFragment fragment = SettingsFragment.newInstance();

            // always replace Fragment and show Settings
            Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction()
                    .replace(R.id.user_fragment_anchor_point, fragment, SettingsFragment.TAG)
                    .commit();

            return;
        }

        // set custom view to tabs
        for (int i = 0; i < tabNames.length; i++) {
            TabLayout.Tab tab = tabLayout.newTab();
            // Each tab carries its index as its tag.
            tab = tab.setTag(i);
            tab.setCustomView(R.layout.user_fragment_tab_view);
            ((TextView) tab.getCustomView().findViewById(R.id.tab_view_textview)).setText(tabNames[i]);
            tabLayout.addTab(tab);
            // Only positions 0 and 1 are colored. The first tab gets the light background and
            // divider-colored text used for a selected tab, and the second gets the reverse scheme
            // used for an unselected one, which matches the automatic selection of the first tab
            // when it is added.
            if (tab.getPosition() == 0) {
                tab.getCustomView().findViewById(R.id.tab_view_textview).setBackgroundColor(MainActivity.sLayoutBackgroundColorLight);
                ((TextView) tab.getCustomView().findViewById(R.id.tab_view_textview)).setTextColor(MainActivity.dividerColor);
            } else if (tab.getPosition() == 1) {
                tab.getCustomView().findViewById(R.id.tab_view_textview).setBackgroundColor(MainActivity.dividerColor);
                ((TextView) tab.getCustomView().findViewById(R.id.tab_view_textview)).setTextColor(MainActivity.sLayoutBackgroundColorLight);
            }
        }

        // Favorites is shown explicitly because the listener is added only after the tabs, so the
        // automatic selection of the first tab fires no callback. commitAllowingStateLoss does not
        // throw if the activity state was already saved, but the change may then be lost on
        // restore.
        FavoriteListFragment fragment = FavoriteListFragment.newInstance();

        // always replace Fragment and show Favorites
        Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction()
                .replace(R.id.user_fragment_anchor_point, fragment, FavoriteListFragment.TAG)
                .commitAllowingStateLoss();

        tabLayout.setSelectedTabIndicatorColor(MainActivity.sLayoutBackgroundColorLight);
        // Each selection creates a new fragment and replaces whatever the anchor holds; a tab past
        // position 1 only gets recolored.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d(TAG, "Tab onTabSelected");

                // highlight the selected tab
                tab.getCustomView().findViewById(R.id.tab_view_textview).setBackgroundColor(MainActivity.sLayoutBackgroundColorLight);
                ((TextView) tab.getCustomView().findViewById(R.id.tab_view_textview)).setTextColor(MainActivity.dividerColor);

                // Select Fragment to show, consider that the first tab is "Favorites" => index = 0
                Fragment fragment;
                String tag;
                FragmentTransaction fragment_transaction;

                if (tab.getPosition() == 0) {
                    fragment = FavoriteListFragment.newInstance();
                    tag = FavoriteListFragment.TAG;
                    // always replace Fragment and show Favorites
                    fragment_transaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
                    fragment_transaction.replace(R.id.user_fragment_anchor_point, fragment, tag).commit();
                } else if (tab.getPosition() == 1) {
                    fragment = SettingsFragment.newInstance();
                    tag = SettingsFragment.TAG;
                    // always replace Fragment and show Settings
                    fragment_transaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
                    fragment_transaction.replace(R.id.user_fragment_anchor_point, fragment, tag).commit();
                } else {
                    // A position beyond the two known tabs leaves the current content in place.
                    return;
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Log.d(TAG, "Tab onTabUnselected");
                // Restores the unselected color scheme, the reverse of onTabSelected.
                tab.getCustomView().findViewById(R.id.tab_view_textview).setBackgroundColor(MainActivity.dividerColor);
                ((TextView) tab.getCustomView().findViewById(R.id.tab_view_textview)).setTextColor(MainActivity.sLayoutBackgroundColorLight);
            }

            // Reselecting the current tab does nothing, so its fragment is not recreated.
            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
            });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView =  inflater.inflate(R.layout.fragment_user, container, false);

        TextView title = Objects.requireNonNull(getActivity()).findViewById(R.id.main_textview_title);

        tabNames = getResources().getStringArray(R.array.user_fragment_tab_names);
        tabLayout = rootView.findViewById(R.id.user_tab_layout);

        setupTabs(); // replace fragments if some tab is not available

        return rootView;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RadioTelveniaInterface) {
            host = (RadioTelveniaInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            radioTitle = getArguments().getString("param1");
            radioSubtitle = getArguments().getString("param2");
        }
    }

    /**
     * Selecting a tab fires the listener, which swaps the content; choosing the tab that is
     * already selected only reaches the empty reselect callback. An index at or beyond the tab
     * count is ignored, which covers every index when the tabs are hidden. The index must not be
     * negative, and onCreateView must already have run so that tabLayout is set.
     */
    public void selectTab(int index) {
        if (index < tabLayout.getTabCount()) {
            tabLayout.getTabAt(index).select();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the activity once the fragment is no longer attached to it.
        host = null;
    }
}
