/*
 * Posts game notifications on Android from two sources: alarms the game schedules itself and push
 * messages delivered through Parse. The scheduling methods put a title, a message and routing
 * extras into a broadcast intent aimed back at this receiver and hand it to AlarmManager. When
 * that alarm or a push arrives, onReceive reads the extras and calls showNotificationMessage. That
 * method posts a system notification unless it reaches a visible AppActivity; in that case
 * didReceiveNotificationWhileActive sends internal alarms to handleLocalNotifications and pushes
 * to handleRemoteNotifications, which may grant gems or show an in-game dialog. Scheduling,
 * cancelling and dialogs all dereference appActivity.
 */
package com.zallavio.magicgifts;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.parse.ParsePushBroadcastReceiver;

import java.util.GregorianCalendar;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationManagerGP extends ParsePushBroadcastReceiver {
    private String TAG = NotificationManagerGP.class.getSimpleName();
    /**
     * Context from the latest onReceive call or from the Context constructor;
     * showNotificationMessage falls back to it when appActivity cannot supply an application
     * context.
     */
    private Context mContext;
    /**
     * Game activity used for system services, visibility checks and dialogs; it stays null when
     * the Context constructor is used.
     */
    public AppActivity appActivity;

    /**
     * Source of the lives and timer values read by startNotifications, and the target for free
     * gems and local-notification events.
     */
    private JavaInterface jvi = new JavaInterface();

    /**
     * The system needs a no-argument constructor to create a receiver for a broadcast, so this one
     * takes the activity from the static accessor; whether that succeeds decides if
     * showNotificationMessage treats the game as running.
     */
    public NotificationManagerGP() {
        appActivity = AppActivity.getStaticObjectJNI();
    }
    public NotificationManagerGP(Context Context_) {
        mContext = Context_;
    }

    public NotificationManagerGP(AppActivity AppActivity_) {
        appActivity = AppActivity_;
    }

    /**
     * super.onReceive is not called, so all push handling happens here; an intent carrying both
     * internal extras and Parse data goes through both branches below.
     */
    @Override
    //Fires for alarms scheduled by the app and for Parse pushes.
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Context: " + context.toString());
        Log.d(TAG, "Extras: " + intent.getExtras());

        mContext = context; //Assign reference to app context globally

        Bundle bundle = intent.getExtras();
        if (bundle != null) {

            // Internal alarms come from startNotifications, or from buildNotification with type
            // "local", and carry title and message directly as extras.
            if(bundle.get("notificationLocation") != null) {
                String notificationLocationOrigin = bundle.get("notificationLocation").toString();
                if (notificationLocationOrigin.compareTo("internal") == 0) {
                    Log.e(TAG, "Notification fired from application");
                    if(bundle.get("notificationId") != null) {
                        String strOfObjectId = bundle.get("notificationId").toString();
                        // Alarms whose id starts with this prefix are dropped without posting
                        // anything.
                        if (strOfObjectId.startsWith("tinaivirbs"))
                            return;
                    }
                    showNotificationMessage(bundle.getString("title"), bundle.getString("message"), intent);
                }
            }
            // Parse stores the push payload as a JSON string under this key; a missing title or
            // alert falls back to the defaults in Texts, and malformed JSON is only logged.
            if (bundle.get("com.parse.Data") != null) {
                try {
                    JSONObject json = new JSONObject(intent.getExtras().getString("com.parse.Data"));
                    String title = Texts.NOTIFICATION_TITLE;
                    String messagePush = Texts.NOTIFICATION_MESSAGE;
                    if (json.has("title")) {
                        title = json.getString("title");
                    }
                    if (json.has("alert")) {
                        messagePush = json.getString("alert");
                    }
                    showNotificationMessage(title, messagePush, intent);
                    Log.e(TAG, "Push received: " + json);
                } catch (JSONException e) {
                    Log.e(TAG, "Push message json exception: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Either posts a system notification or, when the game is in front, passes the intent to
     * in-game handling; an empty title or message ends the call with no effect.
     */
    protected void showNotificationMessage(String title, String message, Intent intent) {
        if (title.isEmpty() || message.isEmpty())
            return;

        int resId = R.drawable.ic_notification;
        int timestamp = 0;
        boolean inApp = false;
        Context mContext_ = null;
        Notification notification;

        // If appActivity is null or getApplicationContext throws, the catch uses mContext and
        // leaves inApp false and timestamp 0, which forces a system notification below.
        try {
            mContext_ = appActivity.getApplicationContext();
            // The cast keeps only the low 32 bits of the clock, giving a request code that differs
            // between calls made at different milliseconds.
            timestamp = (int) System.currentTimeMillis();
            inApp = true;
        } catch (Exception ex) {
            mContext_ = mContext;
        }
        Intent newIntentApp = new Intent(mContext_, AppActivity.class);
        // CLEAR_TOP together with SINGLE_TOP brings back an existing AppActivity instead of
        // stacking a new one on top of it.
        newIntentApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Each extra is copied as a string so the activity can read the routing data when it
            // opens; a null value throws in toString and that key is skipped.
            for (String key : bundle.keySet()) {
                try {
                    newIntentApp.putExtra(key, bundle.get(key).toString());
                } catch (Exception exInt) {
                    exInt.printStackTrace();
                }
            }
        }

        // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent; outside the app
        // the request code is always 0, so each new notification refreshes the launch extras it
        // shares with earlier ones.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext_, timestamp, newIntentApp, PendingIntent.FLAG_UPDATE_CURRENT);

        // Short-circuit order matters: when inApp is false, appActivity is not dereferenced.
        if (!inApp || !appActivity.isVisible) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // build() is used from API 16 and getNotification() on older releases; both
                    // set the default notification sound and a cyan light blinking 500 ms on and
                    // 500 ms off.
                    notification = new Notification.Builder(mContext_)
                            .setContentTitle(title)
                            .setContentText(message)
                            .setSmallIcon(resId)
                            .setContentIntent(contentIntent)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setLights(0xff00ffff, 500, 500)
                            .build();

                } else {
                    notification = new Notification.Builder(mContext_)
                            .setContentTitle(title)
                            .setContentText(message)
                            .setSmallIcon(resId)
                            .setContentIntent(contentIntent)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setLights(0xff00ffff, 500, 500)
                            .getNotification();
                }
                NotificationManager mNotificationManager = (NotificationManager) mContext_
                        .getSystemService(Context.NOTIFICATION_SERVICE);

                Random rand = new Random();
                // A random id from 1 to 1000000 gives each notification its own slot instead of
                // replacing the last one; two equal draws would still overwrite each other.
                int notificationIdentifier = rand.nextInt(1000000) + 1; // Random id for the notification.
                mNotificationManager.notify(notificationIdentifier, notification);

            }
            catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // With the game visible no system notification is shown; the intent goes to in-game
            // handling instead.
            didReceiveNotificationWhileActive(intent);
        }
    }

    /**
     * Routes an intent received while the game is visible by the same keys onReceive checks:
     * internal alarms go to handleLocalNotifications and Parse payloads to
     * handleRemoteNotifications, while malformed JSON skips the remote handling.
     */
    protected void didReceiveNotificationWhileActive(Intent intent) {
        Log.e(TAG, "Notification Received While Active!");

        Bundle bundle = intent.getExtras();
        if (bundle != null) {

            if(bundle.get("notificationLocation") != null) {
                String notificationLocationOrigin = bundle.get("notificationLocation").toString();
                if (notificationLocationOrigin.compareTo("internal") == 0) {
                    handleLocalNotifications(intent);
                }
            }
            if (bundle.get("com.parse.Data") != null) {
                try {
                    JSONObject json = new JSONObject(intent.getExtras().getString("com.parse.Data"));
                    if (json.has("title")) {
                        json.getString("title");
                    }
                    if (json.has("alert")) {
                        json.getString("alert");
                    }
                    handleRemoteNotifications(intent);
                } catch (JSONException e) {
                    Log.e(TAG, "Push message json exception: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Schedules the single full-lives alarm, and only when no lives are left.
     */
    public void startNotifications() {
        AlarmManager alarmManager = (AlarmManager) appActivity.getSystemService(Context.ALARM_SERVICE);

        jvi.updateStatus();
        int livesRemaining = jvi.getRemainingLives();
        int secondsRemaining = jvi.getRemainingSeconds();
        int remainingLivesToTransform = jvi.getFullLives() - jvi.getRemainingLives();
        // secondsRemaining counts down to the next life, and each further missing life adds a full
        // NEW_LIFE_SECONDS. With 5 full lives and 0 left, 5 are missing, so the delay is the
        // countdown plus 4 × NEW_LIFE_SECONDS.
        if (remainingLivesToTransform > 0)
            secondsRemaining = secondsRemaining + (remainingLivesToTransform - 1) * Config.NEW_LIFE_SECONDS;

        //Full Lives Notification
        if (livesRemaining == 0) {
            Intent fullLivesNotificationIntent = new Intent(appActivity.getApplicationContext(), NotificationManagerGP.class);
            fullLivesNotificationIntent.putExtra("notificationType", "local");
            fullLivesNotificationIntent.putExtra("notificationId", "fullLives");
            fullLivesNotificationIntent.putExtra("notificationLocation", "internal");
            fullLivesNotificationIntent.putExtra("title", "Gift Panic!");
            fullLivesNotificationIntent.putExtra("message", Texts.NOTIFICATION_FULL_LIVES);

            Long fullLivestime = new GregorianCalendar().getTimeInMillis();
            // Request code NOTF_FULL_LIVES.ordinal() with FLAG_UPDATE_CURRENT means a second call
            // replaces the earlier alarm rather than adding another.
            alarmManager.set(AlarmManager.RTC_WAKEUP, fullLivestime + secondsRemaining*1000, PendingIntent.getBroadcast(appActivity.getApplicationContext(), Config.notificationCategories.NOTF_FULL_LIVES.ordinal(), fullLivesNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    /**
     * Clears every posted notification of the app, then cancels alarms by rebuilding a bare intent
     * for each request code from 0 up to, but not including, NOTF_TYPES_SIZE.ordinal().
     */
    public void stopNotifications() {
        NotificationManager mNotificationManager = (NotificationManager) appActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();

        AlarmManager alarmManager = (AlarmManager) appActivity.getSystemService(Context.ALARM_SERVICE);

        for (int i = 0; i < Config.notificationCategories.NOTF_TYPES_SIZE.ordinal(); i++) {
            Intent notificationCan = new Intent(appActivity.getApplicationContext(), NotificationManagerGP.class);
            // Pending intents match on component and request code but not on extras, so this bare
            // intent finds an alarm that was scheduled with extras under the same code.
            PendingIntent notfIntendCan = PendingIntent.getBroadcast(appActivity.getApplicationContext(), i, notificationCan, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                alarmManager.cancel(notfIntendCan);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Schedules a one-shot alarm that fires the given number of seconds from now; type "local"
     * marks it internal so onReceive shows it, while any other type marks it remote, which
     * onReceive does not display.
     */
    public void buildNotification(String message, int seconds, String action, String type, String notificationId) {
        AlarmManager alarmManager = (AlarmManager) appActivity.getSystemService(Context.ALARM_SERVICE);

        String notificationLocationOrigin = "internal";
        if (type.compareTo("local") != 0)
            notificationLocationOrigin = "remote";

        String notificationTitle = "Gift Panic!";

        Intent notification = new Intent(appActivity.getApplicationContext(), NotificationManagerGP.class);
        notification.putExtra("notificationType", type);
        notification.putExtra("notificationId", notificationId);
        notification.putExtra("notificationLocation", notificationLocationOrigin);
        notification.putExtra("title", notificationTitle);
        notification.putExtra("message", message);

        Long notificationFireDate = new GregorianCalendar().getTimeInMillis();
        notificationFireDate = notificationFireDate + seconds*1000;

        int notificationIdentifier;
        try {
            // notificationId must be a decimal integer because it becomes the request code, so
            // "12" gives code 12; anything else returns without scheduling, and reusing an id
            // replaces the earlier alarm with that id.
            notificationIdentifier = Integer.parseInt(notificationId);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        PendingIntent notfIntend = PendingIntent.getBroadcast(appActivity.getApplicationContext(), notificationIdentifier, notification, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, notificationFireDate, notfIntend);
    }

    /**
     * Reports an internal alarm that arrived while the game was in use, then clears all
     * notifications and pending alarms.
     */
    public void handleLocalNotifications(Intent intent) {

        String message = "General";
        Bundle bundle = intent.getExtras();
        if (bundle != null && bundle.get("message") != null) {
            try {
                message = bundle.get("message").toString();
            }
            catch (Exception ex) {
                ex.printStackTrace();
                message = "General";
            }
        }
        int timeNow = jvi.datesDifferenceNotifications();
        // Any negative difference is reported as -1; for example -37 is sent as "-1".
        if (timeNow < 0)
            timeNow = -1;
        String string_timeNow = Integer.toString(timeNow);
        jvi.registerLocalNotificationEvent(message, 0, string_timeNow);
        // Runs last and cancels every pending alarm in its range, not only the one just delivered.
        stopNotifications();

    }

    /**
     * gems is checked before update, so a payload with both keys grants the gems and shows the
     * plain popup without the update prompt.
     */
    public void handleRemoteNotifications(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            if (bundle.get("com.parse.Data") != null) {
                try {
                    JSONObject json = new JSONObject(intent.getExtras().getString("com.parse.Data"));
                    String title = Texts.NOTIFICATION_TITLE;
                    String messagePush = Texts.NOTIFICATION_MESSAGE;
                    if (json.has("title")) {
                        title = json.getString("title");
                    }
                    if (json.has("alert")) {
                        messagePush = json.getString("alert");
                    }
                    if (json.has("gems")) {
                        // The gems value is read as a string and parsed; for example "50" adds 50
                        // free gems before the popup appears.
                        int gems = Integer.parseInt(json.getString("gems"));
                        jvi.addFreeGems(gems);
                        showNotificationPopup(title, messagePush);
                    } else if (json.has("update")) {
                        appActivity.showUpdateNativePopup(title, messagePush, 0);
                    } else
                        showNotificationPopup(title, messagePush);
                } catch (JSONException e) {
                    Log.e(TAG, "Push message json exception: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Dialogs must be built on the UI thread, so the work is posted there, using the activity from
     * getStaticObjectJNI as the dialog context; any failure is printed and no dialog appears.
     */
    protected void showNotificationPopup(String title, String message) {
        final String titleFinal = title;
        final String messageFinal = message;

        appActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(AppActivity.getStaticObjectJNI());
                            alertDialog.setTitle(titleFinal);
                            alertDialog.setMessage(messageFinal);

                            alertDialog.setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // OK only dismisses the dialog; nothing else reacts to
                                            // it.
                                            dialog.cancel();
                                        }
                                    });
                            int icon = R.drawable.ic_notification;
                            try {
                                alertDialog.setIcon(icon);
                                AlertDialog alert = alertDialog.create();
                                alert.show();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
    }
}
