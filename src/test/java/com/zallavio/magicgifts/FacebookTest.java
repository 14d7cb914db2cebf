/*
 * Covers FacebookManagerV4's Graph features on the example world: friends permission, friend
 * progress and pictures, invitable friends, sharing, invites, the request mailbox and error
 * handling. Each dialog is opened, settled, then answered through stage.answer, where "accept
 * 1001", "decline 1001", "cancel" or "fail" chooses the player's response and account. Assertions
 * read Game's recorded values, Game.shown's ordered popup and event log, the requests and posts
 * held by stage.graph, and the pictures in the activity's files directory.
 */
package com.zallavio.magicgifts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class FacebookTest extends GameCase {
    /**
     * Logs in as 1001 but declines the friends permission, so no friends are loaded, then clears
     * Game.shown so later assertions see only their own output.
     */
    private void signInDecliningFriends() throws Exception {
        fb.parseFacebookLoginV4();
        settle();
        stage.answer("decline 1001");
        Game.shown.clear();
    }

    /**
     * Pictures are stored as the id followed by .png in the activity's files directory.
     */
    private boolean picture(String id) {
        return new File(stage.activity.getFilesDir(), id + ".png").exists();
    }

    /** The mailbox's requests, sorted: their deletes answer in any order. */
    private List<String> types() {
        // substring(20) drops the first 20 characters, the type's namespace and its colon, so a
        // type ending in ":key" yields "key". isreceived then chooses the wording, e.g. "life
        // received from 1002".
        List<String> types = new ArrayList<>();
        for (StructureTypes.Messagerequestscell cell : Game.mailbox) {
            types.add(cell.type.substring(20) + (cell.isreceived ? " received from " : " asked by ") + cell.iduser);
        }
        Collections.sort(types);
        return types;
    }

    @Test
    public void grantedFriendsPermissionLoadsFriends() throws Exception {
        signInDecliningFriends();
        assertEquals(0, Game.num("friendsPermission"));
        assertEquals(0, Game.friends.size());
        fb.requestUserFriendsPermission();
        settle();
        stage.answer("accept 1001");
        // Accepting records permission 1 and loads the world's two friends.
        assertEquals(1, Game.num("friendsPermission"));
        assertEquals(2, Game.friends.size());
        assertTrue(Game.shown.contains("popup 6"));
    }

    @Test
    public void refusedFriendsPermissionShowsTheError() throws Exception {
        signInDecliningFriends();
        fb.requestUserFriendsPermission();
        settle();
        stage.answer("cancel");
        // Cancelling shows error message 10 and popup 10 and clears askForFriendsRequest.
        assertEquals(List.of("error message 10/10", "popup 10"), Game.shown);
        assertFalse(Game.flag("askForFriendsRequest"));
    }

    @Test
    public void friendsGetTheirCloudProgressAndPictures() throws Exception {
        login("1001");
        Game.friends.clear();
        fb.getFriendsFacebookDataV4();
        settle();
        // Friend 1002 carries level 8 and the same seven scores that LoginTest restores when 1002
        // logs in.
        assertEquals("1002 8 [3000, 2500, 4100, 3900, 2000, 1500, 3300]", Game.friends.get(0).friendid + " " + Game.friends.get(0).current_level + " " + Game.friends.get(0).levelscore);
        assertEquals("1003 4", Game.friends.get(1).friendid + " " + Game.friends.get(1).current_level);
        assertEquals(2, Game.num("friendsPlayed"));
        // Pictures are fetched for the player and for both friends.
        assertTrue(picture("1001") && picture("1002") && picture("1003"));
        Game.friends.clear();
        // The fetch made while Graph fails must add no friends. After fail is reset with null, the
        // next fetch loads exactly two, so the list ends at 2.
        stage.graph.fail("1001", new JSONObject().put("type", "FacebookApiException").put("code", 2));
        fb.getFriendsFacebookDataV4();
        settle();
        stage.graph.fail("1001", null);
        fb.getFriendsFacebookDataV4();
        settle();
        assertEquals(2, Game.friends.size());
    }

    @Test
    public void invitableFriendsAreStored() throws Exception {
        login("1001");
        fb.getInvitableFriends();
        settle();
        assertEquals(2, Game.invitable.size());
        // Invitable friends keep the world's order: Eva Fox first, user 1004 second.
        assertEquals("Eva Fox", Game.invitable.get(0).name);
        assertEquals("1004", Game.invitable.get(1).userId);
    }

    @Test
    public void picturesAreRemoved() throws Exception {
        login("1001");
        fb.getInvitableFriends();
        settle();
        // Files named 0.png and 1.png are created beside the pictures; removing the invitable
        // pictures and then the Facebook pictures must leave the directory empty.
        for (String name : new String[] {"0.png", "1.png"}) {
            assertTrue(new File(stage.activity.getFilesDir(), name).createNewFile());
        }
        fb.removeInvitableFriendsPictures();
        fb.removeFacebookPictures();
        settle();
        assertEquals(0, stage.activity.getFilesDir().list().length);
    }

    @Test
    public void shareIsCountedOnceAndNotWhenCancelled() throws Exception {
        login("1001");
        // The first share is accepted and the second cancelled, giving one post and shareCount 1;
        // a failing share then shows error message 12 and popup 10.
        fb.shareActions();
        settle();
        stage.answer("accept");
        fb.shareActions();
        settle();
        stage.answer("cancel");
        assertEquals(1, Game.num("shareCount"));
        assertEquals(1, stage.graph.posts.size());
        Game.shown.clear();
        fb.shareActions();
        settle();
        stage.answer("fail");
        assertEquals(List.of("error message 12/12", "popup 10"), Game.shown);
    }

    @Test
    public void invitesAddTheRecipients() throws Exception {
        login("1001");
        fb.inviteFacebookFriendsViaWebDialog();
        settle();
        // Both chosen recipients are counted, and each Graph request carries the invite text.
        stage.answer("accept 1004 1005");
        assertEquals(2, Game.num("invitedFriends"));
        assertEquals(Texts.INVITE_FACEBOOK_FRIENDS_MESSAGE, stage.graph.requestsTo("1005").get(0).getString("message"));
    }

    @Test
    public void mailboxReadDeletesAndStoresEachRequestOnce() throws Exception {
        // Login already reads the mailbox, storing a key request from 1003 and a life from 1002
        // and deleting both from Graph. A new ask-lives request read twice adds one entry, so the
        // count is 3, not 4.
        login("1001");
        assertEquals(List.of("key asked by 1003", "life received from 1002"), types());
        assertEquals(0, stage.graph.requestsTo("1001").size());
        stage.graph.sendRequest("1002", List.of("1001"), Texts.MESSAGE_ASK_LIVES);
        fb.readRequests();
        settle();
        fb.readRequests();
        settle();
        assertEquals(3, Game.mailbox.size());
    }

    @Test
    public void requestTypeComesFromTheMessage() throws Exception {
        signInDecliningFriends();
        // Besides the two requests present at login, ask-lives is filed as "life asked" and
        // ask-for-key as "key asked". Send-key is filed as "key received", and any other text such
        // as "Hello" as "life received".
        for (String message : new String[] {Texts.MESSAGE_ASK_LIVES, Texts.MESSAGE_ASK_FOR_KEY, Texts.MESSAGE_SEND_KEY, "Hello"}) {
            stage.graph.sendRequest("1003", List.of("1001"), message);
        }
        fb.readRequests();
        settle();
        assertEquals(List.of("key asked by 1003", "key asked by 1003", "key received from 1003", "life asked by 1003", "life received from 1002", "life received from 1003"), types());
    }

    @Test
    public void aKeyFromASenderAlreadyInTheTicketsIsNotStored() throws Exception {
        signInDecliningFriends();
        // 1002 already has a ticket, so its sent key is not stored while 1003's is; both requests
        // are still deleted from Graph.
        Game.tickets.add("1002.png");
        stage.graph.sendRequest("1002", List.of("1001"), Texts.MESSAGE_SEND_KEY);
        stage.graph.sendRequest("1003", List.of("1001"), Texts.MESSAGE_SEND_KEY);
        fb.readRequests();
        settle();
        assertEquals(List.of("key asked by 1003", "key received from 1003", "life received from 1002"), types());
        assertEquals(0, stage.graph.requestsTo("1001").size());
    }

    @Test
    public void askingFriendsIsAnsweredOnce() throws Exception {
        login("1001");
        // With isFinalFacebookWindowRequest set, an accepted askforticket answers once with "false
        // true" and sends the ask-for-key text. The cancelled second request adds nothing; after
        // the flag is set again, the third one's cancel answers "true true".
        Game.set("isFinalFacebookWindowRequest", true);
        fb.requestToFriendsFP(new ArrayList<>(List.of("1002")), "askforticket", "ask");
        settle();
        Game.shown.clear();
        stage.answer("accept");
        assertEquals(List.of("request answer false true"), Game.shown);
        assertEquals(Texts.MESSAGE_ASK_FOR_KEY, stage.graph.requestsTo("1002").get(0).getString("message"));
        fb.requestToFriendsFP(new ArrayList<>(List.of("1003")), "askforlive", "ask");
        settle();
        stage.answer("cancel");
        assertEquals(1, Game.shown.size());
        Game.set("isFinalFacebookWindowRequest", true);
        fb.requestToFriendsFP(new ArrayList<>(List.of("1003")), "askforlive", "ask");
        settle();
        stage.answer("cancel");
        assertEquals("request answer true true", Game.shown.get(1));
        // An unlock request to two ids counts both as invited friends.
        fb.requestToFriendsFP(new ArrayList<>(List.of("1004", "1005")), "unlock", "ask");
        settle();
        stage.answer("accept");
        assertEquals(2, Game.num("invitedFriends"));
    }

    @Test
    public void sendingFromTheMailboxAnswersTheMailbox() throws Exception {
        login("1001");
        Game.shown.clear();
        // Picks whichever mailbox cell came from 1003, since the stored order is not fixed.
        StructureTypes.Messagerequestscell asked = Game.mailbox.get(Game.mailbox.get(0).iduser.equals("1003") ? 0 : 1);
        // Sending a key with that request's object id answers the mailbox and removes the request,
        // leaving only 1002's life.
        fb.mailBoxRequestsFP(new ArrayList<>(List.of("1003")), new ArrayList<>(List.of(asked.objectid)), "sendticket", "send");
        settle();
        stage.answer("accept");
        assertEquals(List.of("mailbox answer sendticket true"), Game.shown);
        assertEquals(List.of("life received from 1002"), types());
        assertEquals(Texts.MESSAGE_SEND_KEY, stage.graph.requestsTo("1003").get(0).getString("message"));
        fb.mailBoxRequestsFP(new ArrayList<>(List.of("1002")), new ArrayList<>(), "sendlive", "send");
        settle();
        stage.answer("cancel");
        // A cancelled sendlive answers false; mailboxRequests still reaches 2 after the two calls.
        assertEquals("mailbox answer sendlive false", Game.shown.get(1));
        assertEquals(2, Game.num("mailboxRequests"));
    }

    /**
     * Logs in with Graph failures cleared, makes every Graph call for 1001 fail with the given
     * type, code and subcode, and returns what parseUserSync shows. The returned list is
     * Game.shown itself, so the next call clears it.
     */
    private List<String> graphError(String type, int code, int subcode) throws Exception {
        stage.graph.fail("1001", null);
        login("1001");
        stage.graph.fail("1001", new JSONObject().put("type", type).put("code", code).put("subcode", subcode));
        Game.shown.clear();
        fb.parseUserSync();
        settle();
        return Game.shown;
    }

    @Test
    public void oauthErrorsLogOutWithTheirMessage() throws Exception {
        // OAuth code 190 drops the access token and sets userState 0. Subcode 460 maps to message
        // 9, subcodes 459 and 464 to message 7, and OAuth code 102 to message 5.
        assertTrue(graphError("OAuthException", 190, 460).containsAll(List.of("event facebook error 190", "error message 9/9", "popup 10")));
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(0, Game.num("userState"));
        assertTrue(graphError("OAuthException", 190, 459).contains("error message 7/7"));
        assertTrue(graphError("OAuthException", 190, 464).contains("error message 7/7"));
        assertTrue(graphError("OAuthException", 102, 0).contains("error message 5/5"));
    }

    @Test
    public void otherFacebookErrorsKeepTheSession() throws Exception {
        // Code 2 shows message 8 and popup 10 without logging out. Errors 1 and 4 then add four
        // entries, the one at index 4 being message 8 again, and the token survives.
        assertEquals(List.of("event facebook error 2", "error message 8/8", "popup 10"), graphError("FacebookApiException", 2, 0));
        fb.handleParseFBError(new FacebookRequestError(1, "FacebookApiException", "unknown"));
        fb.handleParseFBError(new FacebookRequestError(4, "FacebookApiException", "too many calls"));
        assertEquals("error message 8/8", Game.shown.get(4));
        assertEquals(7, Game.shown.size());
        assertEquals("1001", AccessToken.getCurrentAccessToken().getUserId());
        Game.shown.clear();
        // A null error shows message 4 and popup 10, a friends-permission error shows message 10
        // and popup 10, and after both the token is gone.
        fb.handleParseFBError(null);
        fb.handleRequestFriendsPermissionError();
        settle();
        assertEquals(List.of("error message 4/4", "popup 10", "error message 10/10", "popup 10"), Game.shown);
        assertNull(AccessToken.getCurrentAccessToken());
    }
}
