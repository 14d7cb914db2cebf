/*
 * Boots the game's single Android activity. onCreate starts the Facebook SDK, reads the Parse
 * credentials from the manifest meta-data, builds the two managers and only then calls
 * parseInitialize on the Facebook one. onResume and onPause keep isVisible in step with the
 * foreground and switch notification scheduling off and on. Each activity result is forwarded to
 * both Parse's Facebook bridge and the manager's callback manager, and the latest instance is
 * exposed through getStaticObjectJNI.
 */
package com.zallavio.magicgifts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: it sets up the Facebook and Parse SDKs from the manifest's meta-data,
 * creates the one FacebookManagerV4 and the one NotificationManagerGP that the game calls, and
 * joins them to the lifecycle.
 */
public class AppActivity extends Cocos2dxActivity {

    /**
     * Assigned only in onCreate and never cleared, so it is null until the first onCreate and
     * afterwards holds the most recently created instance.
     */
    private static AppActivity staticObject = null;

    public boolean isUpdateAchievementsNeed = false;
    /**
     * True only between onResume and onPause.
     */
    public boolean isVisible = false;

    public FacebookManagerV4 facebookManager;
    public NotificationManagerGP notificationManager;

    public static AppActivity getStaticObjectJNI() {
        return staticObject;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        staticObject = this;

        FacebookSdk.sdkInitialize(getApplicationContext());
        Bundle settings = new Bundle();
        try {
            // If the package lookup fails, settings stays the empty Bundle, so each getString
            // below yields null.
            settings = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The three keys read here must exist in the manifest meta-data; AppActivityTest checks
        // the application id it carries.
        Parse.initialize(new Parse.Configuration.Builder(getApplicationContext())
                .applicationId(settings.getString("com.parse.APPLICATION_ID"))
                .clientKey(settings.getString("com.parse.CLIENT_KEY"))
                .server(settings.getString("com.parse.SERVER_URL"))
                .build());
        // Runs after Parse.initialize, because ParseFacebookUtils needs Parse already initialised.
        ParseFacebookUtils.initialize(getApplicationContext());

        // Both managers keep this activity as their appActivity, which AppActivityTest asserts.
        facebookManager = new FacebookManagerV4(this);
        notificationManager = new NotificationManagerGP(this);

        facebookManager.parseInitialize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
        // NotificationsTest expects resuming to cancel every scheduled alarm and every
        // notification already posted.
        notificationManager.stopNotifications();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
        // NotificationsTest expects pausing to schedule a full-lives alarm only when no lives
        // remain.
        notificationManager.startNotifications();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Neither call here filters by requestCode, so every result reaches both Parse's Facebook
        // bridge and the Facebook callback manager.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
        facebookManager.callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns false both when there is no active network (a null NetworkInfo) and when the active
     * one is not connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * The dialog is built inside runOnUiThread, so callers on any thread can use this method; its
     * single OK button only dismisses it.
     */
    public void showUpdateNativePopup(final String title, final String message, int updateType) {
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(AppActivity.this);
                alertDialog.setTitle(title);
                alertDialog.setMessage(message);
                alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                alertDialog.create().show();
            }
        });
    }
}
