/*
 * Exercises FacebookManagerV4's Parse cloud sync on the example world. After a login, each test
 * drives updates, creates, logout, ticket sync or error handling. It then calls settle before
 * asserting on the user's cloud record, Game's recorded values and Game.shown, the ordered list of
 * popups and events. Game.shown is cleared before any step whose exact output sequence is checked.
 */
package com.zallavio.magicgifts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.parse.ParseException;
import com.parse.ParseUser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CloudTest extends GameCase {
    /**
     * Pushes the current progressLevel and scores for user 1001 with both boolean flags false,
     * then settles so the save has finished before assertions.
     */
    private void update() throws Exception {
        fb.updateUserCloud(Game.num("progressLevel"), Game.scores, false, "1001", false);
        settle();
    }

    @Test
    public void logoutSavesProgressThenLogsOut() throws Exception {
        login("1001");
        Game.set("progressLevel", 7);
        Game.scores.addAll(List.of(900, 800));
        // With the portal locked, the save made during logout is expected to write ticketMode 1.
        Game.defaults.put("isPortalLocked", true);
        Game.shown.clear();
        fb.parseFacebookLogOut(false);
        settle();
        assertEquals(7, cloud("1001").getInt("progress_level"));
        assertEquals("[900,800]", cloud("1001").get("level").toString());
        assertEquals(1, cloud("1001").getInt("ticketMode"));
        assertNull(ParseUser.getCurrentUser());
        // Logout shows popup 34 and then connectionOff, in that order, and deletes the player's
        // 1001.png picture.
        assertEquals(List.of("popup 34", "connectionOff"), Game.shown);
        assertFalse(new File(stage.activity.getFilesDir(), "1001.png").exists());
    }

    @Test
    public void updateAnswerKeysAreEachActedOn() throws Exception {
        login("1006");
        // User 1006's cloud record carries update answer keys, and login acts on each one: a
        // default of 3, a ticket, both portal flags, a thank-you dialog and 5 gems.
        assertEquals(3, Game.defaults.get("ABC_CAT"));
        assertEquals(List.of("1002.png"), Game.tickets);
        assertTrue(Game.flag("portalStatusChangedCloud") && Game.flag("tempPortalStatus"));
        assertEquals("Thanks for playing!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(5, Game.num("gems"));
        // A second update must neither grant the 5 gems again nor set the portal flag again.
        fb.updateUserCloud(1, Game.scores, false, "1006", true);
        settle();
        assertEquals(5, Game.num("gems"));
        assertFalse(Game.flag("portalStatusChangedCloud"));
    }

    @Test
    public void friendsAreRefreshedOnlyPastTheThreshold() throws Exception {
        login("1001");
        Game.friends.clear();
        // lastUpdatedAt is 5000 ms in the past. Under the default threshold the first update
        // leaves friends empty; with friendsDataTimeThreshold lowered to 1000, the second update
        // reloads both friends.
        Game.set("lastUpdatedAt", System.currentTimeMillis() - 5000);
        update();
        assertEquals(0, Game.friends.size());
        Game.set("friendsDataTimeThreshold", 1000);
        update();
        assertEquals(2, Game.friends.size());
    }

    @Test
    public void updateOfAUserNeverCreatedCreatesItInstead() throws Exception {
        // The device remembers 1004 as signed in once, but the cloud has no such user, so the
        // update path is expected to create the record with the local progress level 4.
        Game.defaults.put("facebookId", "1004");
        Game.defaults.put("isSignedInOnce", true);
        Game.set("progressLevel", 4);
        login("1004");
        assertEquals(4, cloud("1004").getInt("progress_level"));
        assertTrue(Game.shown.contains("popup 6"));
    }

    @Test
    public void newFlagResetsThePendingProgress() throws Exception {
        login("1001");
        Game.set("progressLevel", 6);
        // The fourth argument is true here. The test expects the native side to be told to
        // overwrite, tempProgressLevel to go back to 1 and the cloud levels to become a single 0.
        fb.createUserCloud(ParseUser.getCurrentUser().getObjectId(), 6, Game.scores, true, "1001", false);
        settle();
        assertTrue(Game.flag("dbReadyToOverwriteData"));
        assertEquals(1, Game.num("tempProgressLevel"));
        assertEquals(List.of(0), Game.cloudLevels);
    }

    @Test
    public void keysSyncStoresTheTicketsOnline() throws Exception {
        login("1001");
        Game.tickets.add("1003.png");
        Game.shown.clear();
        fb.updateTicketCloud();
        settle();
        // The online Tickets field holds exactly the device's ticket list. With the network off,
        // the sync only shows wifiLost.
        assertEquals("[\"1003.png\"]", cloud("1001").get("Tickets").toString());
        assertEquals(List.of("mailbox answer keys true"), Game.shown);
        stage.network(false);
        Game.shown.clear();
        fb.updateTicketCloud();
        assertEquals(List.of("wifiLost"), Game.shown);
    }

    @Test
    public void developmentModeWritesALevelHistory() throws Exception {
        login("1001");
        fb.developModeUpdate(7);
        settle();
        // The saved level array must match exactly, seven entries ending in 0, alongside
        // progress_level 7.
        assertEquals("[1000,2000,3000,4000,5000,1000,0]", cloud("1001").get("level").toString());
        assertEquals(7, cloud("1001").getInt("progress_level"));
        ParseUser.getCurrentUser().put("ticketMode", 1);
        // A reset update must leave a ticketMode of 1, already set on the current user, unchanged.
        fb.updateUserParseReset(1, new ArrayList<>(), false);
        settle();
        assertEquals(1, cloud("1001").getInt("ticketMode"));
    }

    @Test
    public void parseErrorsShowTheirMessages() {
        // Code 251 logs its event, sets error message 5 and shows popup 10. CONNECTION_FAILED logs
        // 100 and an unknown -1 logs 9999, each with no popup. INVALID_SESSION_TOKEN logs 209,
        // then message 5 and popup 10 follow again.
        fb.handleParseFBError(new ParseException(251, "linked"));
        assertEquals(List.of("event parse error 251", "error message 5/5", "popup 10"), Game.shown);
        Game.shown.clear();
        fb.handleParseFBError(new ParseException(ParseException.CONNECTION_FAILED, "offline"));
        fb.handleParseFBError(new ParseException(-1, "other"));
        fb.handleParseFBError(new ParseException(ParseException.INVALID_SESSION_TOKEN, "no session"));
        assertEquals(List.of("event parse error 100", "event parse error 9999", "event parse error 209", "error message 5/5", "popup 10"), Game.shown);
        Game.shown.clear();
        // On the game scene the popup is dropped, but the error message is still set.
        Game.set("scene", "game");
        fb.handleParseFBError(new ParseException(251, "linked"));
        assertEquals(List.of("event parse error 251", "error message 5/5"), Game.shown);
    }

    @Test
    public void endedSessionLogsInAgainAndSyncsOnTheLoadingScene() throws Exception {
        login("1001");
        Game.set("scene", "loading");
        // With every session ended, the update first logs error 209 and is still expected to save
        // progress 8, logging in again on the loading scene.
        stage.parse.endSessions();
        Game.set("progressLevel", 8);
        Game.scores.add(100);
        Game.shown.clear();
        update();
        assertTrue(Game.shown.contains("event parse error 209"));
        assertEquals(8, cloud("1001").getInt("progress_level"));
    }
}
