package com.telvenia.radioxdevel.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.mitology.mobile.R;

/**
 * Mail screen, opened by the contact screen's mail row: it hands a new mail to the station's
 * address to the device's mail app and shows the address it wrote to.
 */
public class MailIntents extends Fragment {

    public static final String TAG = "MailIntents";

    private String mailAddress;

    public MailIntents() {
    }

    public static Fragment newInstance(String mailAddress) {
        MailIntents fragment = new MailIntents();
        Bundle args = new Bundle();
        args.putString("mailAddress", mailAddress);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mailAddress = getArguments().getString("mailAddress");
        // Only on the first creation, so a recreated screen does not open the mail app again
        if (savedInstanceState == null) {
            Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mailAddress));
            startActivity(Intent.createChooser(mailIntent, getString(R.string.mail_chooser_title)));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mail_intents, container, false);
        AppCompatTextView addressText = rootView.findViewById(R.id.mail_address_text_view);
        addressText.setText(mailAddress);
        return rootView;
    }
}
