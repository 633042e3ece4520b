// Stand-in for the 1.x Odnoklassniki Android SDK's ru.ok.android.sdk.Odnoklassniki (the 1.x SDK is served in
// no usable form, and OK is a sign-in service this machine can't reach). Sign-in asks the user to confirm and
// signs in the stand-in's own member; tokens live in private preferences, an access token lasts 30 minutes and
// a refresh token renews it. request() answers the API methods the app calls (users.getCurrentUser,
// friends.get, users.getInfo, share.addLink, friends.appInvite) from the stand-in's own members and
// friendships, in the JSON the API gives, errors included (102: session expired or missing).
package ru.ok.android.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Unlike the SDK, appId, appSecret and appKey are only checked for null and are otherwise ignored.
 * No method here reaches the network: tokens and answers come from local preferences and the fixed
 * tables below.
 */
public class Odnoklassniki {
    private static final String PREFS = "ok-sdk-stand-in";
    private static final long TOKEN_LIFETIME_MS = 30 * 60 * 1000L;

    // uid, first name, last name, age; the first member is the one who signs in on this device
    private static final String[][] MEMBERS = {
            { "510000000001", "Elena", "Kuznetsova", "29" },
            { "510000000002", "Sergey", "Volkov", "34" },
            { "510000000003", "Maria", "Popova", "23" },
            { "510000000004", "Dmitry", "Lebedev", "41" },
    };
    private static final int[][] FRIENDSHIPS = { { 0, 1 }, { 0, 2 }, { 0, 3 }, { 1, 2 } };

    private static Odnoklassniki sInstance;

    private final SharedPreferences mPrefs;
    private OkTokenRequestListener mTokenRequestListener;
    private final List<String> mShares = new ArrayList<String>();

    private Odnoklassniki(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized Odnoklassniki createInstance(Context context, String appId, String appSecret, String appKey) {
        if (appId == null || appSecret == null || appKey == null)
            throw new IllegalArgumentException("appId, appSecret and appKey are required");
        if (sInstance == null)
            sInstance = new Odnoklassniki(context);
        return sInstance;
    }

    public void setTokenRequestListener(OkTokenRequestListener listener) {
        mTokenRequestListener = listener;
    }

    /**
     * oauthOnly is ignored, and a dialog stands where the SDK opens its OAuth sign-in screen. The
     * listener's onError is never called from this flow, only onSuccess or onCancel.
     */
    public void requestAuthorization(Activity activity, boolean oauthOnly, String... scopes) {
        final String[] me = MEMBERS[0];
        new AlertDialog.Builder(activity)
                .setTitle("OK")
                .setMessage("Sign in as " + me[1] + " " + me[2] + "?\n" + Arrays.toString(scopes))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mPrefs.edit().putString("refresh_token", UUID.randomUUID().toString()).commit();
                        String token = issueAccessToken();
                        if (mTokenRequestListener != null)
                            mTokenRequestListener.onSuccess(token);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (mTokenRequestListener != null)
                            mTokenRequestListener.onCancel();
                    }
                })
                .show();
    }

    private String issueAccessToken() {
        String token = UUID.randomUUID().toString();
        mPrefs.edit().putString("access_token", token)
                .putLong("expires", System.currentTimeMillis() + TOKEN_LIFETIME_MS).commit();
        return token;
    }

    public boolean hasAccessToken() {
        return mPrefs.getString("access_token", null) != null;
    }

    public String getCurrentAccessToken() {
        return mPrefs.getString("access_token", null);
    }

    /** Renews the access token with the refresh token; false when there is none. */
    public boolean refreshTokenSync(Context context) {
        if (mPrefs.getString("refresh_token", null) == null)
            return false;
        issueAccessToken();
        return true;
    }

    /**
     * context is ignored. Clearing the whole preferences file removes both tokens and the expiry
     * time together.
     */
    public void clearTokens(Context context) {
        mPrefs.edit().clear().commit();
    }

    /**
     * httpMethod is ignored and nothing is sent. Answers are built locally, so an IOException here
     * only wraps a JSONException.
     */
    public String request(String method, Map<String, String> params, String httpMethod) throws IOException {
        try {
            if (!hasAccessToken() || System.currentTimeMillis() > mPrefs.getLong("expires", 0))
                return error(102, "PARAM_SESSION_EXPIRED : Session expired");
            String uids = params == null ? null : params.get("uids");
            if (method.equals("users.getCurrentUser"))
                return toJson(MEMBERS[0], null).toString();
            if (method.equals("friends.get")) {
                JSONArray ids = new JSONArray();
                for (int i : friendsOf(0))
                    ids.put(MEMBERS[i][0]);
                return ids.toString();
            }
            if (method.equals("users.getInfo")) {
                if (uids == null)
                    return error(100, "PARAM : Missing required parameter uids");
                String fields = params.get("fields");
                JSONArray users = new JSONArray();
                for (String uid : uids.split(",")) {
                    int i = indexOf(uid.trim());
                    if (i >= 0)
                        users.put(toJson(MEMBERS[i], fields));
                }
                return users.toString();
            }
            if (method.equals("share.addLink")) {
                String link = params == null ? null : params.get("linkUrl");
                if (link == null || link.length() == 0)
                    return error(100, "PARAM : Missing required parameter linkUrl");
                synchronized (mShares) {
                    mShares.add(link + " " + params.get("comment"));
                    return "\"" + mShares.size() + "\"";
                }
            }
            if (method.equals("friends.appInvite")) {
                if (uids == null || params.get("text") == null)
                    return error(100, "PARAM : Missing required parameter uids or text");
                List<Integer> friends = friendsOf(0);
                for (String uid : uids.split(","))
                    if (!friends.contains(indexOf(uid.trim())))
                        return error(100, "PARAM_USER_ID : Not a friend " + uid);
                return "true";
            }
            return error(3, "METHOD : Method " + method + " is unknown");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static String error(int code, String message) throws JSONException {
        return new JSONObject().put("error_code", code).put("error_msg", message).put("error_data", JSONObject.NULL).toString();
    }

    private static int indexOf(String uid) {
        for (int i = 0; i < MEMBERS.length; i++)
            if (MEMBERS[i][0].equals(uid))
                return i;
        return -1;
    }

    private static List<Integer> friendsOf(int member) {
        List<Integer> result = new ArrayList<Integer>();
        for (int[] pair : FRIENDSHIPS) {
            if (pair[0] == member)
                result.add(pair[1]);
            else if (pair[1] == member)
                result.add(pair[0]);
        }
        return result;
    }

    /** uid always; first_name, last_name and age when fields is null or names them. */
    private static JSONObject toJson(String[] m, String fields) throws JSONException {
        JSONObject o = new JSONObject().put("uid", m[0]);
        if (fields == null || fields.contains("first_name"))
            o.put("first_name", m[1]);
        if (fields == null || fields.contains("last_name"))
            o.put("last_name", m[2]);
        if (fields == null || fields.contains("age"))
            o.put("age", Integer.parseInt(m[3]));
        return o;
    }
}
