/*
 * Binds Java callers to native code: every method is native, so behaviour comes entirely from the
 * loaded native library. Java reads levels, scores, lives, remaining seconds, tickets, thresholds
 * and the current scene through it. It pushes back mailbox requests, portal status, gems, popups,
 * Facebook error messages and analytics events for Parse, Facebook and local notifications.
 * Nothing here synchronises, so a call runs on whichever thread makes it. Calling any method
 * before the library is loaded throws UnsatisfiedLinkError.
 */
package com.zallavio.magicgifts;

import java.util.ArrayList;

public class JavaInterface {
    public native int     getProgressLevel();
    public native int     getCurrentLevel();
    public native int     current_score();

    public native void    updateStatus();
    public native int     getFullLives();
    public native int     getRemainingLives();
    public native int     getRemainingSeconds();
    public native int     datesDifferenceNotifications();
    public native void    addFreeGems(int value);

    public native ArrayList<String> getTickets();
    public native void    checkTickets(String value);
    public native String  concatNamePNG(String value);
    public native void    portalStatusChangedCloud(boolean value);
    public native void    tempPortalStatus(boolean value);

    public native boolean isRequestInFile(ArrayList<StructureTypes.Messagerequestscell> value);
    public native void    insertMessagerequestscell(ArrayList<StructureTypes.Messagerequestscell> value);
    public native void    clear_mailRequests();
    public native void    filterMessageRequestFileLogOut();
    public native void    updateInboxReadFileActionCallback();
    public native void    respondRequestMailbox(String type, boolean value);
    public native void    faceBookRequestRespond(boolean value, boolean value2);

    public native boolean getIsFacebookLoginSuccesfull();
    public native void    setIsFacebookLoginSuccesfull(boolean value);
    public native int     get_friends_data_time_threshold();
    public native int     invitable_enabled();
    public native boolean isGameScene();
    public native boolean isLoadingScene();

    public native void    showPopUp(int value);
    public native void    setFBErrorMessage(int title, int message);
    public native void    facebookSharedSucceedRemovePopUpShare();

    public native void    registerParseErrorEvent(int value);
    public native void    registerFacebookErrorEvent(int value);
    public native void    registerFriendsCount(int value);
    public native void    registerInvitationAcceptedEvent(String fromId, String date);
    public native void    registerLocalNotificationEvent(String message, int value, String time);
}
