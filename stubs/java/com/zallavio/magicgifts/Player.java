/*
 * Stand-in for the player and the C++ game's calls: starts AppActivity with the stand-ins, then plays
 * a commands file (-Dplay), one player's action a line, calling the jobs as the game would, and
 * prints after each line what the game would show. The world comes from -Dworld. The README lists
 * the lines.
 */
package com.zallavio.magicgifts;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.facebook.FacebookRequestError;
import com.parse.ParseException;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import stubs.Stage;

@RunWith(RobolectricTestRunner.class)
public class Player {
    private Stage stage;
    private int dialogsSeen = 0;
    private final Map<String, String> printed = new HashMap<>();

    @Test
    public void play() throws Exception {
        stage = new Stage(new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("world"))))));
        System.out.print("== started\n" + shows());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("play")))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                System.out.println("> " + line);
                String did = run(line.trim().split("\\s+"));
                stage.settle();
                System.out.print((did == null ? "" : "  " + did + "\n") + shows());
            }
        }
    }

    private static ArrayList<Integer> numbers(String list) {
        ArrayList<Integer> numbers = new ArrayList<>();
        for (String number : list.split(",")) {
            numbers.add(Integer.parseInt(number));
        }
        return numbers;
    }

    /** One line: the job that the game would call, or what the player or the world does. */
    String run(String[] words) throws Exception {
        FacebookManagerV4 fb = stage.activity.facebookManager;
        NotificationManagerGP notifications = stage.activity.notificationManager;
        List<String> rest = new ArrayList<>(Arrays.asList(words).subList(1, words.length));
        String last = words[words.length - 1];
        switch (words[0]) {
            case "start": stage.start(); break;
            case "sync": fb.parseUserSync(); break;
            case "login": fb.parseFacebookLoginV4(); break;
            case "answer": return stage.answer(String.join(" ", rest));
            case "decide": fb.resetDifferentUserProgress(fb.get_isNewUser(), Integer.parseInt(last)); break;
            case "logout": fb.parseFacebookLogOut(words.length > 1); break;
            case "create": fb.createUserCloud(com.parse.ParseUser.getCurrentUser().getObjectId(), Game.num("progressLevel"), Game.scores, words.length > 1,
                    fb.userDefaults.getStringForKey("facebookId"), fb.userDefaults.getBooleanForKey("isPortalLocked")); break;
            case "update": fb.updateUserCloud(Game.num("progressLevel"), Game.scores, words.length > 1,
                    fb.userDefaults.getStringForKey("facebookId"), fb.userDefaults.getBooleanForKey("isPortalLocked")); break;
            case "keys": fb.updateTicketCloud(); break;
            case "friends-permission": fb.requestUserFriendsPermission(); break;
            case "friends": fb.getFriendsFacebookDataV4(); break;
            case "invitable": fb.getInvitableFriends(); break;
            case "remove-pictures": fb.removeFacebookPictures(); break;
            case "remove-invitable-pictures": fb.removeInvitableFriendsPictures(); break;
            case "share": fb.shareActions(); break;
            case "invite": fb.inviteFacebookFriendsViaWebDialog(); break;
            case "mailbox": fb.readRequests(); break;
            case "ask":
                Game.set("isFinalFacebookWindowRequest", true);
                fb.requestToFriendsFP(new ArrayList<>(rest.subList(1, rest.size())), rest.get(0), "ask");
                break;
            case "send":
                ArrayList<String> objectIds = new ArrayList<>();
                for (StructureTypes.Messagerequestscell cell : Game.mailbox) {
                    if (rest.contains(cell.iduser)) {
                        objectIds.add(cell.objectid);
                    }
                }
                fb.mailBoxRequestsFP(new ArrayList<>(rest.subList(1, rest.size())), objectIds, rest.get(0), "send");
                break;
            case "error":
                Object error = words[1].equals("parse") ? new ParseException(Integer.parseInt(last), "Parse error")
                        : words[1].equals("facebook") ? new FacebookRequestError(Integer.parseInt(last), words[2], "Facebook error") : null;
                fb.handleParseFBError(error);
                break;
            case "friends-permission-error": fb.handleRequestFriendsPermissionError(); break;
            case "dev-reset": fb.updateUserParseReset(Game.num("progressLevel"), Game.scores, false); break;
            case "dev": fb.developModeUpdate(Integer.parseInt(last)); break;
            case "background": stage.app.pause(); break;
            case "foreground": stage.app.resume(); break;
            case "notify": notifications.buildNotification(String.join(" ", rest.subList(2, rest.size())), Integer.parseInt(rest.get(0)), "play", "local", rest.get(1)); break;
            case "alarm":
                ShadowAlarmManager alarms = shadowOf((AlarmManager) stage.activity.getSystemService(Context.ALARM_SERVICE));
                ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
                if (alarm == null) {
                    return "no alarm";
                }
                alarms.fireAlarm(alarm);
                break;
            case "push":
                stage.activity.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(stage.activity.getPackageName())
                        .putExtra("com.parse.Data", String.join(" ", rest)));
                break;
            case "network": stage.network(last.equals("on")); break;
            case "lives": Game.setLives(Integer.parseInt(words[1]), Integer.parseInt(last)); break;
            case "progress": Game.set("progressLevel", Integer.parseInt(last)); break;
            case "level": Game.set("currentLevel", Integer.parseInt(words[1])); Game.set("score", Integer.parseInt(last)); break;
            case "scores": Game.scores.clear(); Game.scores.addAll(numbers(last)); break;
            case "tickets": Game.tickets.clear(); Game.tickets.addAll(rest); break;
            case "scene": Game.set("scene", last); break;
            case "portal-locked": fb.userDefaults.setBooleanForKey("isPortalLocked", last.equals("yes")); break;
            case "end-sessions": stage.parse.endSessions(); break;
            case "graph-error":
                stage.graph.fail(words[1], new JSONObject().put("type", words[2]).put("code", Integer.parseInt(words[3])).put("subcode", Integer.parseInt(last)));
                break;
            default: return "unknown line";
        }
        return null;
    }

    /** What the game would show now: the stand-in's record and state, dialogs, notifications, alarms, files. */
    String shows() {
        StringBuilder out = new StringBuilder();
        if (!Game.shown.isEmpty()) {
            out.append("  shown: ").append(String.join("; ", Game.shown)).append('\n');
            Game.shown.clear();
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
            Dialog dialog = dialogs.get(dialogsSeen);
            TextView message = dialog.findViewById(android.R.id.message);
            out.append("  dialog: ").append(shadowOf(dialog).getTitle()).append(" - ").append(message == null ? "" : message.getText()).append('\n');
        }
        StringBuilder list = new StringBuilder();
        for (android.service.notification.StatusBarNotification shown : ((NotificationManager) stage.activity.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            Notification notification = shown.getNotification();
            list.append(notification.extras.get(Notification.EXTRA_TITLE)).append(" - ").append(notification.extras.get(Notification.EXTRA_TEXT)).append("; ");
        }
        section(out, "notifications", list);
        list = new StringBuilder();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) stage.activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            list.append(String.format("%tT; ", alarm.triggerAtTime));
        }
        section(out, "alarms at", list);
        section(out, "game", Game.values);
        section(out, "defaults", Game.defaults);
        section(out, "scores", Game.scores);
        section(out, "tickets", Game.tickets);
        list = new StringBuilder();
        for (StructureTypes.friendsdata friend : Game.friends) {
            list.append(friend.friendid).append(' ').append(friend.name).append(" level ").append(friend.current_level).append(' ').append(friend.levelscore).append("; ");
        }
        section(out, "friends", list);
        list = new StringBuilder();
        for (StructureTypes.invitableFriend friend : Game.invitable) {
            list.append(friend.userId).append(' ').append(friend.name).append("; ");
        }
        section(out, "invitable", list);
        list = new StringBuilder();
        for (StructureTypes.Messagerequestscell cell : Game.mailbox) {
            list.append(cell.type).append(" from ").append(cell.iduser).append(' ').append(cell.name).append(cell.isreceived ? " received; " : " asked; ");
        }
        section(out, "mailbox", list);
        String[] files = stage.activity.getFilesDir().list((dir, name) -> name.endsWith(".png"));
        section(out, "pictures", new TreeSet<>(Arrays.asList(files == null ? new String[0] : files)));
        return out.toString();
    }

    /** A part of the game's state, printed when it changed; of a map, the entries that changed. */
    private void section(StringBuilder out, String name, Object value) {
        String now = value.toString();
        if (value instanceof Map) {
            StringBuilder changed = new StringBuilder();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                String key = name + "." + entry.getKey();
                if (!String.valueOf(entry.getValue()).equals(printed.put(key, String.valueOf(entry.getValue())))) {
                    changed.append(entry.getKey()).append('=').append(entry.getValue()).append(", ");
                }
            }
            now = changed.toString();
            if (!now.isEmpty()) {
                out.append("  ").append(name).append(": ").append(now).append('\n');
            }
        } else if (!now.equals(printed.put(name, now))) {
            out.append("  ").append(name).append(": ").append(value).append('\n');
        }
    }
}
