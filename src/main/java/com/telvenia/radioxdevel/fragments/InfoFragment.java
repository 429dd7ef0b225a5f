/*
 * Fills an about screen from the shared AppConfig: radio logo and name, a version line, privacy
 * and cookie rows, and an optional strip of brand logos. Text, divider lines and icons take colors
 * from static fields of MainActivity. Taps on the logo and on the privacy and cookie rows open the
 * matching configured URL through the host's openUrl, skipped when that URL is null or the text
 * "null". info.brandMode decides the brand strip: "0" hides it, any other value shows tinted
 * logos, and only "2" makes them open their sites. The title is set in onCreateView, and the host
 * must implement RadioTelveniaInterface.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.RadioTelveniaInterface;
import com.telvenia.radioxdevel.model.AppConfig;

import java.util.Objects;

import it.mitology.mobile.R;

public class InfoFragment extends Fragment {

    public static final String TAG = "InfoFragment";

    private String mParam1;
    private String mParam2;

    private RadioTelveniaInterface listener;

    /**
     * Root of the inflated layout, kept after onCreateView returns.
     */
    View rootView;

    public InfoFragment() {
        // Required empty public constructor.
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment InfoFragment.
     */
    public static InfoFragment newInstance() {
        InfoFragment fragment = new InfoFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Load shared app configuration
        final AppConfig appConfig = RadioTelveniaApplication.getAppConfig();

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_info, container, false);

        // requireNonNull makes a missing activity fail here with a NullPointerException; the title
        // view is in the activity's layout, not in rootView.
        AppCompatTextView mainTitle = (AppCompatTextView) Objects.requireNonNull(getActivity()).findViewById(R.id.main_textview_title);
        mainTitle.setText(R.string.info_main_title);

        // Set layouts
        LinearLayout privacyLayout = rootView.findViewById(R.id.info_privacy_layout);
        LinearLayout cookieLayout = rootView.findViewById(R.id.info_cookie_layout);
        LinearLayout brandSliderLayout = rootView.findViewById(R.id.info_brand_layout);

        // Set texts
        AppCompatImageView radioLogoImageView = rootView.findViewById(R.id.info_radio_logo);
        AppCompatTextView radioNameText = rootView.findViewById(R.id.info_radio_name);
        AppCompatTextView appVersionText = rootView.findViewById(R.id.info_app_version);
        AppCompatTextView privacyText = rootView.findViewById(R.id.info_privacy_text_view);
        AppCompatTextView cookieText = rootView.findViewById(R.id.info_cookie_text_view);
        AppCompatTextView poweredText = rootView.findViewById(R.id.info_powered_text_view);

        AppCompatImageView privacyImageView = rootView.findViewById(R.id.info_privacy_image_view);
        AppCompatImageView cookieImageView = rootView.findViewById(R.id.info_cookie_image_view);

        // Set image buttons
        final AppCompatImageButton developerImgButton = rootView.findViewById(R.id.info_telvenia_image_button);
        final AppCompatImageButton airplayImgButton = rootView.findViewById(R.id.info_earone_image_button);
        final AppCompatImageButton streamingImgButton = rootView.findViewById(R.id.info_stream_solution_image_button);

        // Load logo
        radioLogoImageView.setImageBitmap(appConfig.getLogoBitmap());
        radioNameText.setText(appConfig.getAppName());
        // The version shown is the localized label followed by a fixed string, not a value read
        // from the app package.
        appVersionText.setText(getString(R.string.info_app_version) + " 2.2.2");
        // SRC_IN keeps each icon's shape and replaces its color with shadowColor.
        privacyImageView.setColorFilter(MainActivity.shadowColor, PorterDuff.Mode.SRC_IN);
        cookieImageView.setColorFilter(MainActivity.shadowColor, PorterDuff.Mode.SRC_IN);

        // Load icon color
        radioNameText.setTextColor(MainActivity.iconColor);
        // iconColor is read once when the view is built; a later change to the static field does
        // not recolor this screen.
        appVersionText.setTextColor(MainActivity.iconColor);
        privacyText.setTextColor(MainActivity.iconColor);
        cookieText.setTextColor(MainActivity.iconColor);
        poweredText.setTextColor(MainActivity.iconColor);

        // Load splitter color
        rootView.findViewById(R.id.info_radio_name_line).setBackgroundColor(MainActivity.iconColor);
        // The divider lines under each section take the same color as the text.
        rootView.findViewById(R.id.info_app_version_line).setBackgroundColor(MainActivity.iconColor);
        rootView.findViewById(R.id.info_privacy_line).setBackgroundColor(MainActivity.iconColor);
        rootView.findViewById(R.id.info_cookie_line).setBackgroundColor(MainActivity.iconColor);

        // Handles click on radio logo to open related url
        radioLogoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // appConfig is captured as final, so info.siteUrl is read when the logo is tapped,
                // from the object loaded at view creation.
                String appUrl = appConfig.info.siteUrl;

                // The text "null" is skipped the same way as a real null, so the tap does nothing.
                if(appUrl != null && !appUrl.equals("null")) {
                    listener.openUrl(appUrl);
                }
            }
        });

        // Handles click on privacy section to open related url
        privacyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String privacyUrl = appConfig.info.privacyUrl;

                // Same rule as the logo: a null or "null" privacy URL makes the tap do nothing.
                if(privacyUrl != null && !privacyUrl.equals("null")) {
                    listener.openUrl(privacyUrl);
                }
            }
        });

        // Handles click on cookie section to open related url
        cookieLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String cookieUrl = appConfig.info.cookieUrl;

                // Same rule for the cookie URL.
                if(cookieUrl != null && !cookieUrl.equals("null")) {
                    listener.openUrl(cookieUrl);
                }
            }
        });

        // brandMode must be non-null, since equals is called on it. Cases: "0" hides the strip and
        // keeps its space (INVISIBLE); "1" shows tinted logos with no click handlers; "2" shows
        // them and makes them clickable.
        if(appConfig.info.brandMode.equals("0")) {
            brandSliderLayout.setVisibility(View.INVISIBLE);
        } else {
            brandSliderLayout.setVisibility(View.VISIBLE);

            // Tint brand logos
            Drawable developerLogo = ContextCompat.getDrawable(getActivity(), R.drawable.logo_telvenia);
            // Each logo is tinted to iconColor with SRC_IN before it is set on its button.
            developerLogo.setColorFilter(MainActivity.iconColor, PorterDuff.Mode.SRC_IN);
            developerImgButton.setImageDrawable(developerLogo);

            Drawable airplayLogo = ContextCompat.getDrawable(getActivity(), R.drawable.logo_earone);
            airplayLogo.setColorFilter(MainActivity.iconColor, PorterDuff.Mode.SRC_IN);
            airplayImgButton.setImageDrawable(airplayLogo);

            Drawable streamingLogo = ContextCompat.getDrawable(getActivity(), R.drawable.logo_streamsolution);
            streamingLogo.setColorFilter(MainActivity.iconColor, PorterDuff.Mode.SRC_IN);
            streamingImgButton.setImageDrawable(streamingLogo);

            // Brand logos open their sites only in mode "2"
            if(appConfig.info.brandMode.equals("2")) {

                // These targets come from string resources, not from the app configuration.
                developerImgButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.openUrl(getString(R.string.info_url_telvenia));
                    }
                });

                airplayImgButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.openUrl(getString(R.string.info_url_earone));
                    }
                });

                streamingImgButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.openUrl(getString(R.string.info_url_streamsolution));
                    }
                });
            }
        }

        return rootView;
    }

    // Called when the fragment attaches to the context
    @Override
    public void onAttach(Context context){
        super.onAttach(context);

        // Fails at attach time when the host lacks the interface, so the click handlers can call
        // openUrl without a type check.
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

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment keeps no reference to its former host.
        listener = null;
    }
}
