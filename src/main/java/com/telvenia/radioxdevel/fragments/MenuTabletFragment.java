package com.telvenia.radioxdevel.fragments;

/**
 * Menu tab screen for tablets: the same cards and behaviour as MenuFragment. Being a MenuFragment,
 * it also counts as the menu tab's root page for MainActivity's back handling.
 */
public class MenuTabletFragment extends MenuFragment {

    public MenuTabletFragment() {
    }

    public static MenuTabletFragment newInstance() {
        return new MenuTabletFragment();
    }
}
