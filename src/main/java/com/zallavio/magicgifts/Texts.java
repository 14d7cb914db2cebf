/*
 * Constants for the game's user-facing strings: gift and key request messages with their dialog
 * titles, support mail parts, share texts, invite texts for mail, SMS and social posts, and
 * notification texts. NotificationManagerGP uses NOTIFICATION_TITLE and NOTIFICATION_MESSAGE when
 * a push payload lacks a title or alert, and NOTIFICATION_FULL_LIVES as the body of the full-lives
 * alarm.
 */
package com.zallavio.magicgifts;

public class Texts {
    public static final String MESSAGE_SEND_LIVES = "A gift from me to you!";
    public static final String MESSAGE_SEND_KEY = "A key from me to you!";
    public static final String MESSAGE_ASK_LIVES = "I am out of lives! Please help me!";
    public static final String MESSAGE_ASK_FOR_KEY = "Please help me to unlock the next world!";

    public static final String TITLE_SEND_LIVES = "Send free lives!";
    public static final String TITLE_SEND_KEY = "Send keys!";
    public static final String TITLE_ASK_LIVES = "Ask for more lives!";
    public static final String TITLE_ASK_FOR_KEY = "Ask for keys!";

    public static final String CREDITS_VERSION_TITLE = "Magic Gifts v";

    /**
     * A mailto URI with the subject already in its query, so a mail app opens with the subject
     * filled in.
     */
    public static final String SUPPORT_SUBJECT_MAIL = "mailto:support@studio.example?subject=Support Email";
    /**
     * Separator text placed between parts of a composed subject or body.
     */
    public static final String SUPPORT_SUBJECT_MAIL2 = " - ";
    public static final String SUPPORT_RECIPIENT = "help@studio.example";
    public static final String SUPPORT_BODY_MAIL = "~~ Please describe the problem you are facing in detail below: ~~\nIssue: ";
    public static final String SUPPORT_SUBJECT_MAILNEW = "Support Email";

    public static final String SHARE_TITLE = "Play Magic Gifts";
    public static final String SHARE_DESCRIPTION = "It's magical";
    /**
     * A path starting with a slash rather than a full location.
     */
    public static final String SHARE_FRIEND_PASS_LINK_IMAGE_1 = "/passedfriend.jpg";

    public static final String INVITE_EMAIL_TITLE = "Magic Gifts";
    public static final String INVITE_EMAIL_MESSAGE = "Come and play Magic Gifts with me! Download for Free:";
    /**
     * A mailto URI with no recipient, so the user chooses who gets the invite; only the subject is
     * preset.
     */
    public static final String INVITE_EMAIL_RECIPIENT = "mailto:?subject=Magic Gifts";

    public static final String INVITE_FACEBOOK_MESSAGE = "Come and play Magic Gifts with me! Download for Free:";

    public static final String INVITE_FACEBOOK_FRIENDS_TO_UNLOCK_MESSAGE = "Join me on Magic Gifts, and help me unlock the portal!";
    public static final String INVITE_FACEBOOK_FRIENDS_TITLE = "Magic Gifts";
    public static final String INVITE_FACEBOOK_FRIENDS_MESSAGE = "Come and play Magic Gifts with me!";

    public static final String INVITE_SMS_MESSAGE = "Come and play Magic Gifts with me! Download for Free:";

    public static final String NOTIFICATION_TITLE = "Magic Gifts!";
    public static final String NOTIFICATION_MESSAGE = "Help Milly! Come back to Magic Gifts and help retrieve the precious gifts!!";
    /**
     * Contains a typographic apostrophe, not an ASCII one.
     */
    public static final String NOTIFICATION_FULL_LIVES = "Your lives have been restored! Let’s play Magic Gifts!";

    public static final String INVITE_MESSAGE = "Play Magic Gifts Now! Explore Gift Land's mysterious towers.";
}
