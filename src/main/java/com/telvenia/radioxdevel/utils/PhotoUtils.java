package com.telvenia.radioxdevel.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import it.mitology.mobile.R;

/**
 * Takes a photo with the camera or picks one from the gallery for a fragment, which receives the
 * result in its onActivityResult; puts a logo over a photo, saves it and opens it in the gallery.
 */
public class PhotoUtils {

    public static final String TAG = "PhotoUtils";

    // A support Fragment accepts only request codes that fit in 16 bits
    public static final int CAMERA_REQUEST_CODE = 1001;
    public static final int GALLERY_REQUEST_CODE = 1002;

    // Neither side of a photo is decoded larger than this
    private static final int MAX_SIZE = 2048;

    private Fragment fragment;

    public PhotoUtils(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Asks whether to use the camera or the gallery, then starts the chosen one through the
     * fragment. The camera writes the photo to a file in the cache dir.
     */
    public void takePhoto() {
        final Context context = fragment.getContext();
        String[] items = new String[]{context.getString(R.string.photo_dialog_take_photo),
                context.getString(R.string.photo_dialog_pick_from_gallery)};

        new AlertDialog.Builder(context)
                .setTitle(R.string.photo_dialog_image_option_title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            Uri uri = FileProvider.getUriForFile(context,
                                    context.getPackageName() + ".fileprovider", cameraFile(context));
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                    .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            fragment.startActivityForResult(intent, CAMERA_REQUEST_CODE);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                            fragment.startActivityForResult(intent, GALLERY_REQUEST_CODE);
                        }
                    }
                })
                .create().show();
    }

    /**
     * Reads the photo of a result: the camera's file, or the picture the gallery points at.
     */
    public PhotoResult getPhotoResult(int requestCode, int resultCode, Intent data) {
        Context context = fragment.getContext();
        Uri uri = requestCode == CAMERA_REQUEST_CODE ? Uri.fromFile(cameraFile(context)) : data.getData();
        Log.d(TAG, "getPhotoResult " + resultCode + " " + uri);
        return new PhotoResult(decode(context, uri));
    }

    private static File cameraFile(Context context) {
        return new File(context.getCacheDir(), "camera_photo.jpg");
    }

    /**
     * Decodes a picture, halving its size until it fits in MAX_SIZE. Null when it cannot be read.
     */
    private static Bitmap decode(Context context, Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIZE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            return null;
        }
    }

    /**
     * Draws the logo over the bottom of the photo, centred, on a copy of the photo.
     */
    public static Bitmap overlayLogo(Bitmap photo, Bitmap logo) {
        Bitmap result = photo.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(logo, (result.getWidth() - logo.getWidth()) / 2f, result.getHeight() - logo.getHeight(), null);
        return result;
    }

    /**
     * Saves the bitmap as a JPEG in the app's pictures dir and tells the media scanner about it.
     *
     * @return the file written, null when it could not be written
     */
    public static File saveToGallery(Bitmap bitmap, Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File file = new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            return null;
        }
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
        return file;
    }

    /**
     * Opens a saved photo in the gallery (any app that views images).
     */
    public static void openInGallery(Context context, File file) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "image/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    /**
     * The photo a result brought.
     */
    public static class PhotoResult {

        private Bitmap bitmap;

        PhotoResult(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }
}
