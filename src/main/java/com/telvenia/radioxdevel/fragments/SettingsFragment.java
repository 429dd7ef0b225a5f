/*
 * Shows two switches, one for autoplay and one for the level meter. Their starting state comes
 * from the hosting activity, and each change is saved to the default shared preferences. The host
 * is captured in onAttach, which runs before onCreateView reads the current values from it. Colors
 * for the icons, the switch thumbs and tracks, and the labels come from static colors on
 * MainActivity. Turning the meter switch also starts or stops the meter through the host, and the
 * meter row is hidden when the application reports no meter.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaInterface;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import it.mitology.mobile.R;

public class SettingsFragment extends Fragment {

    public static final String TAG = "SettingsFragment";

    private String radioTitle;
    private String radioSubtitle;

    private RadioTelveniaInterface host;

    private View rootView;

    private SwitchCompat autoplaySwitch;
    private SwitchCompat meterSwitch;

    public SettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Factory method for this fragment.
     *
     * @return A new instance of fragment SettingsFragment.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    /**
     * Builds one ColorStateList per part with two entries: the first, with the negated checked
     * state, matches an unchecked switch, and the second matches a checked one. An unchecked
     * switch gets a white thumb on a light gray track, while a checked one gets the MainActivity
     * shadow colors. This must run after both switches are looked up in onCreateView.
     */
    private void tintSwitches(){

        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_checked }, // unchecked
                new int[] { android.R.attr.state_checked }, //checked
        };

        int[] thumbColors = new int[] {
                Color.WHITE,
                MainActivity.shadowColor
        };

        int[] trackColors = new int[] {
                Color.LTGRAY,
                MainActivity.shadowDarkColor
        };

        // Each drawable is wrapped with DrawableCompat so the support library can apply the tint
        // list on older API levels as well.
        DrawableCompat.setTintList(DrawableCompat.wrap(autoplaySwitch.getThumbDrawable()), new ColorStateList(states, thumbColors));
        DrawableCompat.setTintList(DrawableCompat.wrap(autoplaySwitch.getTrackDrawable()), new ColorStateList(states, trackColors));

        DrawableCompat.setTintList(DrawableCompat.wrap(meterSwitch.getThumbDrawable()), new ColorStateList(states, thumbColors));
        DrawableCompat.setTintList(DrawableCompat.wrap(meterSwitch.getTrackDrawable()), new ColorStateList(states, trackColors));

        autoplaySwitch.setTextColor(MainActivity.iconColor);
        meterSwitch.setTextColor(MainActivity.iconColor);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        ((ImageView) rootView.findViewById(R.id.settings_autoplay_image))
                .setColorFilter(MainActivity.shadowColor, PorterDuff.Mode.SRC_IN);

        ((ImageView) rootView.findViewById(R.id.settings_meter_image))
                .setColorFilter(MainActivity.shadowColor, PorterDuff.Mode.SRC_IN);

        // Both switches are looked up even when the meter row is hidden below, because
        // tintSwitches and the listener setup use them either way.
        autoplaySwitch = rootView.findViewById(R.id.settings_autoplay_switch);
        meterSwitch = rootView.findViewById(R.id.settings_meter_switch);

        // Hiding the whole row removes the meter icon, label and switch together.
        if (!RadioTelveniaApplication.getInstance().hasMeter()) {
            rootView.findViewById(R.id.settings_meter_layout).setVisibility(View.GONE);
        }

        // tint thumb, track and text of the switches
        tintSwitches();

        // Read from the host, which onAttach set before this runs; setChecked unboxes these
        // values, so the host must not return null.
        Boolean autoplay = host.isAutoplayEnabled();
        Boolean meter = host.isMeterEnabled();

        // The starting state is set before the listeners are attached, so it neither writes
        // preferences back nor starts or stops the meter.
        autoplaySwitch.setChecked(autoplay);
        meterSwitch.setChecked(meter);

        autoplaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so the UI thread is not blocked.
                SharedPreferences.Editor sp_editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                sp_editor.putBoolean(getString(R.string.sp_key_settings_autoplay), isChecked);
                sp_editor.apply();
            }
        });

        meterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                SharedPreferences.Editor sp_editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                sp_editor.putBoolean(getString(R.string.sp_key_settings_meter), isChecked);
                sp_editor.apply();

                // Besides saving the choice, this switches the meter through the host right away,
                // so the change takes effect now as well as on later reads of the preference.
                if (isChecked) {
                    host.startMeter();
                } else {
                    host.stopMeter();
                }
            }
        });

        return rootView;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting context must implement RadioTelveniaInterface, or attaching throws.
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

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the activity once the fragment is no longer attached to it.
        host = null;
    }
}
