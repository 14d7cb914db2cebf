/*
 * Declares native methods whose bodies come from the loaded native library; calling any of them
 * before that library is loaded throws UnsatisfiedLinkError.
 */
package com.zallavio.magicgifts;

import java.util.ArrayList;

public class DatabaseHelper {
    public native ArrayList<Integer> getScoresFromDb();
    public native ArrayList<String>  getFriendsIDs();
    public native int     selectInvitableFriendsCount();
    public native void    deleteFriendsAndScoreRecords();

    public native void    set_dbReadyToOverwriteData(boolean value);
    public native void    dbReadyToOverwriteFriendsData(boolean value);
    public native void    overwriteLocalDataWithParseData(boolean value);
    public native void    set_safeToShowPopUpNewProgress(boolean value);
}
