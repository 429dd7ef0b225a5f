/*
 * Shows two tinted cards, one for photos and one for WhatsApp, and reacts to taps on them. The
 * photo card replaces this fragment with a PhotoFragment at media_wrapper_anchor. That container
 * belongs to the parent, MediaWrapperFragment, which places this fragment there, and the
 * back-stack entry brings the menu back. The WhatsApp card opens a chat with the configured number
 * when the app is installed; otherwise it shows a message and opens the store page. onAttach
 * requires the host to implement RadioTelveniaInterface and keeps it in listener until onDetach.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.RadioTelveniaInterface;
import com.telvenia.radioxdevel.utils.AppUtils;

import it.mitology.mobile.R;

/**
 * Media tab screen with a photo card and a WhatsApp card. The host context must implement
 * RadioTelveniaInterface, or onAttach throws.
 */
public class MediaFragment extends Fragment {

    /**
     * Used as the log tag here. MediaWrapperFragment also uses it as the transaction tag and
     * back-stack name when it adds this fragment.
     */
    public static final String TAG = "MediaFragment";

    View rootView;
    LinearLayout photoLayout;
    LinearLayout whatsappLayout;
    CardView photoCard;
    AppCompatImageView photoImage;
    CardView whatsappCard;
    AppCompatImageView whatsappImage;
    AppCompatTextView photoText;
    AppCompatTextView whatsappTextView;

    /**
     * Filled from the "param1" and "param2" arguments in onCreate; newInstance sets no arguments,
     * so both stay null for fragments it creates.
     */
    private String firstParam;
    private String secondParam;

    private RadioTelveniaInterface listener;

    public MediaFragment() {
    }

    public static MediaFragment newInstance() {
        return new MediaFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_media, container, false);
        photoCard = (CardView) rootView.findViewById(R.id.media_photo_card_view );
        whatsappCard = (CardView) rootView.findViewById(R.id.media_whatsapp_card_view );
        photoLayout = (LinearLayout) rootView.findViewById(R.id.media_photo_layout_view );
        whatsappLayout = (LinearLayout) rootView.findViewById( R.id.media_whatsapp_layout_view );
        photoImage = (AppCompatImageView) rootView.findViewById( R.id.media_photo_imageview );
        whatsappImage = (AppCompatImageView) rootView.findViewById( R.id.media_whatsapp_imageview );
        photoText = (AppCompatTextView) rootView.findViewById( R.id.media_photo_textview );
        whatsappTextView = (AppCompatTextView) rootView.findViewById( R.id.media_whatsapp_textview );

        photoLayout.setBackground( AppUtils.createCardBackground() );
        whatsappLayout.setBackground( AppUtils.createCardBackground() );
        // SRC_IN keeps the icon's shape and alpha but paints it in dividerColor; only the photo
        // icon is tinted, while both texts take the same color.
        photoImage.setColorFilter( MainActivity.dividerColor, PorterDuff.Mode.SRC_IN );
        photoText.setTextColor( MainActivity.dividerColor );
        whatsappTextView.setTextColor( MainActivity.dividerColor );

        photoCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                PhotoFragment photoFragment = PhotoFragment.newInstance();

                // getParentFragment() must be non-null here, so this only works while the fragment
                // is nested; replacing at media_wrapper_anchor swaps this fragment out, and the
                // PhotoFragment.TAG back-stack entry brings it back on back.
                getParentFragment().getChildFragmentManager().beginTransaction().replace(
                        R.id.media_wrapper_anchor, photoFragment, PhotoFragment.TAG)
                        .addToBackStack(PhotoFragment.TAG).commit();
            }
        } );

        whatsappCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Open the WhatsApp chat if the app is installed, otherwise its store page
                if ( AppUtils.isAppInstalled( getContext(), "com.whatsapp" ) ) {

                    // The number comes from the app config; besides a null reference, the literal
                    // string "null" is treated as missing, and then the tap does nothing.
                    String phoneNumber = RadioTelveniaApplication.getAppConfig().contactInfo.whatsappNumber;

                    if ( phoneNumber != null && ! phoneNumber.equals( "null" ) ) {

                        // A "+" is prepended, so the number is expected in international form
                        // without its own plus: a stored value of 123 gives the query phone=+123.
                        Intent sendIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( "https://api.whatsapp.com/send?phone=+" + phoneNumber ) );
                        startActivity( sendIntent );
                    }

                } else {

                    Toast.makeText( getContext(), R.string.contact_whatsapp_not_installed_msg, Toast.LENGTH_SHORT ).show();

                    // The market scheme is handled by an installed store app; when none can handle
                    // it, the ActivityNotFoundException is only logged, so the user sees just the
                    // toast.
                    Uri uri = Uri.parse( "market://details?id=com.whatsapp" );
                    Intent goToMarket = new Intent( Intent.ACTION_VIEW, uri );
                    try {

                        startActivity( goToMarket );

                    } catch ( ActivityNotFoundException e ) {
                        Log.e( TAG, e.toString() );
                    }
                }
            }
        } );

        return rootView;

    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        // Throws when the host does not implement RadioTelveniaInterface, so the fragment cannot
        // attach to any other activity.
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
        // Dropping the reference on detach keeps the fragment from holding the activity; listener
        // is null from here until the next onAttach.
        listener = null;
    }
}
