package com.telvenia.radioxdevel.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.ProgressBar;

import com.telvenia.radioxdevel.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Static helpers shared by the activity and the fragments: colours, sizes, network and package
 * checks, day names, bitmaps and image sharing.
 */
public class AppUtils {

    public static final String TAG = "AppUtils";

    /**
     * Day keys of the schedule, in Calendar order (Calendar.SUNDAY is 1).
     */
    private static final String[] DAY_KEYS = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};

    /**
     * Multiplies the red, green and blue parts of a colour by factor (below 1 darker, above 1
     * lighter), each capped at 255. The alpha stays.
     */
    public static int adjustColor(int color, float factor) {
        int red = Math.min(255, Math.round(Color.red(color) * factor));
        int green = Math.min(255, Math.round(Color.green(color) * factor));
        int blue = Math.min(255, Math.round(Color.blue(color) * factor));
        return Color.argb(Color.alpha(color), red, green, blue);
    }

    /**
     * Density-independent pixels to pixels on this screen.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Tints the progress part and the background part of a horizontal progress bar.
     */
    public static void setProgressBarColors(ProgressBar progressBar, int color, int backgroundColor) {
        progressBar.setProgressTintList(ColorStateList.valueOf(color));
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(backgroundColor));
    }

    /**
     * Background of a menu card in the theme's card colour, darker while pressed.
     */
    public static Drawable createCardBackground() {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(adjustColor(MainActivity.sLayoutBackgroundColorLight, 0.8f)));
        background.addState(new int[]{},
                new ColorDrawable(MainActivity.sLayoutBackgroundColorLight));
        return background;
    }

    /**
     * True when the device has a connected network.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * True when the app with this package name is installed.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The day name, in the device's language, of a schedule day key ("mon" .. "sun").
     */
    public static String getDayName(Context context, String dayKey) {
        int day = Arrays.asList(DAY_KEYS).indexOf(dayKey) + Calendar.SUNDAY;
        return new DateFormatSymbols(context.getResources().getConfiguration().locale).getWeekdays()[day];
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Shares the image with the text shareUrl through the apps the user picks. The image is written
     * to the cache and handed on through the app's FileProvider.
     */
    public static void shareImage(Context context, Bitmap bitmap, String shareUrl) {
        File file = new File(context.getCacheDir(), "share.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            return;
        }
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent shareIntent = new Intent(Intent.ACTION_SEND)
                .setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_TEXT, shareUrl)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(shareIntent, null));
    }
}
