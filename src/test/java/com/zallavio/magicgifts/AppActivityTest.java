/*
 * Checks that starting the activity wires it up: getStaticObjectJNI, the Facebook manager and the
 * notification manager all refer to the same activity. It also checks that the manifest meta-data
 * carries the Parse application id and that the game starts with its connection value off.
 */
package com.zallavio.magicgifts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.pm.PackageManager;

import org.junit.Test;

public class AppActivityTest extends GameCase {
    @Test
    public void startsOnItsManifestAndCreatesTheManagers() throws Exception {
        AppActivity activity = stage.activity;
        assertSame(activity, AppActivity.getStaticObjectJNI());
        assertSame(activity, fb.appActivity);
        assertSame(activity, activity.notificationManager.appActivity);
        assertEquals("magicgifts", activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("com.parse.APPLICATION_ID"));
        assertEquals("off", Game.values.get("connection"));
    }
}
