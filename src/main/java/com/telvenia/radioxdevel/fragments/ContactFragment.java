/*
 * Builds a contact screen from the shared AppConfig: mail, website and WhatsApp rows plus four
 * social buttons, each shown only when its configured value is usable and otherwise hidden.
 * onAttach stores the host as the callback before onCreateView runs. onCreateView copies the
 * config values into fields, tints the views with MainActivity's static colors and attaches
 * listeners that read those fields when tapped. A tap opens the matching app when it is installed,
 * and otherwise falls back to callback.openUrl or the store page. onDetach clears the callback
 * again.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.RadioTelveniaInterface;
import com.telvenia.radioxdevel.model.AppConfig;
import com.telvenia.radioxdevel.model.Category;
import com.telvenia.radioxdevel.utils.AppUtils;

import java.util.Objects;

import it.mitology.mobile.R;

public class ContactFragment extends android.support.v4.app.Fragment {
	public static final String TAG = "ContactFragment";
	View rootView;
	/**
	 * Filled once per onCreateView from AppConfig; the click listeners read these fields at tap
	 * time rather than capturing the locals.
	 */
	String siteUrl, mailAddress, whatsappNumber, facebookUrl, twitterUrl, youtubeUrl, instagramUrl;
	/**
	 * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
	 * attached.
	 */
	private RadioTelveniaInterface callback;
	private String firstParam, secondParam;

	public static ContactFragment newInstance() {
		ContactFragment fragment = new ContactFragment();
		return fragment;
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_contact, container, false);
		// The title view is looked up through getActivity(), not rootView. requireNonNull throws a
		// NullPointerException at once if getActivity() returns null.
		TextView tv = Objects.requireNonNull(getActivity()).findViewById(R.id.main_textview_title);
		tv.setText(R.string.contacts_main_title);
		// Contact values come from contactInfo, while the social links come from the config's
		// category.
		final AppConfig appConfig = RadioTelveniaApplication.getAppConfig();
		final Category category = appConfig.getCategory();
		siteUrl = appConfig.contactInfo.siteUrl;
		mailAddress = appConfig.contactInfo.mailAddress;
		whatsappNumber = appConfig.contactInfo.whatsappNumber;
		facebookUrl = category.getFacebookUrl();
		twitterUrl = category.getTwitterUrl();
		youtubeUrl = category.getYoutubeUrl();
		instagramUrl = category.getInstagramUrl();

		final LinearLayout mail_layout = rootView.findViewById(R.id.contact_mail_layout);
		final LinearLayout site_layout = rootView.findViewById(R.id.contact_site_layout);
		final LinearLayout whatsapp_layout = rootView.findViewById(R.id.contact_whatsapp_layout);
		final LinearLayout socials_layout = rootView.findViewById(R.id.contact_socials_layout);

		final AppCompatImageView contact_radio_logo_imageview = rootView.findViewById(R.id.contact_radio_logo_image_view);
		final AppCompatImageView mail_image_view = rootView.findViewById(R.id.contact_mail_image_view);
		final AppCompatTextView mail_text_view = rootView.findViewById(R.id.contact_mail_text_view);
		final AppCompatImageView site_image_view = rootView.findViewById(R.id.contact_site_image_view);
		final AppCompatTextView site_text_view = rootView.findViewById(R.id.contact_site_text_view);
		final AppCompatImageView whatsapp_view = rootView.findViewById(R.id.contact_whatsapp_image_view);
		final AppCompatTextView whatsapp_text = rootView.findViewById(R.id.contact_whatsapp_text_view);
		final AppCompatImageButton facebook_btn = rootView.findViewById(R.id.contact_facebook_image_button);
		final AppCompatImageButton twitter_btn = rootView.findViewById(R.id.contact_twitter_image_button);
		final AppCompatImageButton youtube_btn = rootView.findViewById(R.id.contact_youtube_image_button);
		final AppCompatImageButton instagram_btn = rootView.findViewById(R.id.contact_instagram_image_button);

		contact_radio_logo_imageview.setImageBitmap(appConfig.getLogoBitmap());

		// The divider colors are applied even to rows that are hidden further down.
		rootView.findViewById(R.id.contact_mail_line).setBackgroundColor(MainActivity.iconColor);
		rootView.findViewById(R.id.contact_site_line).setBackgroundColor(MainActivity.iconColor);
		rootView.findViewById(R.id.contact_whatsapp_line).setBackgroundColor(MainActivity.iconColor);

		// A value counts as usable only if it is not null, not the literal text "null" and not
		// empty; each of the seven blocks repeats this test and sets the view to GONE when it
		// fails.
		if (mailAddress != null && !mailAddress.equals("null") && !mailAddress.equals("")) {
			mail_text_view.setText(mailAddress);
			mail_text_view.setTextColor(MainActivity.iconColor);
			// SRC_IN replaces the icon's colors with shadowColor while keeping its transparent
			// areas.
			mail_image_view.setColorFilter(MainActivity.shadowColor, android.graphics.PorterDuff.Mode.SRC_IN);
			mail_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tap mails the address shown above.
					// MailIntents is loaded only if that value is usable and a callback is
					// attached.
					String mailAddress = ContactFragment.this.mailAddress;
					// This recheck does not exclude an empty string, but the row only gets this
					// listener when the address was non-empty.
					if (mailAddress != null && !mailAddress.equals("null") &&  callback != null) {
						callback.showFragment(MailIntents.newInstance(mailAddress),true);

					}
				}
			});
		} else {
			mail_layout.setVisibility(View.GONE);
		}
		if (siteUrl != null && !siteUrl.equals("null") && !siteUrl.equals("")) {
			site_text_view.setText(siteUrl.replaceFirst("^(http[s]?://)", "").replace("/", ""));
			site_text_view.setTextColor(MainActivity.iconColor);
			site_image_view.setColorFilter(MainActivity.shadowColor, android.graphics.PorterDuff.Mode.SRC_IN);

			// The logo becomes a website link only when a site is configured; with no site it has
			// no listener.
			contact_radio_logo_imageview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String siteUrl = ContactFragment.this.siteUrl;
					if (siteUrl != null && !siteUrl.equals("null")) {
						callback.openUrl(siteUrl);
					}
				}
			});

			site_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String siteUrl = ContactFragment.this.siteUrl;
					if (siteUrl != null && !siteUrl.equals("null")) {
						callback.openUrl(siteUrl);
					}
				}
			});
		} else {
			site_layout.setVisibility(View.GONE);
		}
		if (whatsappNumber != null && !whatsappNumber.equals("null") && !whatsappNumber.equals("")) {
			whatsapp_text.setTextColor(MainActivity.iconColor);
			whatsapp_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// If WhatsApp is missing, the user gets a toast and a store page instead of a
					// chat.
					if (AppUtils.isAppInstalled(getContext(), "com.whatsapp")) {
						String phoneNumber = whatsappNumber;
						if (phoneNumber != null && !phoneNumber.equals("null")) {
							// The number is appended after a literal "+", so a stored value of 123
							// produces phone=+123; a stored value that already begins with "+"
							// would be sent with two.
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=+" + phoneNumber)));

						}
					} else {
						Toast.makeText(getContext(), R.string.contact_whatsapp_not_installed_msg, Toast.LENGTH_SHORT).show();
						// If no activity handles market URIs, startActivity throws, and the
						// exception is only logged.
						Uri uri = Uri.parse("market://details?id=com.whatsapp");
						Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
						try {
							startActivity(goToMarket);
						} catch (ActivityNotFoundException e) {
							Log.e(TAG, e.toString());
						}
					}
				}
			});
		} else {
			whatsapp_layout.setVisibility(View.GONE);
		}
		if (facebookUrl != null && !facebookUrl.equals("null") && !facebookUrl.equals("")) {
			facebook_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openFacebook(facebookUrl);
				}
			});
		} else {
			facebook_btn.setVisibility(View.GONE);
		}
		if (twitterUrl != null && !twitterUrl.equals("null") && !twitterUrl.equals("")) {
			twitter_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent;
					String link = twitterUrl;
					// commons-lang3 returns everything after the first "twitter.com/", so a link
					// ending in "twitter.com/abc" gives "abc", and a link without that text gives
					// an empty screen name.
					String username = org.apache.commons.lang3.StringUtils.substringAfter(link, "twitter.com/");
					if (AppUtils.isAppInstalled(getContext(), "com.twitter.android")) {
						try {
							// getPackageInfo throws NameNotFoundException when the package is
							// absent, which skips straight to the browser fallback.
							getActivity().getPackageManager().getPackageInfo("com.twitter.android", 0);
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + username));
							// The return skips the browser fallback only after the Twitter app was
							// started successfully.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
							return;
						} catch (ActivityNotFoundException |
								PackageManager.NameNotFoundException e) {
							Log.e(TAG, e.toString());
						}
					}
					// This is reached when the app is not installed, or when either exception
					// above was caught.
					callback.openUrl(link);
				}
			});
		} else {
			twitter_btn.setVisibility(View.GONE);
		}
		if (youtubeUrl != null && !youtubeUrl.equals("null") && !youtubeUrl.equals("")) {
			youtube_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String youtubeUrl = ContactFragment.this.youtubeUrl;
					if (youtubeUrl != null && !youtubeUrl.equals("null")) {
						callback.openUrl(youtubeUrl);
					}
				}
			});
		} else {
			youtube_btn.setVisibility(View.GONE);
		}
		if (instagramUrl != null && !instagramUrl.equals("null") && !instagramUrl.equals("")) {
			instagram_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (AppUtils.isAppInstalled(getContext(), "com.instagram.android")) {
						// The stored link itself is used as the intent data, and setPackage limits
						// the resolution to the Instagram app.
						Uri uri = Uri.parse(instagramUrl);
						Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);
						instagramIntent.setPackage("com.instagram.android");
						try {
							startActivity(instagramIntent);
							return;
						} catch (ActivityNotFoundException ignored) {
						}
					}
					callback.openUrl(instagramUrl);
				}
			});
		} else {
			instagram_btn.setVisibility(View.GONE);
		}
		// This repeats the four usability tests, so the "follow" label is tinted when at least one
		// social button stays visible.
		if ((facebookUrl != null && !facebookUrl.equals("null") && !facebookUrl.equals(""))
				|| (twitterUrl != null && !twitterUrl.equals("null") && !twitterUrl.equals(""))
				|| (youtubeUrl != null && !youtubeUrl.equals("null") && !youtubeUrl.equals(""))
				|| (instagramUrl != null && !instagramUrl.equals("null") && !instagramUrl.equals(""))) {
			final AppCompatTextView tv_follow = rootView.findViewById(R.id.contact_follow_text_view);
			tv_follow.setTextColor(MainActivity.iconColor);
		} else {
			// INVISIBLE hides the socials block but keeps its space in the layout, unlike the GONE
			// used for single rows.
			socials_layout.setVisibility(View.INVISIBLE);
		}
		return rootView;
	}


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must implement RadioTelveniaInterface, because every browser fallback goes
		// through callback.
		if (context instanceof RadioTelveniaInterface) {
			callback = (RadioTelveniaInterface) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement RadioTelveniaInterface");
		}
	}

	/**
	 * getApplicationInfo throws NameNotFoundException when Facebook is not installed, and that
	 * leads to the same browser fallback as a disabled app.
	 */
	public void openFacebook(String url) {
		try {
			boolean enabled = getContext().getPackageManager().getApplicationInfo("com.facebook.katana", 0).enabled;
			if (enabled) {
				String facebookURL = "fb://facewebmodal/f?href=" + url;
				Uri uri = Uri.parse(facebookURL);
				Intent fb = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(fb);
			} else {
				callback.openUrl(url);
			}
		} catch (PackageManager.NameNotFoundException e) {
			callback.openUrl(url);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropping the host reference keeps the detached fragment from holding the activity.
		callback = null;

	}
}
