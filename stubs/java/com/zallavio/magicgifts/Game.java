/*
 * Stand-in for the C++ game (Cocos2d-x), which is not in this repository: Robolectric shadows of the
 * native methods of SyncInterface, UserDefaults, JavaInterface and DatabaseHelper that the Java
 * layer calls. They keep the game's state in memory and record what the game would show.
 */
package com.zallavio.magicgifts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class Game {
    /** UserDefaults' store. */
    public static final Map<String, Object> defaults = new TreeMap<>();
    /** The game's values, each under the name of its native. */
    public static final Map<String, Object> values = new TreeMap<>();
    /** What the game showed since the last read: popups, messages, events. */
    public static final List<String> shown = new ArrayList<>();

    public static final ArrayList<Integer> scores = new ArrayList<>();
    public static final ArrayList<String> tickets = new ArrayList<>();
    public static final ArrayList<StructureTypes.Messagerequestscell> mailbox = new ArrayList<>();
    public static final ArrayList<StructureTypes.friendsdata> friends = new ArrayList<>();
    public static final ArrayList<StructureTypes.friendsdata> cloudFriends = new ArrayList<>();
    public static final ArrayList<StructureTypes.invitableFriend> invitable = new ArrayList<>();
    public static final ArrayList<Integer> cloudLevels = new ArrayList<>();
    public static final ArrayList<String> verifiedRequests = new ArrayList<>();
    /** When the next life comes, in milliseconds. */
    public static long nextLifeAt;
    public static long lastStatusAt;

    public static void reset() {
        defaults.clear();
        values.clear();
        shown.clear();
        for (List<?> list : List.of(scores, tickets, mailbox, friends, cloudFriends, invitable, cloudLevels, verifiedRequests)) {
            list.clear();
        }
        set("progressLevel", 1);
        set("currentLevel", 1);
        set("score", 0);
        set("fullLives", 5);
        set("lives", 5);
        set("gems", 0);
        set("defaultuserid", "");
        set("defaultusername", "");
        set("isReadyToReadRequest", true);
        set("friendsDataTimeThreshold", 3600000);
        set("scene", "menu");
        nextLifeAt = lastStatusAt = System.currentTimeMillis();
    }

    static {
        reset();
    }

    public static void set(String name, Object value) {
        values.put(name, value);
    }

    static int num(String name) {
        Object value = values.get(name);
        return value == null ? 0 : ((Number) value).intValue();
    }

    static boolean flag(String name) {
        return Boolean.TRUE.equals(values.get(name));
    }

    static void show(String what) {
        shown.add(what);
    }

    static void add(String name, int count) {
        set(name, num(name) + count);
    }

    /** Lives: one comes back every Config.NEW_LIFE_SECONDS while fewer than the full count. */
    public static void setLives(int lives, int secondsToNext) {
        set("lives", lives);
        nextLifeAt = System.currentTimeMillis() + secondsToNext * 1000L;
    }

    @Implements(value = UserDefaults.class, isInAndroidSdk = false)
    public static class Defaults {
        @Implementation protected void setIntegerForKey(String key, int value) { defaults.put(key, value); }
        @Implementation protected int getIntegerForKey(String key) { return getIntegerForKeyWithDefaultValue(key, 0); }
        @Implementation protected int getIntegerForKeyWithDefaultValue(String key, int value) {
            Object stored = defaults.get(key);
            return stored instanceof Integer ? (Integer) stored : value;
        }
        @Implementation protected void setStringForKey(String key, String value) { defaults.put(key, value); }
        @Implementation protected String getStringForKey(String key) {
            Object stored = defaults.get(key);
            return stored instanceof String ? (String) stored : "";
        }
        @Implementation protected void flush() {}
        @Implementation protected boolean getBooleanForKey(String key) { return Boolean.TRUE.equals(defaults.get(key)); }
        @Implementation protected void setBooleanForKey(String key, boolean value) { defaults.put(key, value); }
    }

    @Implements(value = SyncInterface.class, isInAndroidSdk = false)
    public static class Sync {
        @Implementation protected void askForFriendsRequest(boolean value) { set("askForFriendsRequest", value); }
        @Implementation protected void set_isSyncKirkiloui(boolean value) { set("isSyncKirkiloui", value); }
        @Implementation protected void startSyncing() { show("syncing"); }
        @Implementation protected void endSyncing(boolean value) { show("sync ended " + (value ? "ok" : "with error")); }
        @Implementation protected void saveAndSyncAchievements() { add("achievementSyncs", 1); }
        @Implementation protected void connectionOn() { set("connection", "on"); show("connectionOn"); }
        @Implementation protected void connectionOff() { set("connection", "off"); show("connectionOff"); }
        @Implementation protected void wifiLost() { show("wifiLost"); }
        @Implementation protected void invitedFriends(int value) { set("invitedFriends", value); }
        @Implementation protected int invitedFriends() { return num("invitedFriends"); }
        @Implementation protected void friendsPlayed(int value) { set("friendsPlayed", value); }
        @Implementation protected void friendstruct(ArrayList<StructureTypes.friendsdata> data) { cloudFriends.addAll(data); }
        @Implementation protected void friendstruct_Clear() { cloudFriends.clear(); }
        @Implementation protected void tempProgressLevel(int value) { set("tempProgressLevel", value); }
        @Implementation protected void tempParseLevels_PushBack(int value) { cloudLevels.add(value); }
        @Implementation protected void tempParseLevels_Clear() { cloudLevels.clear(); }
        @Implementation protected void verifiedRequests_Clear() { verifiedRequests.clear(); }
        @Implementation protected void verifiedRequests(ArrayList<String> value) { verifiedRequests.addAll(value); }
        @Implementation protected void clear_defaultuserid() { set("defaultuserid", ""); }
        @Implementation protected void set_defaultuserid(String value) { set("defaultuserid", value); }
        @Implementation protected String get_defaultuserid() { return (String) values.get("defaultuserid"); }
        @Implementation protected void clear_defaultusername() { set("defaultusername", ""); }
        @Implementation protected void set_defaultusername(String value) { set("defaultusername", value); }
        @Implementation protected String get_defaultusername() { return (String) values.get("defaultusername"); }
        @Implementation protected void shareCount(int value) { add("shareCount", value); }
        @Implementation protected void updateMailboxLabel() { show("mailbox " + mailbox.size()); }
        @Implementation protected void isReadyToReadRequest(boolean value) { set("isReadyToReadRequest", value); }
        @Implementation protected boolean isReadyToReadRequest() { return flag("isReadyToReadRequest"); }
        @Implementation protected int get_friendsDataState() { return num("friendsDataState"); }
        @Implementation protected void set_friendsDataState(int value) { set("friendsDataState", value); }
        @Implementation protected void clear_ticketSystem() { tickets.clear(); }
        @Implementation protected void set_invitationFriendsStructure(ArrayList<StructureTypes.invitableFriend> data) {
            invitable.clear();
            invitable.addAll(data);
        }
        @Implementation protected void saveInvitationsHaveBeenSent() { set("invitationsSaved", true); }
        @Implementation protected void showUpdatedProgressPopup(boolean value) { show("multiple-account popup" + (value ? " (new user)" : "")); }
        @Implementation protected long get_lastUpdatedAt() { return values.get("lastUpdatedAt") == null ? 0L : (Long) values.get("lastUpdatedAt"); }
        @Implementation protected void set_lastUpdatedAt(long value) { set("lastUpdatedAt", value); }
        @Implementation protected int get_user_fb_current_state() { return num("userState"); }
        @Implementation protected void set_user_fb_current_state(int value) { set("userState", value); }
        @Implementation protected int get_current_friends_permission() { return num("friendsPermission"); }
        @Implementation protected void set_current_friends_permission(int value) { set("friendsPermission", value); }
        @Implementation protected void didFinishConnectingWithFacebook() { show("connected with Facebook"); }
        @Implementation protected void set_giveGemsConnect(boolean value) { set("giveGemsConnect", value); }
        @Implementation protected void counterRequestMailbox(int value) { add("mailboxRequests", value); }
        @Implementation protected boolean getIsMultipleFacebookAccountPopupActive() { return flag("multipleAccountPopup"); }
        @Implementation protected void setIsMultipleFacebookAccountPopupActive(boolean value) { set("multipleAccountPopup", value); }
        @Implementation protected void isFinalFacebookWindowRequest(boolean value) { set("isFinalFacebookWindowRequest", value); }
        @Implementation protected boolean isFinalFacebookWindowRequest() { return flag("isFinalFacebookWindowRequest"); }
    }

    @Implements(value = JavaInterface.class, isInAndroidSdk = false)
    public static class Java {
        @Implementation protected int getProgressLevel() { return num("progressLevel"); }
        @Implementation protected int getCurrentLevel() { return num("currentLevel"); }
        @Implementation protected int current_score() { return num("score"); }

        @Implementation protected void updateStatus() {
            long now = System.currentTimeMillis();
            while (num("lives") < num("fullLives") && nextLifeAt <= now) {
                add("lives", 1);
                nextLifeAt += Config.NEW_LIFE_SECONDS * 1000L;
            }
            lastStatusAt = now;
        }
        @Implementation protected int getFullLives() { return num("fullLives"); }
        @Implementation protected int getRemainingLives() { return num("lives"); }
        @Implementation protected int getRemainingSeconds() {
            return num("lives") >= num("fullLives") ? 0 : (int) Math.max(0, (nextLifeAt - System.currentTimeMillis()) / 1000);
        }
        /** Seconds since the game last checked its lives, when it went to the background. */
        @Implementation protected int datesDifferenceNotifications() { return (int) ((System.currentTimeMillis() - lastStatusAt) / 1000); }
        @Implementation protected void addFreeGems(int value) { add("gems", value); }

        @Implementation protected ArrayList<String> getTickets() { return new ArrayList<>(tickets); }
        @Implementation protected void checkTickets(String value) {
            if (!tickets.contains(value)) {
                tickets.add(value);
            }
        }
        @Implementation protected String concatNamePNG(String value) { return value + ".png"; }
        @Implementation protected void portalStatusChangedCloud(boolean value) { set("portalStatusChangedCloud", value); }
        @Implementation protected void tempPortalStatus(boolean value) { set("tempPortalStatus", value); }

        @Implementation protected boolean isRequestInFile(ArrayList<StructureTypes.Messagerequestscell> value) {
            for (StructureTypes.Messagerequestscell cell : mailbox) {
                for (StructureTypes.Messagerequestscell other : value) {
                    if (cell.objectid.equals(other.objectid)) {
                        return true;
                    }
                }
            }
            return false;
        }
        @Implementation protected void insertMessagerequestscell(ArrayList<StructureTypes.Messagerequestscell> value) { mailbox.addAll(value); }
        @Implementation protected void clear_mailRequests() { mailbox.clear(); }
        /** On logout the game keeps only the requests that still wait for an answer. */
        @Implementation protected void filterMessageRequestFileLogOut() { mailbox.removeIf(cell -> cell.isAccepted); }
        /** The requests just answered leave the mailbox. */
        @Implementation protected void updateInboxReadFileActionCallback() { mailbox.removeIf(cell -> verifiedRequests.contains(cell.objectid)); }
        @Implementation protected void respondRequestMailbox(String type, boolean value) { show("mailbox answer " + type + " " + value); }
        @Implementation protected void faceBookRequestRespond(boolean value, boolean value2) { show("request answer " + value + " " + value2); }

        @Implementation protected boolean getIsFacebookLoginSuccesfull() { return flag("isFacebookLoginSuccesfull"); }
        @Implementation protected void setIsFacebookLoginSuccesfull(boolean value) { set("isFacebookLoginSuccesfull", value); }
        @Implementation protected int get_friends_data_time_threshold() { return num("friendsDataTimeThreshold"); }
        @Implementation protected int invitable_enabled() { return 1; }
        @Implementation protected boolean isGameScene() { return "game".equals(values.get("scene")); }
        @Implementation protected boolean isLoadingScene() { return "loading".equals(values.get("scene")); }

        @Implementation protected void showPopUp(int value) { show("popup " + value); }
        @Implementation protected void setFBErrorMessage(int title, int message) { show("error message " + title + "/" + message); }
        @Implementation protected void facebookSharedSucceedRemovePopUpShare() { show("share popup removed"); }

        @Implementation protected void registerParseErrorEvent(int value) { show("event parse error " + value); }
        @Implementation protected void registerFacebookErrorEvent(int value) { show("event facebook error " + value); }
        @Implementation protected void registerFriendsCount(int value) { show("event friends " + value); }
        @Implementation protected void registerInvitationAcceptedEvent(String fromId, String date) { show("event invitation " + fromId + " " + date); }
        @Implementation protected void registerLocalNotificationEvent(String message, int value, String time) { show("event notification " + message + " " + value + " " + time); }
    }

    @Implements(value = DatabaseHelper.class, isInAndroidSdk = false)
    public static class Database {
        @Implementation protected ArrayList<Integer> getScoresFromDb() { return new ArrayList<>(scores); }
        @Implementation protected ArrayList<String> getFriendsIDs() {
            ArrayList<String> ids = new ArrayList<>();
            for (StructureTypes.friendsdata friend : friends) {
                ids.add(friend.friendid);
            }
            return ids;
        }
        @Implementation protected int selectInvitableFriendsCount() { return invitable.size(); }
        @Implementation protected void deleteFriendsAndScoreRecords() {
            friends.clear();
            scores.clear();
        }
        @Implementation protected void set_dbReadyToOverwriteData(boolean value) { set("dbReadyToOverwriteData", value); }
        @Implementation protected void dbReadyToOverwriteFriendsData(boolean value) { set("dbReadyToOverwriteFriendsData", value); }
        @Implementation protected void set_safeToShowPopUpNewProgress(boolean value) { set("safeToShowPopUpNewProgress", value); }
        /** Takes the pending cloud progress and the friends that were marked ready. */
        @Implementation protected void overwriteLocalDataWithParseData(boolean value) {
            if (flag("dbReadyToOverwriteData")) {
                set("progressLevel", num("tempProgressLevel"));
                scores.clear();
                scores.addAll(cloudLevels);
                set("dbReadyToOverwriteData", false);
            }
            if (flag("dbReadyToOverwriteFriendsData")) {
                friends.clear();
                friends.addAll(cloudFriends);
                set("dbReadyToOverwriteFriendsData", false);
                // The download is done: friends can be downloaded again.
                set("friendsDataState", Config.friends_Data_State.FRIENDS_DATA_TO_DOWNLOAD.ordinal());
            }
        }
    }
}
