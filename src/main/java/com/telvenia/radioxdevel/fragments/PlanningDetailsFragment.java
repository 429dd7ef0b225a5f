/*
 * Shows one schedule entry for a single weekday and lets the user set a reminder for it.
 * newInstance packs the PlanningItem and day key into the arguments, and onCreate reads them back
 * and registers the notification channel. onCreateView fills the chosen layout and starts two
 * Picasso loads: one paints the cover view, and the other keeps a bitmap in coverBitmap for the
 * notification. Tapping the note card opens a confirm dialog. On OK, buildNotification makes the
 * notification, and scheduleNotification hands it to AlarmManager as a broadcast to
 * PlanningNotificationPublisher, timed for the next occurrence of that weekday and start time.
 */
package com.telvenia.radioxdevel.fragments;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.NotificationPlayerActivity;
import com.telvenia.radioxdevel.PlanningNotificationPublisher;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.RadioTelveniaInterface;
import com.telvenia.radioxdevel.model.PlanningItem;
import com.telvenia.radioxdevel.utils.AppUtils;

import java.util.Calendar;

import it.mitology.mobile.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link PlanningDetailsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PlanningDetailsFragment extends Fragment {

    /**
     * Labels every log line written by this fragment.
     */
    public static final String TAG = "PlanningDetailsFragment";
    /**
     * Bundle keys under which newInstance stores the PlanningItem and the day key, and from which
     * onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Day key such as "mon" or "sun"; scheduleNotification maps it to a weekday, and
     * AppUtils.getDayName turns it into the displayed day name.
     */
    private String dateString;
    private CardView noteCardView;
    private AppCompatTextView noteTextView;
    private AppCompatTextView titleTextView;
    /**
     * Set later, either by the Picasso target or by the fallback in onCreateView; while it is
     * still null, the reminder is built without a large icon.
     */
    Bitmap coverBitmap;
    private Target target; // Picasso holds its targets weakly, so the fragment keeps this one
    private AppCompatTextView dateRangeTextView;
    private AppCompatTextView descriptionTextView;
    /**
     * Read from the arguments in onCreate; onCreateView, the dialog and the reminder all
     * dereference it, so the fragment has to be created through newInstance.
     */
    private PlanningItem planningItem;
    /**
     * Host activity, set in onAttach and cleared in onDetach.
     */
    private RadioTelveniaInterface listener;
    /**
     * Kept so scheduleNotification can anchor its Snackbar to this fragment's view.
     */
    private View rootView;
    private AppCompatImageView coverImageView;
    /**
     * Planning layout type from the app config, read again each time the view is created.
     */
    Integer layoutVariant;

    /**
     * Builds the reminder that the scheduled alarm shows. The channel id must stay equal to the
     * one registered in createNotificationChannel, or the notification is not shown on API 26 and
     * later. Tapping the notification opens NotificationPlayerActivity.
     */
    private Notification buildNotification(String title, String description, Bitmap planningCoverBitmap) {
        // Request code 0 with FLAG_UPDATE_CURRENT means every reminder built here shares one
        // content PendingIntent, and its extras are updated in place.
        Intent dismissIntent = new Intent(getContext(), NotificationPlayerActivity.class);
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(getContext(), 0, dismissIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // For a title Morning Show, the content title is the name in double quotes, a space, then
        // the planning_content_title string.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), "planning_notification_443")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setColor(MainActivity.sPrimaryColor)
                .setContentIntent(notificationPendingIntent)
                .setContentTitle("\"" + title + "\" " + getString(R.string.planning_content_title))
                .setContentText(description)
                .setSmallIcon(R.drawable.ic_notifications_black_24dp);

        // If the dialog is confirmed before the Picasso target has delivered, this is null and the
        // notification keeps only the small icon; otherwise the cover is scaled to 128 by 128 by
        // AppUtils.resizeBitmap.
        if (planningCoverBitmap != null){
            builder.setLargeIcon(AppUtils.resizeBitmap(planningCoverBitmap, 128, 128));
        }

        return builder.build();
    }

    /**
     * Both values go into the arguments Bundle so they come back when the system re-creates the
     * fragment, which is why PlanningItem is stored as a Serializable.
     */
    public static PlanningDetailsFragment newInstance(PlanningItem planningItem, String dateString) {
        PlanningDetailsFragment fragment = new PlanningDetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, planningItem);
        args.putString(ARG_PARAM2, dateString);
        fragment.setArguments(args);
        return fragment;
    }

    public PlanningDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * Turns the day key and an "HH:mm" start time into a wall-clock instant, registers a one-shot
     * RTC_WAKEUP alarm that broadcasts the prebuilt notification, and confirms with a Snackbar.
     */
    private void scheduleNotification(Notification notification, String time, String dateString) {

        Intent notificationIntent = new Intent(getContext(), PlanningNotificationPublisher.class);
        // Every reminder carries notification id 1, and the Notification itself travels to
        // PlanningNotificationPublisher as a Parcelable extra.
        notificationIntent.putExtra("notification-id", 1);
        notificationIntent.putExtra("notification", notification);
        // The request code follows the show's day and start time, so a reminder for another show
        // adds an alarm of its own, and one for the same show replaces its earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), (dateString + time).hashCode(), notificationIntent, PendingIntent
                .FLAG_UPDATE_CURRENT);

        int dayDiff;
        Integer dayOffset;

        // dayDiff becomes the Calendar.DAY_OF_WEEK value of the target day (Sunday 1, Monday 2, up
        // to Friday 6); Saturday gets 0, the day before Sunday in the same week, and an unknown
        // key gets -1.
        switch (dateString) {
            case "mon": dayDiff = 2;
                break;
            case "tue": dayDiff = 3;
                break;
            case "wed": dayDiff = 4;
                break;
            case "thu": dayDiff = 5;
                break;
            case "fri": dayDiff = 6;
                break;
            case "sat": dayDiff = 0;
                break;
            case "sun": dayDiff = 1;
                break;
            default: dayDiff = -1;
        }

        // Offset subtracted together with the current day of week when moving the calendar
        switch (dayDiff) {
            case 0: dayOffset = 0;
                break;
            case 1: dayOffset = -1;
                break;
            case 2: dayOffset = -2;
                break;
            case 3: dayOffset = -3;
                break;
            case 4: dayOffset = -4;
                break;
            case 5: dayOffset = -5;
                break;
            case 6: dayOffset = -6;
                break;
            // Each known key ends up with dayOffset equal to -dayDiff; an unknown key falls back
            // to -2, which is Monday's value.
            default: dayOffset = -2;
        }

        Log.d(TAG, "scheduleNotification daykey " + dateString + " dayOffset " + dayOffset);

        // time needs a colon with a numeric hour and minute, as in "20:30"; without a colon
        // timeParts[1] does not exist, and the log line below throws.
        String[] timeParts = time.split(":");
        Log.d(TAG, "scheduleNotification separatedHour " + timeParts[0] + " " + timeParts[1]);

        Calendar calendar = Calendar.getInstance();
        // Adds dayDiff minus today's DAY_OF_WEEK in days, which lands on the target weekday of the
        // current Sunday-to-Saturday week. For example, on a Wednesday (4), key "mon" adds 2 - 4 =
        // -2 days to reach this week's Monday, and "sat" adds 0 - 4 = -4 to reach last Saturday.
        calendar.add(Calendar.DAY_OF_WEEK, - (calendar.get(Calendar.DAY_OF_WEEK) + dayOffset));
        // "20:30" gives 20:30:00.000 on that day; seconds and milliseconds are zeroed so the alarm
        // falls exactly on the minute.
        calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(timeParts[0]));
        calendar.set(Calendar.MINUTE, Integer.valueOf(timeParts[1]));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        Long futureInMillis = calendar.getTimeInMillis();
        // A target that is already past is pushed ahead a calendar week at a time, at the same
        // local time across a daylight-saving change, until it lies in the future.
        while (futureInMillis - System.currentTimeMillis() < 0){
            Log.d(TAG, "scheduleNotification add timer " + futureInMillis);
            // Continuing the Wednesday example, both the Monday and the Saturday targets are past,
            // so each moves one week ahead to the coming Monday and Saturday; a target later today
            // stays unchanged.
            calendar.add(Calendar.WEEK_OF_YEAR, 1);
            futureInMillis = calendar.getTimeInMillis();
        }

        Log.d(TAG, "scheduleNotification " + futureInMillis);
        Log.d(TAG, "scheduleNotification current " + System.currentTimeMillis());
        Log.d(TAG, "scheduleNotification diff " + (futureInMillis - System.currentTimeMillis()));

        // Uses the host activity's AlarmManager, so getActivity() must be non-null and this runs
        // only while the fragment is attached.
        AlarmManager alarmManager = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);

        Snackbar.make(rootView, R
                .string.get_notified_snackbar_msg, Snackbar.LENGTH_SHORT)
                .setAction("Action", null).show();

    }

    /**
     * The OK handler reads planningItem, coverBitmap and dateString at click time, so a cover that
     * finished loading while the dialog was open is still used.
     */
    private void showNotificationDialog(String planningTitle){

        new AlertDialog.Builder(getContext())
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.get_notified_dialog_msg, planningTitle))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        scheduleNotification(buildNotification(
                                planningItem.title, planningItem.summary, coverBitmap
                        ), planningItem.startTime, dateString);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        dialog.cancel();
                    }
                }).create().show();
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.app_name);
            String id = "planning_notification_443";
            String description = "";
            // On API 26 and later this channel importance governs how the reminder alerts; the
            // builder's PRIORITY_HIGH applies only on older versions.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getActivity().getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * layoutVariant 1 and 2 select the two planning detail layouts, and any other value keeps
     * fragment_dashboard. All six views are then looked up by the same ids in whichever layout was
     * inflated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        layoutVariant = RadioTelveniaApplication.getAppConfig().planningLayoutType;
        int layoutId = R.layout.fragment_dashboard;

        switch (layoutVariant) {
            case 1: layoutId = R.layout.fragment_planning_details;
                break;
            case 2: layoutId = R.layout.fragment_planning_details_2;
                break;
        }

        rootView = inflater.inflate(layoutId, container, false);

        coverImageView = rootView.findViewById(R.id.planning_details_cover_imageview);
        titleTextView = rootView.findViewById(R.id.planning_details_title_textview);
        dateRangeTextView = rootView.findViewById(R.id.planning_details_date_range_textview);
        descriptionTextView = rootView.findViewById(R.id.planning_details_description_textview);
        noteCardView = rootView.findViewById(R.id.planning_details_note_cardview);
        noteTextView = rootView.findViewById(R.id.planning_details_note_textview);
        // Receives the bitmap used only for the notification icon; the failure and placeholder
        // callbacks leave coverBitmap as it is.
        target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                coverBitmap = bitmap;
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        // Paints the visible cover from coverImageUrl; if Picasso rejects the URL with
        // IllegalArgumentException, the application's default cover bitmap is shown instead.
        try {
            Picasso.with(getContext())
                    .load(planningItem.coverImageUrl)
                    .into(coverImageView);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.toString());
            coverImageView.setImageBitmap(RadioTelveniaApplication.getInstance().getDefaultCoverBitmap());
        }
        // A second load, this time of imageUrl, fills coverBitmap through target; if Picasso
        // rejects that URL, the launcher icon is decoded as the fallback notification icon.
        try {
            Picasso.with(getContext())
                    .load(planningItem.imageUrl)
                    .into(target);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.toString());
            coverBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        }



        titleTextView.setText(planningItem.title);
        // The range is formatted from the day name for dateString and the item's start and end
        // times.
        dateRangeTextView.setText(getString(R.string.planning_details_date_range, AppUtils.getDayName(getContext(), dateString), planningItem.startTime, planningItem.endTime));
        descriptionTextView.setText(planningItem.description);

        // Colours come from MainActivity's static theme fields, so they take whatever values those
        // fields hold when the view is built.
        dateRangeTextView.setTextColor(MainActivity.iconColor);
        descriptionTextView.setTextColor(MainActivity.iconColor);

        noteTextView.setBackgroundColor(MainActivity.sLayoutBackgroundColorLight);
        noteTextView.setTextColor(MainActivity.dividerColor);

        // Tapping the note card is the only way into the reminder dialog.
        noteCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showNotificationDialog(planningItem.title);

            }
        });
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement RadioTelveniaInterface; any other host fails at attach
        // time.
        if (context instanceof RadioTelveniaInterface) {
            listener = (RadioTelveniaInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioTelveniaInterface");
        }
    }

    /**
     * Each time the fragment resumes, it shows the host activity's back button and sets the title
     * to the planning string; the host layout must contain both ids.
     */
    @Override
    public void onResume(){
        super.onResume();
        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.VISIBLE);
        ((AppCompatTextView)getActivity().findViewById(R.id.main_textview_title)).setText(R.string.planning);
    }


    /**
     * Restores the item and day key written by newInstance; without arguments both stay null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            planningItem = (PlanningItem)getArguments().getSerializable(ARG_PARAM1);
            dateString = getArguments().getString(ARG_PARAM2);
        }
        // Runs on every creation; creating a channel whose id already exists leaves the existing
        // channel as it is.
        createNotificationChannel();
    }

    @Override
    public void onDetach() {
        // Dropping the host reference keeps a detached fragment from holding on to the activity.
        super.onDetach();
        listener = null;
    }
}
