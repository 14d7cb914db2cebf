package com.zallavio.magicgifts;

public class Config {
    // A life is restored every NEW_LIFE_SECONDS.
    public static final int NEW_LIFE_SECONDS = 1800;

    // One entry per alarm request code: NotificationManagerGP.stopNotifications cancels each one
    // before NOTF_TYPES_SIZE.
    public enum notificationCategories {
        NOTF_LOCAL,
        NOTF_FULL_LIVES,
        NOTF_TYPES_SIZE
    }

    public enum friends_Permission {
        FB_FRIENDS_NO_PERMISSION,
        FB_FRIENDS_PERMISSION
    }

    public enum friends_Data_State {
        FRIENDS_DATA_TO_DOWNLOAD,
        FRIENDS_DATA_DOWNLOADING
    }

    public enum user_State {
        FB2_STATE_NOT_CONNECTED,
        FB2_STATE_USERDATA
    }
}
