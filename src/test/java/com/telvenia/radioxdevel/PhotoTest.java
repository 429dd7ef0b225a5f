/*
 * Runs the app's photo feature end to end under Robolectric. The media tab's photo card opens a
 * source dialog, the gallery choice starts an ACTION_GET_CONTENT pick, and the test answers it
 * with a PNG it writes itself. It then checks pixels of the shown picture, the file the save
 * button writes, and the intents the share dialog starts with and without a Facebook package
 * installed. assertSharesPicture decodes a shared picture through the content resolver to confirm
 * it has the photo's width.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

import it.mitology.mobile.R;

/**
 * Native graphics mode makes bitmaps hold real pixels, which the getPixel and decode checks need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {

    @Rule public ServerRule server = new ServerRule();

    /**
     * Media tab -> photo card -> pick from the gallery -> the picture shows with the logo at its
     * bottom -> save to the gallery -> share on Facebook (its store page without the app, the
     * Facebook app with it) and with other apps.
     */
    @Test
    public void photo() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity screen = shadowOf(activity);
        ((TabLayout) activity.findViewById(R.id.tbl)).getTabAt(MainActivity.mediaTab).select();
        Launcher.run(Duration.ofMillis(300));
        activity.findViewById(R.id.media_photo_card_view).performClick();
        Launcher.run(Duration.ofMillis(300));
        AlertDialog source = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the source dialog is the one that starts the gallery pick asserted below.
        shadowOf(source.getListView()).performItemClick(1);
        Launcher.run(Duration.ofMillis(100));
        ShadowActivity.IntentForResult pick = screen.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

        // A 600 by 400 picture in one solid green, so any pixel away from the logo must read back
        // as that green, and the width 600 identifies the photo in every later check.
        Bitmap picture = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(0, 200, 0));
        File file = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Hands the file's Uri back as the pick's result, as a gallery would, against the same
        // intent the activity started.
        screen.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Launcher.run(Duration.ofMillis(300));
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.photo_image_view)).getDrawable()).getBitmap();
        Bitmap logo = BitmapFactory.decodeResource(activity.getResources(), R.drawable.media_photo_logo);
        assertEquals(600, shown.getWidth());
        assertEquals(Color.rgb(0, 200, 0), shown.getPixel(300, 100));
        // Compares the middle column's pixel 42 rows above the bottom edge, row 358, with the
        // centre pixel of the logo resource.
        assertEquals(logo.getPixel(logo.getWidth() / 2, logo.getHeight() / 2), shown.getPixel(300, 400 - 42));

        activity.findViewById(R.id.photo_save_imagebutton).performClick();
        Launcher.run(Duration.ofMillis(300));
        // The save writes into the app's external Pictures directory, which must then hold exactly
        // one file that decodes at the photo's width.
        File[] saved = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        assertEquals(600, BitmapFactory.decodeStream(new FileInputStream(saved[0])).getWidth());
        // After saving, the button stops being clickable, and the "Photo saved" text must be
        // shown, as found by ScheduleTest.shows.
        assertFalse(activity.findViewById(R.id.photo_save_imagebutton).isClickable());
        assertTrue(ScheduleTest.shows(activity.getWindow().getDecorView(), "Photo saved"));

        activity.findViewById(R.id.photo_share_imagebutton).performClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        // Without the Facebook package installed, the Facebook choice opens its store page through
        // a market: Uri.
        assertEquals("market://details?id=com.facebook.katana", screen.getNextStartedActivity().getDataString());

        // Installing a bare PackageInfo with that package name in the shadow package manager is
        // enough for the same choice to send to the app instead, with the share URL as text.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        activity.findViewById(R.id.photo_share_imagebutton).performClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        Intent toFacebook = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, toFacebook.getAction());
        assertEquals("com.facebook.katana", toFacebook.getPackage());
        assertEquals(RadioTelveniaApplication.getInstance().getShareUrl(), toFacebook.getStringExtra(Intent.EXTRA_TEXT));
        assertSharesPicture(activity, toFacebook);

        activity.findViewById(R.id.photo_share_imagebutton).performClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        // Choice 1 wraps the send intent in a system chooser; the wrapped intent, read from
        // EXTRA_INTENT, must carry the same picture.
        Intent chooser = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertSharesPicture(activity, (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT));
    }

    /** The intent hands on a picture the size of the photo. */
    private static void assertSharesPicture(Activity activity, Intent intent) throws Exception {
        // A missing EXTRA_STREAM fails at assertNotNull; otherwise the Uri is opened through the
        // content resolver and decoded, and only its width is compared.
        Uri picture = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(picture);
        assertEquals(600, BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(picture)).getWidth());
    }
}
