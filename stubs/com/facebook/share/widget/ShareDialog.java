/*
 * Stand-in for the Facebook share SDK's ShareDialog (the SDK is a sign-in and sharing service that
 * is not rebuilt here). It hands the content to the Facebook app (com.facebook.katana) with an
 * ACTION_SEND intent: the first photo as a PNG in the cache dir, shared through the app's
 * FileProvider, and the hashtag as the text. Without the Facebook app, startActivity throws
 * ActivityNotFoundException.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.facebook.share.model.ShareContent;
import com.facebook.share.model.SharePhotoContent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareDialog {

    private static final String TAG = "ShareDialog";
    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    public enum Mode {
        AUTOMATIC
    }

    private final Context context;

    public ShareDialog(Activity activity) {
        this.context = activity;
    }

    public static void show(Fragment fragment, ShareContent shareContent) {
        new ShareDialog(fragment.getActivity()).show(shareContent, Mode.AUTOMATIC);
    }

    public void show(ShareContent content, Mode mode) {
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(FACEBOOK_PACKAGE).setType("text/plain");
        if (content.getShareHashtag() != null) {
            intent.putExtra(Intent.EXTRA_TEXT, content.getShareHashtag().getHashtag());
        }
        if (content instanceof SharePhotoContent && !((SharePhotoContent) content).getPhotos().isEmpty()) {
            Bitmap bitmap = ((SharePhotoContent) content).getPhotos().get(0).getBitmap();
            File file = new File(context.getCacheDir(), "facebook_share.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                Log.e(TAG, e.toString());
                return;
            }
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            intent.setType("image/png")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        context.startActivity(intent);
    }
}
