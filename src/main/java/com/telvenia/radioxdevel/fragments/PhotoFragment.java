/*
 * Produces a photo with a logo stamped on it and offers to save or share it. onCreate builds a
 * PhotoUtils bound to this fragment. onCreateView wires the views and starts a capture at once
 * when the host reports the media tab as current. The camera or gallery result arrives in
 * onActivityResult, which stamps the logo into bitmap. The click handlers, the dialogs and
 * onResume share bitmap, savedImageHash and saved: save is offered only for a bitmap whose
 * generation id differs from the last saved one, and share whenever a bitmap exists.
 */
package com.telvenia.radioxdevel.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.RadioTelveniaInterface;
import com.telvenia.radioxdevel.utils.AppUtils;
import com.telvenia.radioxdevel.utils.PhotoUtils;

import java.io.File;
import java.util.Objects;

import it.mitology.mobile.R;

/**
 * Takes or picks a photo, stamps a logo on it, and lets it be saved to the gallery or shared. The
 * hosting context must implement RadioTelveniaInterface.
 */
public class PhotoFragment extends Fragment{

    public static final String TAG = "PhotoFragment";

    private String imageName;
    private String imageCaption;

    private RadioTelveniaInterface listener;
    View rootView;
    AppCompatImageView photoView;
    AppCompatImageView iconView;
    AppCompatImageButton takeButton;
    AppCompatImageButton saveButton;
    AppCompatImageButton shareButton;
    Bitmap bitmap;
    PhotoUtils photoUtils;
    /**
     * Generation id of the bitmap last written to the gallery; compared with
     * bitmap.getGenerationId() to tell whether the current image is already saved.
     */
    Integer savedImageHash;
    File savedFile;
    /**
     * Read from the application in onCreateView; used as the Facebook hashtag and passed along
     * when sharing with other apps.
     */
    String shareUrl;
    /**
     * True once the current bitmap is saved and null until setSaveEnabled first runs; the dialogs
     * and the snackbar unbox it, so they depend on an earlier setSaveEnabled call such as the one
     * in onResume.
     */
    Boolean saved;


    public PhotoFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        rootView = inflater.inflate(R.layout.fragment_photo, container, false);
        shareUrl = RadioTelveniaApplication.getInstance().getShareUrl();
        photoView = (AppCompatImageView) rootView.findViewById(R.id.photo_image_view);
        iconView = (AppCompatImageView) rootView.findViewById(R.id.photo_icon_image_view);
        takeButton = (AppCompatImageButton) rootView.findViewById(R.id.photo_take_imagebutton);
        saveButton = (AppCompatImageButton) rootView.findViewById(R.id.photo_save_imagebutton);
        shareButton = (AppCompatImageButton) rootView.findViewById(R.id.photo_share_imagebutton);

        // Tapping the photo area starts a capture when there is no photo yet, and otherwise opens
        // the options dialog.
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bitmap == null){
                    photoUtils.takePhoto();
                } else {
                    showPhotoOptions();
                }
            }
        });

        takeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoUtils.takePhoto();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePhoto();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareOptions();
            }
        });

        // Starts a capture as soon as the view is built when the host's current tab is the media
        // tab; listener was set in onAttach, which runs before this.
        if (listener.getCurrentTab() == MainActivity.mediaTab){
            photoUtils.takePhoto();
        }

        return rootView;
    }

    private void showPhotoOptions() {

        if (bitmap == null){
            return;
        }

        // The first entry depends on the save state: when isSaved is true it opens the saved file
        // in the gallery, and otherwise it saves the photo, matching case 0 below.
        final String[] items = new String[]{getString(isSaved() ? R.string.photo_dialog_diplay_in_galley : R.string.photo_dialog_save_into_gallery),
                                             getString(R.string.photo_dialog_share_on_facebook),
                                             getString(R.string.photo_dialog_share_with_other)};

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Objects.requireNonNull(getContext()));
        builder.setTitle(R.string.photo_dialog_image_option_title)
                .setIcon(R.mipmap.ic_launcher)
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index into items, so the case numbers must follow the order
                        // of the array above.
                        switch (which) {
                            case 0:
                                if (isSaved()){
                                    PhotoUtils.openInGallery(getContext(), savedFile);
                                } else {
                                    savePhoto();
                                }
                                break;
                            case 1:
                                shareToFacebook();
                                break;
                            case 2:
                                AppUtils.shareImage(getContext(), bitmap, shareUrl);
                                break;
                            default:
                                dialog.cancel();
                        }
                    }
                });
        builder.create().show();
    }

    private void showShareOptions() {

        if (bitmap == null){
            return;
        }

        // The same choices as the photo options without the gallery entry, so here Facebook is
        // index 0 and other apps are index 1.
        final String[] items = new String[]{getString(R.string.photo_dialog_share_on_facebook),
                getString(R.string.photo_dialog_share_with_other)};

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Objects.requireNonNull(getContext()));
        builder.setTitle(R.string.photo_dialog_image_option_title)
                .setIcon(R.mipmap.ic_launcher)
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                shareToFacebook();
                                break;
                            case 1:
                                AppUtils.shareImage(getContext(), bitmap, shareUrl);
                                break;
                            default:
                                dialog.cancel();
                        }
                    }
                });
        builder.create().show();
    }


    private Boolean isSaved(){
        return saved;
    }

    /**
     * Save is disabled exactly when the photo counts as saved, so this one call keeps the button's
     * clickability, its tint and the saved flag in step.
     */
    private void setSaveEnabled(Boolean enabled){
        saveButton.setClickable(enabled);
        saveButton.setColorFilter(ContextCompat.getColor(getContext(), enabled ? R.color.white : R.color.grey), PorterDuff.Mode.SRC_IN);
        saved = !enabled;
    }

    private void setShareEnabled(Boolean enabled){
        shareButton.setClickable(enabled);
        shareButton.setColorFilter(ContextCompat.getColor(getContext(), enabled ? R.color.white : R.color.grey), PorterDuff.Mode.SRC_IN);
        // The placeholder icon shows only while sharing is off, which is while there is no photo.
        iconView.setVisibility(enabled ? View.GONE : View.VISIBLE);
    }

    private void savePhoto() {

        // Returns without writing when there is no photo or when this same bitmap was already
        // saved, so repeated taps do not add duplicate gallery copies.
        if (bitmap == null || (savedImageHash != null && bitmap.getGenerationId() == savedImageHash)) {
            return;
        }

        savedFile = PhotoUtils.saveToGallery(bitmap, getContext());
        // Recording the generation id lets onResume and later calls recognise this bitmap as
        // saved; a bitmap with a different id is treated as unsaved.
        savedImageHash = bitmap.getGenerationId();

        setSaveEnabled(false);

        Snackbar.make(rootView, R.string.photo_saved_snack_msg, Snackbar.LENGTH_SHORT)
                .setAction(R.string.photo_saved_snack_action_msg, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The action opens the gallery only while the photo still counts as saved
                        // when the user taps it.
                        if (isSaved()){
                            PhotoUtils.openInGallery(getContext(), savedFile);
                        }
                    }
                })
                .show();
    }

    public static PhotoFragment newInstance(){
        return new PhotoFragment();
    }

    private void shareToFacebook() {

        // Shares only when the Facebook app package is installed; otherwise it shows a message and
        // opens that app's page in the store app.
        if (AppUtils.isAppInstalled(getContext(), "com.facebook.katana")) {
            if (bitmap != null) {
                SharePhoto content = new SharePhoto.Builder().setBitmap(bitmap).build();
                // shareUrl is sent as the post's hashtag.
                ShareDialog.show(this, new SharePhotoContent.Builder().addPhoto(content).setShareHashtag(new ShareHashtag.Builder().setHashtag(shareUrl).build()).build());
            }
        } else {
            Toast.makeText(getContext(), R.string.contact_facebook_not_installed_msg, Toast.LENGTH_SHORT).show();
            Uri marketUri = Uri.parse("market://details?id=com.facebook.katana");
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            // A device with no app that handles market URIs throws ActivityNotFoundException,
            // which is only logged.
            try {
                startActivity(marketIntent);
            } catch (ActivityNotFoundException e){
                Log.e(TAG, e.toString());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Cancelled results and other request codes leave the current photo and the button states
        // unchanged.
        if ((requestCode == PhotoUtils.CAMERA_REQUEST_CODE || requestCode == PhotoUtils.GALLERY_REQUEST_CODE) && resultCode == Activity.RESULT_OK) {
            PhotoUtils.PhotoResult photoResult = photoUtils.getPhotoResult(requestCode, Activity.RESULT_OK, intent);
            Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.media_photo_logo);

            // Scale the logo to the photo width, or to 70% of it for landscape photos
            double scaleFactor = (double)photoResult.getBitmap().getWidth() > (double)photoResult.getBitmap().getHeight() ? .7 : 1;
            // resizeFactor is the logo width divided by the target width, so dividing both logo
            // sides by it gives a logo of the target width with its aspect ratio kept. For
            // example, a 4000x3000 photo is landscape, so the target width is 2800; a 500x200 logo
            // then gives a resizeFactor of about 0.179 and a scaled logo of about 2800x1120. A
            // square photo is not wider than tall, so it gets the full width.
            double resizeFactor = (double)logoBitmap.getWidth() / ((double)photoResult.getBitmap().getWidth() * scaleFactor);
            int destWidth = (int)((double)logoBitmap.getWidth() / resizeFactor);
            int destHeight = (int)((double)logoBitmap.getHeight() / resizeFactor);
            // The false filter flag scales without bilinear filtering.
            logoBitmap = Bitmap.createScaledBitmap(logoBitmap, destWidth, destHeight, false);

            // bitmap now holds the stamped image, which the save and share actions use; enabling
            // save marks it as not yet saved.
            bitmap = PhotoUtils.overlayLogo(photoResult.getBitmap(), logoBitmap);
            photoView.setImageBitmap(bitmap);
            setSaveEnabled(true);
            setShareEnabled(true);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface stops the attach with a RuntimeException; listener supplies
        // the current tab in onCreateView.
        if (context instanceof RadioTelveniaInterface) {
            listener = (RadioTelveniaInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);

        if (getArguments() != null) {
            imageName = getArguments().getString("param1");
            imageCaption = getArguments().getString("param2");
        }

        // Created here, before onCreateView, because the click handlers and the automatic capture
        // there call into it; onActivityResult accepts only its camera and gallery request codes.
        photoUtils = new PhotoUtils(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputes the button states from bitmap and savedImageHash so they match after the view
        // is rebuilt; this also sets saved before any dialog reads it.
        setSaveEnabled(bitmap != null && (savedImageHash == null || bitmap.getGenerationId() != savedImageHash));
        setShareEnabled(bitmap != null);
        ((AppCompatImageButton)getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.VISIBLE);
        ((AppCompatTextView)getActivity().findViewById(R.id.main_textview_title)).setText(R.string.tab_media_name);
    }

    /**
     * Hides the activity's back button that onResume showed.
     */
    @Override
    public void onPause() {
        super.onPause();
        ((AppCompatImageButton)getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.GONE);
    }

}
