/*
 * The player's side of the stand-ins: starts the Facebook and Parse stand-ins on this machine with a
 * world, points the Facebook SDK at the Graph stand-in, starts AppActivity under Robolectric as the
 * device would, and waits for the SDKs' callbacks on the main looper.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.facebook.FacebookSdk;
import com.facebook.login.FacebookApp;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;
import com.zallavio.magicgifts.AppActivity;
import com.zallavio.magicgifts.Game;
import com.zallavio.magicgifts.NotificationManagerGP;
import com.zallavio.magicgifts.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

public class Stage {
    public final GraphServer graph;
    public final ParseServer parse;
    public ActivityController<AppActivity> app;
    public AppActivity activity;

    /** A new device with the game's state empty, in a world loaded anew. */
    public Stage(JSONObject world) throws Exception {
        graph = GraphServer.start();
        graph.load(world);
        parse = ParseServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.parse_server_url)).getPort());
        parse.load(world);
        FacebookSdk.setFacebookDomain("localhost:" + graph.port);
        // The SDKs keep singletons from an earlier device in the same sandbox: start them anew.
        ReflectionHelpers.setStaticField(FacebookSdk.class, "sdkInitialized", false);
        ReflectionHelpers.setStaticField(Class.forName("com.facebook.AccessTokenManager"), "instance", null);
        ReflectionHelpers.setStaticField(Class.forName("com.facebook.ProfileManager"), "instance", null);
        Game.reset();
        // The device grants the manifest's install-time permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        start();
    }

    /** Starts the game; a second start is the game launched again on the same device. */
    public void start() throws Exception {
        if (app != null) {
            app.pause().stop().destroy();
        }
        if ((Boolean) ReflectionHelpers.callStaticMethod(Parse.class, "isInitialized")) {
            ReflectionHelpers.setStaticField(Parse.class, "eventuallyQueue", null);
            ReflectionHelpers.callStaticMethod(Parse.class, "destroy");
        }
        ReflectionHelpers.setStaticField(ParseFacebookUtils.class, "isInitialized", false);
        app = Robolectric.buildActivity(AppActivity.class).setup();
        activity = app.get();
        // Android makes a receiver for each broadcast; Robolectric keeps the one it made at start-up.
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof NotificationManagerGP) {
                wrapper.broadcastReceiver = new NotificationManagerGP();
            }
        }
        settle();
    }

    public void network(boolean on) {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The player's answer to the Facebook sign-in or dialog that waits (FacebookApp.answer). */
    public String answer(String choice) throws Exception {
        String did = FacebookApp.answer(activity, graph, choice);
        settle();
        return did;
    }

    /** Runs the main looper until the SDKs and the stand-ins have been quiet for a while. */
    public void settle() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        int quiet = 0;
        long seen = -1;
        while (quiet < 10 && System.currentTimeMillis() < deadline) {
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
            long served = graph.served.get() + parse.served.get();
            boolean answered = graph.received.get() == graph.served.get() && parse.received.get() == parse.served.get();
            quiet = idle && answered && served == seen ? quiet + 1 : 0;
            seen = served;
        }
    }
}
