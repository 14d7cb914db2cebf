/*
 * Stand-in for Facebook's sign-in and dialogs (the Facebook app or web page that the SDK opens), which
 * can't be had here: it answers the FacebookActivity that the SDK started for a result, as the player
 * chose, against the Graph stand-in. Also a shadow of the SDK's connection opening, which sets a
 * streaming mode that the JDK's HttpURLConnection refuses for GET and DELETE.
 */
package com.facebook.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.GraphRequest;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.NativeProtocol;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import stubs.GraphServer;

public class FacebookApp {
    /**
     * Answers what waits: a sign-in with "accept ID", "decline ID" (user_friends declined) or
     * "cancel"; a dialog with "accept [IDS]" (the recipients the player picks when the request names
     * none), "cancel" or "fail". Returns what it did, or null when nothing waits.
     */
    public static String answer(Activity activity, GraphServer graph, String answer) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null) {
            return null;
        }
        Intent intent = started.intent;
        List<String> words = new ArrayList<>(Arrays.asList(answer.trim().split("\\s+")));
        String choice = words.remove(0);
        Intent result;
        int code = Activity.RESULT_OK;
        String did;
        if (started.requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
            LoginClient.Request request = intent.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
            LoginClient.Result login;
            if (choice.equals("cancel")) {
                login = LoginClient.Result.createCancelResult(request, "User canceled log in.");
                code = Activity.RESULT_CANCELED;
                did = "sign-in cancelled";
            } else {
                String id = words.get(0);
                Set<String> granted = graph.granted(id);
                granted.addAll(request.getPermissions());
                Set<String> declined = new HashSet<>();
                if (choice.equals("decline")) {
                    granted.remove("user_friends");
                    declined.add("user_friends");
                }
                String token = graph.signIn(id, granted, declined);
                login = LoginClient.Result.createTokenResult(request, new AccessToken(token, request.getApplicationId(), id,
                        granted, declined, AccessTokenSource.WEB_VIEW, new Date(System.currentTimeMillis() + 5184000000L), new Date()));
                did = "signed in as " + id + " granting " + granted + (declined.isEmpty() ? "" : " declining " + declined);
            }
            result = new Intent().putExtra(LoginFragment.RESULT_KEY, login);
        } else {
            Bundle params = NativeProtocol.getMethodArgumentsFromIntent(intent).getBundle("params");
            Bundle results = new Bundle();
            FacebookException error = null;
            String me = AccessToken.getCurrentAccessToken().getUserId();
            if (choice.equals("cancel")) {
                error = new FacebookOperationCanceledException();
                did = "dialog cancelled";
            } else if (choice.equals("fail")) {
                error = new FacebookException("The dialog failed");
                did = "dialog failed";
            } else if (started.requestCode == CallbackManagerImpl.RequestCodeOffset.GameRequest.toRequestCode()) {
                List<String> to = params.getString("to", "").isEmpty() ? words : Arrays.asList(params.getString("to").split(","));
                results.putString("request", graph.sendRequest(me, to, params.getString("message")));
                for (int i = 0; i < to.size(); i++) {
                    results.putString("to[" + i + "]", to.get(i));
                }
                did = "request \"" + params.getString("message") + "\" sent to " + to;
            } else {
                results.putString("post_id", graph.post(me, params.getString("link")));
                did = "shared " + params.getString("link");
            }
            result = NativeProtocol.createProtocolResultIntent(intent, results, error);
        }
        shadowOf(activity).receiveResult(intent, code, result);
        return did;
    }

    @Implements(value = GraphRequest.class, isInAndroidSdk = false)
    public static class Connection {
        @Implementation
        protected static HttpURLConnection createConnection(URL url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "FBAndroidSDK");
            connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
            return connection;
        }
    }
}
