/*
 * Declares the JNI entry points into the native game state used for online syncing: friend lists,
 * level progress, user ids, mailbox requests, invitations and social account status. Every method
 * is native, so calling one before its native library is loaded throws UnsatisfiedLinkError.
 * Several names appear twice, such as tempProgressLevel, where one overload takes a value and the
 * other returns one. Collections cross as whole ArrayLists, and the _Clear methods exist next to
 * the list setters and the _PushBack methods that pass single values.
 */
package com.zallavio.magicgifts;

import java.util.ArrayList;

public class SyncInterface {

    public native boolean  getAskForFriendsRequest();
    public native void     askForFriendsRequest(boolean value);
    public native boolean  get_isSyncKirkiloui();
    public native void     set_isSyncKirkiloui(boolean bVal);
    public native void     startSyncing();
    public native void     endSyncing(boolean bVal);
    public native void     saveAndSyncAchievements();
    public native void     connectionOn();
    public native void     connectionOff();
    public native void     wifiLost();
    public native boolean  findDownloadedPath(String value);
    public native void     invitedFriends(int value);
    public native int      invitedFriends();
    public native void     friendsPlayed(int value);
    public native int      friendsPassed();

    /**
     * Takes StructureTypes.friendsdata objects, which carry each friend's name, id, level scores,
     * current level and date.
     */
    public native void    friendstruct(ArrayList<StructureTypes.friendsdata> data);
    public native void    friendstruct_Clear();
    public native void    set_userEncodedId(String value);
    public native String  userEncodedId();

    public native int     tempProgressLevel();
    public native void    tempProgressLevel(int value);
    public native int     tempProgressWorld();
    public native void    tempProgressWorld(int value);
    public native void    tempParseLevels_PushBack(int value);
    public native void    tempParseLevels_Clear();

    public native void    verifiedRequests_Clear();
    /**
     * Passes the whole list of strings in one call, with verifiedRequests_Clear as the matching
     * reset.
     */
    public native void    verifiedRequests(ArrayList<String> value);

    public native void    clear_defaultuserid();
    public native void    set_defaultuserid(String value);
    public native String  get_defaultuserid();
    public native void    clear_defaultusername();
    public native void    set_defaultusername(String value);
    public native String  get_defaultusername();

    public native void    shareCount(int value);
    public native int     sharing_Type();

    public native void    updateMailboxLabel();
    public native void    isReadyToReadRequest(boolean value);
    public native boolean isReadyToReadRequest();
    public native int     get_friendsDataState();
    public native void    set_friendsDataState(int value);

    public native void    ticketsystemPushBack(String value);
    /**
     * Returns an ArrayList built on the native side; ticketsystemPushBack adds one string at a
     * time and clear_ticketSystem empties it.
     */
    public native ArrayList<String> ticketsystem();
    public native void    clear_ticketSystem();

    public native ArrayList<String> selectedInvitableFriends();
    public native void    selectedInvitableFriendsClear();
    public native void    resetInviteTime();
    /**
     * Takes the invitableFriend holders from StructureTypes, each with a name, picture URL, an
     * invited value and a user id.
     */
    public native void    set_invitationFriendsStructure(ArrayList<StructureTypes.invitableFriend> data);
    public native void    saveInvitationsHaveBeenSent();
    public native void    showUpdatedProgressPopup(boolean value);

    /**
     * The value is a long, matched by set_lastUpdatedAt below.
     */
    public native long    get_lastUpdatedAt();
    public native void    set_lastUpdatedAt(long value);

    public native int     get_user_fb_current_state();
    public native void    set_user_fb_current_state(int value);
    public native int     get_current_friends_permission();
    public native void    set_current_friends_permission(int value);
    public native void    didFinishConnectingWithFacebook();
    public native boolean get_giveGemsConnect();
    public native void    set_giveGemsConnect(boolean value);
    public native boolean get_shouldSyncOnActive();
    public native void    set_shouldSyncOnActive(boolean value);

    public native void    unlockPortalInvitedFriends(int value);
    public native void    counterRequestMailbox(int value);

    public native boolean getIsMultipleFacebookAccountPopupActive();
    public native void    setIsMultipleFacebookAccountPopupActive(boolean value);

    public native void    isFinalFacebookWindowRequest(boolean value);
    public native boolean isFinalFacebookWindowRequest();
    public native void    set_userDecodedID(String value);
    public native int shareFriend_Size();
    public native String shareFriend_GetName(int value);
}
