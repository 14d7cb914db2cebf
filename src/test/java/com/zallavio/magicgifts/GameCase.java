/*
 * Builds a Stage from stubs/world.json before each test and keeps its Facebook manager in fb. It
 * also supplies helpers to log in as a world account, settle pending work, list scheduled alarms
 * and read a user's cloud record by Facebook id. Game.shown is cleared at start and at each login,
 * so assertions see only output from later steps.
 */
package com.zallavio.magicgifts;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.Stage;

/** A new device with the game's stand-ins, in the example world (stubs/world.json). */
@RunWith(RobolectricTestRunner.class)
public abstract class GameCase {
    protected Stage stage;
    protected FacebookManagerV4 fb;

    @Before
    public void startGame() throws Exception {
        stage = new Stage(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/world.json")))));
        fb = stage.activity.facebookManager;
        Game.shown.clear();
    }

    /** The game's Facebook login, answered by the player as that account. */
    protected void login(String id) throws Exception {
        // Clearing first means a test's later assertions see only output from after this login.
        Game.shown.clear();
        fb.parseFacebookLoginV4();
        stage.settle();
        // The login dialog is answered only after settle, when it is open.
        stage.answer("accept " + id);
    }

    protected void settle() throws Exception {
        stage.settle();
    }

    protected List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) stage.activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    protected JSONObject cloud(String fbId) {
        return stage.parse.user(fbId);
    }
}
