package com.zallavio.magicgifts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;

public class OfflineTest extends GameCase {
    @Test
    public void startUpOfflineTakesTheStoredName() throws Exception {
        stage.network(false);
        Game.set("defaultusername", "Old");
        // Game.defaults is the UserDefaults store, so this is the stored name that replaces "Old".
        Game.defaults.put("defaultUsername", "Zoe");
        stage.start();
        assertEquals("Zoe", Game.values.get("defaultusername"));
        assertEquals("me", Game.values.get("defaultuserid"));
        assertEquals(List.of("connectionOff"), Game.shown);
    }

    @Test
    public void resumeOfflineWithNoStoredNameTakesMe() throws Exception {
        stage.network(false);
        Game.set("defaultusername", "Old");
        // This test puts nothing under defaultUsername, so the name falls back to "Me".
        fb.parseUserSync();
        assertEquals("Me", Game.values.get("defaultusername"));
        assertEquals(List.of("connectionOff"), Game.shown);
    }

    @Test
    public void shareOfflineShowsTheNetworkError() {
        stage.network(false);
        fb.shareActions();
        assertEquals(List.of("error message 2/2", "popup 10"), Game.shown);
    }

    @Test
    public void loginAndLogoutOfflineDoNothing() throws Exception {
        stage.network(false);
        long served = stage.parse.served.get();
        fb.parseFacebookLoginV4();
        fb.parseFacebookLogOut(false);
        settle();
        // No activity started for a result means the Facebook sign-in screen was never opened.
        assertNull(shadowOf(stage.activity).getNextStartedActivityForResult());
        assertEquals(List.of(), Game.shown);
        assertEquals(served, stage.parse.served.get());
    }
}
