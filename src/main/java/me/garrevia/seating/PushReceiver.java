package me.garrevia.seating;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.garrevia.seating.Activities.Home;
import me.garrevia.seating.FragmentsActivityHome.ChatFragment;

import org.json.JSONObject;

/**
 * Receives push broadcasts and turns them into system notifications. onReceive parses the JSON in
 * the com.parse.Data extra, switches on its action string, and passes the alert text and actionId
 * to launchIntent, which builds a notification that opens Home with those values as extras. Each
 * posted id comes from the shared static counter and goes into one of three static lists by
 * category, so the clearNotifications methods can cancel chat, event or user notifications as a
 * group. New-message pushes are first offered to ChatFragment while Home is in the foreground.
 */
public class PushReceiver extends BroadcastReceiver {

    /**
     * These strings must match the action field sent in the push payload; the switch in onReceive
     * compares against the same literals.
     */
    public static String NEW_MESSAGE = "me.garrevia.NEW_MESSAGE";
    public static String STAR_EVENT = "me.garrevia.STAR_EVENT";
    public static String LIKE_EVENT = "me.garrevia.LIKE_EVENT";
    public static String FOLLOW_USER = "me.garrevia.FOLLOW_USER";
    public static String NEW_REVIEW = "me.garrevia.NEW_REVIEW";
    public static String BUY_EVENT = "me.garrevia.BUY_EVENT";
    /**
     * The last notification id handed out; launchIntent increments it before each notify, so ids
     * start at 1 and keep rising for the life of the process.
     */
    public static int NOTIFICATION_COUNT = 0;

    /**
     * Ids of posted notifications for each category, kept in memory only so they can be cancelled
     * together.
     */
    private static ArrayList<Integer> chat_notifications = new ArrayList<Integer>();
    private static ArrayList<Integer> event_notifications = new ArrayList<Integer>();
    private static ArrayList<Integer> user_notifications = new ArrayList<Integer>();

    /**
     * Cancels every chat notification id recorded so far; cancelling an id the user already
     * dismissed has no effect.
     */
    public static void clearNotificationsChat(Context context) {
        try {
            for (int i = 0; i < chat_notifications.size(); i++) {
                NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotifyMgr.cancel(chat_notifications.get(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the chat version, for star, like, purchase and review notifications.
     */
    public static void clearNotificationsEvent(Context context) {
        try {
            for (int i = 0; i < event_notifications.size(); i++) {
                NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotifyMgr.cancel(event_notifications.get(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the chat version, for follow notifications.
     */
    public static void clearNotificationsUser(Context context) {
        try {
            for (int i = 0; i < user_notifications.size(); i++) {
                NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotifyMgr.cancel(user_notifications.get(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void launchIntent(String action, Context context, String alert, String actionID) {

        NotificationCompat.Builder mBuilder;
        mBuilder = new NotificationCompat.Builder(context).setSmallIcon(getNotificationIcon())

                .setTicker(alert).setContentTitle("Seating").setWhen(Calendar.getInstance().getTimeInMillis())
                .setContentText(alert).setAutoCancel(true).setColor(0xff4e50)
                .setLights(0xff4e50, 1000, 1000).setPriority(NotificationCompat.PRIORITY_HIGH).setVibrate(new long[]{500, 500, 500, 500, 500});

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(alarmSound);

        // Tapping opens Home with the action and actionId extras; CLEAR_TOP together with
        // SINGLE_TOP reuses an existing Home in the task instead of stacking a new one.
        Intent resultIntent = new Intent(context, Home.class);
        resultIntent.putExtra("action", action);
        resultIntent.putExtra("actionId", actionID);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code is this notification's id, so each notification keeps its own extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, NOTIFICATION_COUNT + 1, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);


        // Incremented after the request code above used NOTIFICATION_COUNT + 1, so the request
        // code and the notify id are the same number: with the counter at 4, both are 5.
        NOTIFICATION_COUNT++;

        // The action picks which list the id goes into; an action outside these six would still be
        // posted but recorded in no list.
        if (action.equals(NEW_MESSAGE)) {
            chat_notifications.add(NOTIFICATION_COUNT);
        }
        if (action.equals(FOLLOW_USER)) {
            user_notifications.add(NOTIFICATION_COUNT);
        }
        if (action.equals(STAR_EVENT) ||
                action.equals(BUY_EVENT) || action.equals(LIKE_EVENT) || action.equals(NEW_REVIEW)) {
            event_notifications.add(NOTIFICATION_COUNT);
        }
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A new id for each push keeps earlier notifications on screen instead of replacing them.
        mNotifyMgr.notify(NOTIFICATION_COUNT, mBuilder.build());

    }

    private int getNotificationIcon() {
        // Lollipop and later use a separate icon resource; older versions use the other drawable.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.notification_ic_l : R.drawable.notification_ic;
    }

    @Override
    public void onReceive(Context context, Intent intent_push) {

        try {

            // Read once at the start; it only changes how NEW_MESSAGE pushes are handled.
            boolean appInForeground = Home.appInForeground;

            // A missing extra, invalid JSON, or a missing action, alert or actionId field throws,
            // and the outer catch drops the push without a notification.
            JSONObject jsonObject = new JSONObject(intent_push.getExtras().getString("com.parse.Data"));

            Log.d("ALERT", "" + appInForeground + " for" + jsonObject.toString());

            // A String switch compares with equals; an unknown action matches no case and is
            // ignored.
            switch (jsonObject.getString("action")) {
                case "me.garrevia.NEW_MESSAGE": {
                    if (appInForeground) {
                        // The conversation id is passed along; when refreshConversation returns
                        // false, the same notification as in the background case is posted.
                        if (!ChatFragment.refreshConversation(context, true, jsonObject.getString("actionId")))
                            launchIntent(NEW_MESSAGE, context, jsonObject.getString("alert"), jsonObject.getString("actionId"));
                    } else {
                        launchIntent(NEW_MESSAGE, context, jsonObject.getString("alert"), jsonObject.getString("actionId"));
                    }

                    break;
                }
                case "me.garrevia.STAR_EVENT": {
                    launchIntent(STAR_EVENT, context, jsonObject.getString("alert"), jsonObject.getString("actionId"));
                    break;
                }
                case "me.garrevia.LIKE_EVENT": {
                    launchIntent(LIKE_EVENT, context, jsonObject.getString("alert"), jsonObject.getString("actionId"));
                    break;
                }
                case "me.garrevia.FOLLOW_USER": {
                    launchIntent(FOLLOW_USER, context, jsonObject.getString("alert"), jsonObject.getString("actionId"));
                    break;
                }
                case "me.garrevia.NEW_REVIEW": {
                    launchIntent(NEW_REVIEW, context, jsonObject.getString("alert"), jsonObject.getString("actionId"));
                    break;
                }
                case "me.garrevia.BUY_EVENT": {
                    launchIntent(BUY_EVENT, context, jsonObject.getString("alert"), jsonObject.getString("actionId"));
                    break;
                }
            }


        } catch (Exception e) {
        }
    }

    /**
     * Checks off the main thread whether a running process named after this package has foreground
     * importance.
     */
    class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Context... params) {
            // Uses the application context, so the check does not keep a reference to the caller's
            // context.
            final Context context = params[0].getApplicationContext();
            return isAppOnForeground(context);
        }

        /**
         * Returns false when the process list is null or when no entry has both foreground
         * importance and a name equal to the package name.
         */
        private boolean isAppOnForeground(Context context) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (appProcesses == null) {
                return false;
            }
            final String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                    return true;
                }
            }
            return false;
        }
    }
}
