/*
 * Plain data holders for friends' progress, leaderboard rows, request messages and invitable
 * friends. The holders are non-static inner classes, so creating one needs a StructureTypes
 * instance; each create method provides that path and returns a fresh object. Lists of friendsdata
 * and invitableFriend are the types that SyncInterface passes to native code.
 */
package com.zallavio.magicgifts;

import java.util.ArrayList;

public class StructureTypes {
    public StructureTypes() {
    }
    class friendsdata {
        String name = "";
        String friendid = "";
        /**
         * Starts empty; current_level starts at 1, and the strings start as empty text rather than
         * null.
         */
        ArrayList<Integer> levelscore = new ArrayList<Integer>();
        int current_level = 1;
        String date = "";
    }
    public friendsdata createFriendsdata() {return new friendsdata();}
    class leaderboardcell {
        String name;
        int levelscore;
        String image;
        int position;
        boolean isfacebook;
        String type;

        /**
         * Every field is set here, since this holder has no default values.
         */
        public leaderboardcell(String _name, int _levelscore, String _image, int _position, boolean _isfacebook, String _type) {
            name = _name;
            levelscore = _levelscore;
            image = _image;
            position = _position;
            isfacebook = _isfacebook;
            type = _type;
        }
    }
    public leaderboardcell createLeaderboardCell(String name, int levelscore, String image, int position, boolean isfacebook, String type) {
        leaderboardcell lc = new leaderboardcell(name, levelscore, image, position, isfacebook, type);
        return lc;
    }
    class Messagerequestscell {
        String name = "";
        String image = "";
        String iduser = "";
        String type = "";
        String objectid = "";
        /**
         * All three flags start false until set.
         */
        boolean isreceived = false;
        boolean isSelected = false;
        boolean isAccepted = false;
    }
    public Messagerequestscell createMessagerequestscell() {return new Messagerequestscell();}
    class invitableFriend {
        String name;
        String pictureURL;
        int invited;
        String userId;
    }
    /**
     * Its fields start as null and 0 until the caller fills them.
     */
    public invitableFriend createinvitableFriend() {return new invitableFriend();}
}
