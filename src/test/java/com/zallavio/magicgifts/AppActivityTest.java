package com.zallavio.magicgifts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void startsOnItsManifestAndCreatesTheManagers() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertSame(activity, AppActivity.getStaticObjectJNI());
        assertNotNull(activity.facebookManager);
        assertSame(activity, activity.notificationManager.appActivity);
        assertEquals("magicgifts", activity.getPackageManager().getApplicationInfo(activity.getPackageName(), 128).metaData.getString("com.parse.APPLICATION_ID"));
    }
}
