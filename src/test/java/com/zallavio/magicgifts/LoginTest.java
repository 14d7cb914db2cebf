/*
 * Walks FacebookManagerV4's login lifecycle on the example world: a first sign-in with its gem
 * bonus and cloud creation, a cancelled login, and a returning player's restored progress. It also
 * covers restore at startup through stage.start, resume sync, and a second Facebook account on the
 * same device. For that account, the multiple-account popup blocks cloud writes until
 * resetDifferentUserProgress is called with choice 0, 1 or 2.
 */
package com.zallavio.magicgifts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.AccessToken;
import com.parse.ParseUser;

import java.util.List;

import org.junit.Test;

public class LoginTest extends GameCase {
    @Test
    public void newUserOnANewDeviceGetsTenGemsAndIsCreated() throws Exception {
        // Progress made before the first login is carried into the newly created cloud record.
        Game.set("progressLevel", 3);
        fb.parseFacebookLoginV4();
        settle();
        stage.answer("accept 1001");
        // A new user on a new device gets 10 gems, and the world's Facebook id and gender f are
        // stored in defaults.
        assertEquals(10, Game.num("gems"));
        assertTrue(Game.shown.containsAll(List.of("connectionOn", "popup 6", "connected with Facebook")));
        assertEquals(3, cloud("1001").getInt("progress_level"));
        assertEquals("1001", Game.defaults.get("facebookId"));
        assertEquals("f", Game.defaults.get("gender"));
        fb.parseFacebookLogOut(false);
        settle();
        // A second new user on the same device leaves gems at 10, not 20, and ends with the
        // multiple-account popup.
        login("1004");
        assertEquals(10, Game.num("gems"));
        assertEquals("multiple-account popup (new user)", Game.shown.get(Game.shown.size() - 1));
    }

    @Test
    public void cancelledLoginShowsTheSessionError() throws Exception {
        fb.parseFacebookLoginV4();
        settle();
        // Cancelling shows error message 4 and popup 10 and leaves no Parse user.
        stage.answer("cancel");
        assertTrue(Game.shown.containsAll(List.of("error message 4/4", "popup 10")));
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void returningPlayerGetsProgressBackWithoutGems() throws Exception {
        // 1002 exists in the cloud with level 8 and seven scores; login copies them to the device,
        // grants no gems and stores lastUpdatedAt as a Long timestamp.
        login("1002");
        assertEquals(8, Game.num("progressLevel"));
        assertEquals(List.of(3000, 2500, 4100, 3900, 2000, 1500, 3300), Game.scores);
        assertEquals(8, cloud("1002").getInt("progress_level"));
        assertEquals(7, cloud("1002").getJSONArray("level").length());
        assertTrue(Game.shown.contains("popup 6"));
        assertEquals(0, Game.num("gems"));
        assertTrue(Game.defaults.get("isSignedInOnce").equals(true));
        assertTrue((Long) Game.values.get("lastUpdatedAt") > 0);
    }

    @Test
    public void startUpRestoresALinkedUserAndSyncs() throws Exception {
        login("1001");
        Game.set("progressLevel", 6);
        Game.scores.add(100);
        // Starting again with the user still linked sets defaultuserid to 1001, syncs the pending
        // progress 6 and grants friends permission.
        stage.start();
        assertEquals("1001", Game.values.get("defaultuserid"));
        assertEquals(6, cloud("1001").getInt("progress_level"));
        assertEquals(1, Game.num("friendsPermission"));
    }

    @Test
    public void startUpWithATokenButNoLinkedUserLogsOutSilently() throws Exception {
        login("1001");
        // Only Parse is logged out, so the Facebook token has no linked user; startup drops the
        // token without popup 34, and defaultuserid falls back to "me".
        ParseUser.logOut();
        stage.start();
        assertNull(AccessToken.getCurrentAccessToken());
        assertFalse(Game.shown.contains("popup 34"));
        assertEquals("me", Game.values.get("defaultuserid"));
    }

    @Test
    public void resumeSyncPushesProgressThenReadsRequests() throws Exception {
        login("1001");
        Game.set("progressLevel", 9);
        Game.scores.add(100);
        // A key sent before the sync ends up last in the mailbox, read after the progress push.
        stage.graph.sendRequest("1003", List.of("1001"), Texts.MESSAGE_SEND_KEY);
        fb.parseUserSync();
        settle();
        assertEquals(9, cloud("1001").getInt("progress_level"));
        assertEquals("milliplaymagicgifts:key", Game.mailbox.get(Game.mailbox.size() - 1).type);
    }

    /**
     * Logs 1001 in and out, leaves progress 5 with scores 100 and 200 on the device, then logs in
     * as 1002, whose cloud record is at level 8.
     */
    private void secondAccount() throws Exception {
        login("1001");
        fb.parseFacebookLogOut(false);
        settle();
        Game.set("progressLevel", 5);
        Game.scores.addAll(List.of(100, 200));
        login("1002");
    }

    @Test
    public void anotherAccountRaisesThePopupAndBlocksCloudWrites() throws Exception {
        secondAccount();
        assertTrue(Game.flag("multipleAccountPopup"));
        // Every write path below must leave updatedAt and progress 8 unchanged while the popup is
        // up.
        Object updated = cloud("1002").get("updatedAt");
        fb.updateUserCloud(5, Game.scores, false, "1002", false);
        fb.createUserCloud(ParseUser.getCurrentUser().getObjectId(), 5, Game.scores, false, "1002", false);
        fb.updateTicketCloud();
        fb.updateUserParse(5, Game.scores, false);
        settle();
        assertEquals(updated, cloud("1002").get("updatedAt"));
        assertEquals(8, cloud("1002").getInt("progress_level"));
    }

    @Test
    public void keepingTheOldAccountLogsOutAndRestoresIt() throws Exception {
        secondAccount();
        // Choice 0 restores 1001 as facebookId, logs Parse out, clears the popup and leaves 1002's
        // cloud record untouched.
        fb.resetDifferentUserProgress(fb.get_isNewUser(), 0);
        settle();
        assertEquals("1001", Game.defaults.get("facebookId"));
        assertNull(ParseUser.getCurrentUser());
        assertFalse(Game.flag("multipleAccountPopup"));
        assertEquals(8, cloud("1002").getInt("progress_level"));
    }

    @Test
    public void resettingProgressAdoptsTheAccountFromLevelOne() throws Exception {
        secondAccount();
        // Choice 1 resets 1002 to level 1 with scores [0] on both device and cloud, and records
        // 1002 as prevfacebookId.
        fb.resetDifferentUserProgress(fb.get_isNewUser(), 1);
        settle();
        assertEquals(1, cloud("1002").getInt("progress_level"));
        assertEquals("[0]", cloud("1002").get("level").toString());
        assertEquals(1, Game.num("progressLevel"));
        assertEquals(List.of(0), Game.scores);
        assertEquals("1002", Game.defaults.get("prevfacebookId"));
    }

    @Test
    public void adoptingTheAccountKeepsThisDevicesProgress() throws Exception {
        secondAccount();
        // Choice 2 writes the device's level 5 and scores [100,200] over 1002's record, adopts
        // 1002 as facebookId with its gender m, and clears the popup.
        fb.resetDifferentUserProgress(fb.get_isNewUser(), 2);
        settle();
        assertEquals(5, cloud("1002").getInt("progress_level"));
        assertEquals("[100,200]", cloud("1002").get("level").toString());
        assertEquals("1002", Game.defaults.get("facebookId"));
        assertEquals("m", Game.defaults.get("gender"));
        assertFalse(Game.flag("multipleAccountPopup"));
    }
}
