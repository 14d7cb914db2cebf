/*
 * Checks NotificationManagerGP's scheduling through Robolectric's alarm and notification shadows.
 * stage.app.pause and resume move the game out of and back into view. fireAlarm delivers the next
 * scheduled alarm, and push sends a broadcast carrying Parse push JSON under com.parse.Data.
 * Whether an alarm or push ends as a system notification, a dialog or only an event depends on
 * whether the game was paused.
 */
package com.zallavio.magicgifts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class NotificationsTest extends GameCase {
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) stage.activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Fires only the earliest scheduled alarm, then settles so its receiver has run before
     * assertions.
     */
    private void fireAlarm() throws Exception {
        AlarmManager alarmManager = (AlarmManager) stage.activity.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
        settle();
    }

    private void push(String data) throws Exception {
        // setPackage limits delivery to this app's own receivers.
        stage.activity.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(stage.activity.getPackageName()).putExtra("com.parse.Data", data));
        settle();
    }

    @Test
    public void fullLivesAlarmOnlyWhenNoLivesRemain() {
        // With two lives left, pausing schedules nothing. With zero lives and 600 s to the next
        // one, one alarm is due at now + (600 + 4 × 1800) s = now + 7800 s, within a 5 s
        // tolerance.
        Game.setLives(2, 600);
        stage.app.pause();
        assertEquals(0, alarms().size());
        stage.app.resume();
        Game.setLives(0, 600);
        long now = System.currentTimeMillis();
        stage.app.pause();
        assertEquals(1, alarms().size());
        long due = now + (600 + 4 * Config.NEW_LIFE_SECONDS) * 1000L;
        assertTrue(Math.abs(alarms().get(0).triggerAtTime - due) < 5000);
    }

    @Test
    public void comingBackCancelsAlarmsAndNotifications() throws Exception {
        Game.setLives(0, 600);
        // The alarm fires while paused, so it posts one notification; resuming then removes both
        // the alarms and that notification.
        stage.activity.notificationManager.buildNotification("Play!", 60, "play", "local", "0");
        stage.app.pause();
        fireAlarm();
        assertEquals(1, notifications().size());
        stage.app.resume();
        assertEquals(0, alarms().size());
        assertEquals(0, notifications().size());
    }

    @Test
    public void gameNotificationNeedsANumericId() {
        NotificationManagerGP notifications = stage.activity.notificationManager;
        // "fullLives" as the last argument schedules nothing, while "0" schedules one alarm about
        // 60 s out.
        notifications.buildNotification("Play!", 60, "play", "local", "fullLives");
        assertEquals(0, alarms().size());
        long now = System.currentTimeMillis();
        notifications.buildNotification("Play!", 60, "play", "local", "0");
        assertEquals(1, alarms().size());
        assertTrue(Math.abs(alarms().get(0).triggerAtTime - now - 60000) < 5000);
    }

    @Test
    public void alarmWhileHiddenPostsANotificationButNotForSkippedOrEmptyOnes() throws Exception {
        stage.app.pause();
        NotificationManagerGP notifications = stage.activity.notificationManager;
        // Both the empty message and the internal broadcast built below are expected to post
        // nothing.
        notifications.buildNotification("", 60, "play", "local", "0");
        fireAlarm();
        stage.activity.sendBroadcast(new Intent(stage.activity, NotificationManagerGP.class).putExtra("notificationLocation", "internal")
                .putExtra("notificationId", "tinaivirbs1").putExtra("title", "Gift Panic!").putExtra("message", "Skipped"));
        settle();
        assertEquals(0, notifications().size());
        notifications.buildNotification("Come back!", 60, "play", "local", "0");
        fireAlarm();
        assertEquals(1, notifications().size());
        // The posted notification is expected to carry the title Gift Panic! and the built message
        // as its text.
        assertEquals("Gift Panic!", notifications().get(0).extras.get(Notification.EXTRA_TITLE));
        assertEquals("Come back!", notifications().get(0).extras.get(Notification.EXTRA_TEXT));
    }

    @Test
    public void alarmWhileVisibleRegistersTheEventAndCancels() throws Exception {
        // Fired while visible, the alarm posts no notification, logs an event with the message and
        // id 0, and leaves no alarm scheduled.
        stage.activity.notificationManager.buildNotification("Come back!", 60, "play", "local", "0");
        fireAlarm();
        assertEquals(0, notifications().size());
        assertTrue(Game.shown.get(0).startsWith("event notification Come back! 0 "));
        assertEquals(0, alarms().size());
    }

    @Test
    public void pushWhileVisibleShowsGemsUpdateOrPlainPopup() throws Exception {
        // While visible, a push with gems adds 5 gems and opens a titled dialog, and an update
        // push shows its alert as the message. A push with no title gets the title Magic Gifts!.
        // None of them posts a notification, and gems stay at 5.
        push("{\"title\":\"Gift Land\",\"alert\":\"5 free gems!\",\"gems\":\"5\"}");
        assertEquals(5, Game.num("gems"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Gift Land", shadowOf(dialog).getTitle());
        push("{\"title\":\"Update\",\"alert\":\"A new version\",\"update\":\"1\"}");
        assertEquals("A new version", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        push("{\"alert\":\"Hello\"}");
        assertEquals("Magic Gifts!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(5, Game.num("gems"));
        assertEquals(0, notifications().size());
    }

    @Test
    public void pushWhileHiddenPostsANotificationUnlessItsTitleIsEmpty() throws Exception {
        stage.app.pause();
        // While hidden, a push with an empty title posts nothing, and a titled one posts its alert
        // as text without granting its gems.
        push("{\"title\":\"\",\"alert\":\"No title\"}");
        assertEquals(0, notifications().size());
        push("{\"title\":\"Gift Land\",\"alert\":\"5 free gems!\",\"gems\":\"5\"}");
        assertEquals("5 free gems!", notifications().get(0).extras.get(Notification.EXTRA_TEXT));
        assertEquals(0, Game.num("gems"));
    }
}
