/*
 * Connects the app's social layer to the Odnoklassniki SDK. A factory reads the app credentials
 * from string resources once, and every operation then goes through the single SDK instance the
 * helper holds. Account info, link sharing, invites and friend listing each run on a new
 * background thread and pass through request(), which refreshes the token and retries whenever
 * isErrorReceived() reports an expired session. Raw responses become IRError and
 * IRSocialAccountInfo values, and most results reach listeners through Tools.runOnUiThread.
 * Authorization has to succeed first, because accessToken() and the network calls rely on the SDK
 * already holding a token.
 */
package com.cynovel.indoorroute.social;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.cynovel.indoorroute.utils.Tools;
import org.jsonIR.JSONArray;
import com.cynovel.utilslib.Logger;
import com.cynovel.utilslib.Preconditions;
import com.cynovel.utilslib.Utils;
import com.indoorroute.redsquare.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkTokenRequestListener;

public class IRSocialOkHelper extends IRSocialHelperBase
{
        /**
         * The one SDK instance created by the factory; requests, token checks, token refresh and
         * logout all go through it.
         */
        private Odnoklassniki mOdnoklassniki;
        /**
         * API error code that isErrorReceived maps to ERR_EXPIRED, which is the only case that
         * makes request() refresh the token and repeat the call.
         */
        private final static int ERROR_SESSION_EXPIRED = 102;
        private final static String ERROR_CODE_STR = "error_code";
        /**
         * The credentials are cached in static fields shared by all instances; APP_ID still being
         * null means the resources have not been read yet.
         */
        private static String APP_ID = null;
        private static String APP_SECRET=null;
        private static String APP_KEY=null;
        /**
         * Upper limit on how many friend ids getFriends sends in one users.getInfo call.
         */
        private final static int COUNT_FRIENDS_PER_REQUEST = 50;

        /**
         * Reads the three credential strings only on the first call and then fails the
         * precondition check if any of them is empty, so a misconfigured build stops here rather
         * than at the first request. Each call creates a new SDK instance and a new helper around
         * it.
         */
        public static IRSocialOkHelper createIRSocialOkHelper(Context applicationContext)
        {
                if (APP_ID == null)
                {
                        APP_ID=applicationContext.getString(R.string.social_ok_app_id);
                        APP_SECRET = applicationContext.getString(R.string.social_ok_app_secret);
                        APP_KEY = applicationContext.getString(R.string.social_ok_app_key);
                }

                Preconditions.checkState(!Tools.isEmpty(APP_ID)
                                && !Tools.isEmpty(APP_SECRET)
                                && !Tools.isEmpty(APP_KEY),
                        "odnoklassniki.ru is not properly configured for this project: com.indoorroute.redsquare");

                Odnoklassniki odnoklassniki = Odnoklassniki.createInstance(applicationContext, APP_ID, APP_SECRET, APP_KEY);
                return new IRSocialOkHelper(odnoklassniki);
        }

        private IRSocialOkHelper(Odnoklassniki odnoklassniki)
        {
                mOdnoklassniki = odnoklassniki;
        }

        /**
         * Registers the token listener before starting authorization, so the SDK's outcome reaches
         * this call's authListener. With a null listener nothing is started at all. Every callback
         * re-reads the token through accessToken(null) and ignores the callback argument, so the
         * token passed on is null whenever the SDK holds none.
         */
        @Override
        public void takeAccessToken(final Activity currentActivity, final IRSocialHelperBase.AuthCompletionListener authListener)
        {
                if (authListener == null)
                {
                        return;
                }

                mOdnoklassniki.setTokenRequestListener(new OkTokenRequestListener()
                {
                        @Override
                        public void onSuccess(String access_token)
                        {
                                authListener.completed(true, IRSocialManager.SOCIAL.OK, accessToken(null), new IRError(IRError.ERR_OK, ""));
                        }

                        @Override
                        public void onError()
                        {
                                authListener.completed(false, IRSocialManager.SOCIAL.OK, accessToken(null), new IRError(IRError.ERR_UNKNOWN, ""));
                        }
                        
                        @Override
                        public void onCancel()
                        {
                                Log.i("ok", "cancel pressed!");
                                // Cancellation is passed on as ERR_CANCELED with the message
                                // "cancel", so callers can tell it apart from the ERR_UNKNOWN that
                                // onError reports.
                                authListener.completed(false, IRSocialManager.SOCIAL.OK, accessToken(null), new IRError(IRError.ERR_CANCELED, "cancel"));
                        }
                });
                
                // Starts the authorization flow from the given activity and asks for the three
                // permission names listed.
                mOdnoklassniki.requestAuthorization(currentActivity, false, 
                		new String[] {"VALUABLE ACCESS", "PHOTO CONTENT", "APP_INVITE" });
        }

        /**
         * Classifies a raw API response. Null means the request produced nothing and yields
         * ERR_UNKNOWN. Text without "error_code" counts as success and yields null. Otherwise the
         * text is parsed as JSON: {"error_code":102} gives ERR_EXPIRED, while {"error_code":100},
         * or text that contains error_code but is not a JSON object, falls through to ERR_UNKNOWN.
         */
        public IRError isErrorReceived(String data)
        {
                IRError res = null;

                if (data == null)
                {
                	res = new IRError(IRError.ERR_UNKNOWN, null);
                }
                else if (data.contains(ERROR_CODE_STR))
                {
                        try
                        {
                                JSONObject jsonData = new JSONObject(data);
                                if (jsonData.has(ERROR_CODE_STR))
                                {
                                        int errorCode = jsonData.getInt(ERROR_CODE_STR);
                                        if (errorCode == ERROR_SESSION_EXPIRED)
                                        {
                                                res = new IRError(IRError.ERR_EXPIRED, null);
                                        }
                                }
                        }
                        catch (JSONException e)
                        {
                                Logger.log("parse json 6");
                                Logger.log(e);
                        }

                        // Any error code other than 102, and any parse failure, ends up here as
                        // ERR_UNKNOWN.
                        if (res == null)
                        {
                        	res = new IRError(IRError.ERR_UNKNOWN, null);
                        }
                }

                return res;
        }

        /**
         * Performs the SDK request on the calling thread; every caller here runs it from a
         * background thread. After an expired-session response it refreshes the token
         * synchronously and repeats the same call. The loop stops at the first response that is
         * not an expiry, or when the refresh returns false, and that last response is returned. An
         * IOException ends the loop and returns null, which isErrorReceived then reports as
         * ERR_UNKNOWN.
         */
        private String request(String method, Map<String, String> params, String httpMethod)
        {
                String response = null;
                try
                {
                        boolean isRetryToken = false;
                        do
                        {
                                String result = mOdnoklassniki.request(method, params, httpMethod);
                                IRError errorMessage = isErrorReceived(result);
                                // session expired: refresh the token and repeat the request
                                if (errorMessage != null && errorMessage.code == IRError.ERR_EXPIRED)
                                {
                                        // A true result means the SDK now holds a fresh token, so
                                        // the next pass repeats the request with it; false returns
                                        // the expired-session response as it stands.
                                        isRetryToken = mOdnoklassniki.refreshTokenSync(Utils.getApplicationContext());
                                }
                                else
                                {
                                        isRetryToken = false;
                                }

                                if (!isRetryToken)
                                {
                                        response = result;
                                        break;    
                                }
                        }while(true);
                }
                catch (IOException e)
                {
                        e.printStackTrace();
                }
                return response;
        }

        /**
         * Ignores the fields argument and fetches users.getCurrentUser on a new thread. Parsing
         * and the listener call happen in AccountInfoParser, which is posted through
         * Tools.runOnUiThread.
         */
        @Override
        public void getAccountInfo(String fields, final IRSocialHelperBase.GetAccountInfoCompletionListener listener)
        {
                Thread t = new Thread(new Runnable()
                {
                        @Override
                        public void run()
                        {
                                String responseString = request("users.getCurrentUser", null, "get");
                                Tools.runOnUiThread(new AccountInfoParser(responseString, listener));
                        }
                });
                t.start();
        }

        /**
         * Shortens the description and then posts the link from a new thread through ShareUrl; a
         * null description becomes an empty comment. For example, a 300-character description
         * becomes its first 225 characters plus "...", 228 in all, while one of exactly 230
         * characters is kept whole.
         */
        @Override
        public void shareUrl(Context context, String url, String description, IRSocialHelperBase.ShareCompletionListener listener)
        {
                // descriptions longer than 230 characters are truncated
                String descriptionEx = "";
                if (description != null)
                {
                        if (description.length() > 230)
                        {
                                descriptionEx = description.substring(0, 225) + "...";
                        }
                        else
                        {
                                descriptionEx = description;
                        }
                }
                ShareUrl doShareUrl = new ShareUrl(url, descriptionEx, listener);
                Thread t = new Thread(doShareUrl);
                t.start();
        }

        /**
         * Sends the invitation from a new thread through InviteFriend. The friend's id is read
         * when that thread runs, not at this call.
         */
        @Override
        public void inviteFriend(IRSocialAccountInfo friend, String comment, InviteFriendListener listener)
        {
                InviteFriend doInviteFriend = new InviteFriend(friend, comment, listener);
                Thread t = new Thread(doInviteFriend);
                t.start();
        }

        /**
         * Calls friends.appInvite for a single user id, using the comment as the invitation text
         * and a fixed devices list, then hands the classified result to the listener on the UI
         * thread.
         */
        private class InviteFriend implements Runnable
        {
                InviteFriendListener mListener;
                IRSocialAccountInfo mFriend;
                String mComment;
                
                public InviteFriend(IRSocialAccountInfo friend, String comment, InviteFriendListener listener)
                {
                        mFriend = friend;
                        mComment = comment;
                        mListener = listener;
                }

                @Override
                public void run()
                {
                        Log.i("iroute", "InviteFriend started");
                        Map<String, String> params = new HashMap<String, String>();
                    	params.put("uids", mFriend.id);
                    	params.put("text", mComment);
                    	params.put("devices", "IOS,ANDROID,WEB");
                    	
                        String responseString = request("friends.appInvite", params, "get");

                        // On success isErrorReceived returns null, so the listener receives a null
                        // error rather than an ERR_OK object.
                        final IRError result = isErrorReceived(responseString);
                        Log.i("iroute", "invite result: " + responseString);                        
                        // With a null listener the invite is still sent; only the report is
                        // skipped.
                        if (mListener != null)
                        {
                                Tools.runOnUiThread(new Runnable()
                                {
                                        @Override
                                        public void run()
                                        {
                                                mListener.completed(result);
                                        }
                                });
                        }
                }
        }

        /**
         * Posts the link with share.addLink, using the already shortened description as the
         * comment, and reports the classified outcome on the UI thread. As with invites, success
         * arrives as a null error and a null listener only skips the report.
         */
        private class ShareUrl implements Runnable
        {

                IRSocialHelperBase.ShareCompletionListener m_listener;
                String mDescription;
                String mUrl;
                
                public ShareUrl(String url, String description, IRSocialHelperBase.ShareCompletionListener listener)
                {
                        mUrl = url;
                        mDescription = description;
                        m_listener = listener;
                }

                @Override
                public void run()
                {
                        Log.i("iroute", "ShareUrl thread started");
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("linkUrl", mUrl);
                        params.put("comment", mDescription);
                        
                        String responseString = request("share.addLink", params, "get");
                        Logger.log("share linkUrl result: " + responseString);
                        final IRError error = isErrorReceived(responseString);

                        if (m_listener != null)
                        {
                                Tools.runOnUiThread(new Runnable()
                                {
                                        @Override
                                        public void run()
                                        {
                                                m_listener.completed(error);
                                        }
                                });
                        }
                }
        }

        /**
         * Wraps the SDK's current token with no secret, or returns null when the SDK holds none.
         * The context argument is not used, which is why the auth callbacks can pass null.
         */
        @Override
        public IRSocialAccessToken accessToken(Context context)
        {
            IRSocialAccessToken res = null;
            if (mOdnoklassniki.hasAccessToken())
            {
                res = new IRSocialAccessToken(mOdnoklassniki.getCurrentAccessToken(), null);    
            }
            
            return res;
        }

        /**
         * Clears the tokens the SDK keeps, using the given context.
         */
        @Override
        public void logout(Context context)
        {
            mOdnoklassniki.clearTokens(context);
        }

        /**
         * With no token, the listener is called at once on the caller's thread with neither a list
         * nor an error. Otherwise a new thread fetches the friend id list and then their details
         * in batches, and delivers the collected list on the UI thread. An error from friends.get
         * or from any batch stops the work and goes to the listener directly from the background
         * thread.
         */
        @Override
        public void getFriends(final IRSocialHelperBase.GetFriendsCompletionListener listener)
        {
            if (!mOdnoklassniki.hasAccessToken())
            {
                listener.completed(null, null);
                return;
            }
            
                Thread t = new Thread(new Runnable()
                {

                        @Override
                        public void run()
                        {
                                String responseString = request("friends.get", null, "get");

                                IRError error = isErrorReceived(responseString);
                                JSONArray friendsIds = null;
                                if (error != null)
                                {
                                        listener.completed(null, error);
                                }
                                else if (responseString != null)
                                {
                                        // The friends.get result is read as an array whose entries
                                        // are taken as id strings. It is parsed with the JSONArray
                                        // type imported above, not with org.json.
                                        friendsIds = new JSONArray(responseString);

                                        // friend details are requested in batches
                                        int countRequests = friendsIds.length() / COUNT_FRIENDS_PER_REQUEST;
                                        // Rounds the batch count up. For example, 120 ids give 120
                                        // / 50 = 2, plus one for the remaining 20, so three
                                        // requests cover indexes 0-49, 50-99 and 100-119. Zero ids
                                        // give zero requests and an empty list.
                                        if (friendsIds.length() % COUNT_FRIENDS_PER_REQUEST > 0)
                                        {
                                                countRequests++;
                                        }

                                        final ArrayList<IRSocialAccountInfo> friends = new ArrayList<IRSocialAccountInfo>();
                                        Log.i("ok", "friends count: " + friendsIds.length() + ", count_requests = " + countRequests);
                                        for (int i = 0; i < countRequests; ++i)
                                        {
                                                int startIndex = i * COUNT_FRIENDS_PER_REQUEST;
                                                int endIndex = startIndex + COUNT_FRIENDS_PER_REQUEST;
                                                // Clamps the last batch to the end of the array.
                                                if (endIndex > friendsIds.length())
                                                {
                                                        endIndex = friendsIds.length();
                                                }
                                                String friendsIdsString = "";
                                                for (int friendIndex = startIndex; friendIndex < endIndex; ++friendIndex)
                                                {
                                                        friendsIdsString += friendsIds.getString(friendIndex);
                                                        // Joins the batch with commas and no trailing
                                                        // separator, for example "11,22,33".
                                                        if (friendIndex != endIndex - 1)
                                                        {
                                                                friendsIdsString += ",";
                                                        }
                                                }

                                                Map<String, String> params = new HashMap<String, String>();
                                                params.put("uids", friendsIdsString);
                                                params.put("fields", "last_name, first_name, uid, pic_2, age");
                                                responseString = request("users.getInfo", params, "get");

                                                error = isErrorReceived(responseString);
                                                // A failed batch drops the friends gathered so far;
                                                // the listener receives only the error.
                                                if (error != null)
                                                {
                                                        listener.completed(null, error);
                                                        return;
                                                }

                                                // Appends this batch's parsed friends to the shared
                                                // list. A batch response that is not a JSON array
                                                // adds nothing and is only logged.
                                                parseFriendsList(responseString, friends, listener);
                                        }

                                        Log.i("ok", "result friends count: " + friends.size());
                                        // Every earlier error path has returned, so this is always
                                        // null here, and success reaches the listener as the list
                                        // with a null error.
                                        final IRError finalError = error;
                                        
                                        Tools.runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                listener.completed(friends, finalError);
                                            }
                                        });
                                }
                        }
                });

                t.start();

        }

        /**
         * Builds an account record from one user object. The uid field is required: without it
         * getString throws, and the method returns null, which parseFriendsList treats as a skip.
         * The age is read as an int and stored as text. The picture, first name and last name are
         * copied only when present. A null input also returns null.
         */
        private IRSocialAccountInfo parseFriend(JSONObject friendInfo)
        {
                if (friendInfo != null)
                {
                        try
                        {
                                IRSocialAccountInfo resInfo = new IRSocialAccountInfo(IRSocialManager.SOCIAL.OK);
                                resInfo.id = friendInfo.getString("uid");
                                if (friendInfo.has("age"))
                                {
                                        resInfo.age = String.valueOf(friendInfo.getInt("age"));
                                }

                                if (friendInfo.has("pic_2"))
                                {
                                        resInfo.avatarUrl = friendInfo.getString("pic_2");
                                }

                                if (friendInfo.has("first_name"))
                                {
                                        resInfo.firstName = friendInfo.getString("first_name");
                                }

                                if (friendInfo.has("last_name"))
                                {
                                        resInfo.lastName = friendInfo.getString("last_name");
                                }
                                return resInfo;
                        }
                        catch (JSONException e)
                        {
                                e.printStackTrace();
                        }
                }
                return null;
        }

        /**
         * Parses one users.getInfo response as an array of user objects and appends each one that
         * parseFriend accepts. A null response makes this method report ERR_UNKNOWN to the
         * listener itself; coming from getFriends that cannot happen, because isErrorReceived has
         * already turned a null response into an error.
         */
        private void parseFriendsList(String responseString, ArrayList<IRSocialAccountInfo> friends, GetFriendsCompletionListener listener)
        {
                if (responseString == null)
                {
                        listener.completed(null, new IRError(IRError.ERR_UNKNOWN, ""));
                        return;
                }

                try
                {
                        org.json.JSONArray friendsInfo = new org.json.JSONArray(responseString);
                        for (int i = 0; i < friendsInfo.length(); ++i)
                        {
                                // getJSONObject throws on an entry that is not an object, which
                                // ends the loop early and keeps the entries added before it.
                                JSONObject curFriendInfo = friendsInfo.getJSONObject(i);
                                IRSocialAccountInfo friendInfo = parseFriend(curFriendInfo);
                                if (friendInfo != null)
                                {
                                        friends.add(friendInfo);
                                }
                        }
                }
                catch (JSONException e)
                {
                        e.printStackTrace();
                }
        }

        /**
         * Posted to the UI thread with the raw users.getCurrentUser response. A null response
         * yields ERR_UNKNOWN through isErrorReceived, and an API error passes on its IRError. With
         * a valid response but no token, the listener gets a null account and a null error.
         */
        private class AccountInfoParser implements Runnable
        {
                String m_jsonString;
                GetAccountInfoCompletionListener m_listener;
                
                public AccountInfoParser(String jsonString, GetAccountInfoCompletionListener listener)
                {
                        m_jsonString = jsonString;
                        m_listener = listener;
                }
                
                @Override
                public void run()
                {
                        IRError errorMessage = isErrorReceived(m_jsonString);
                        if (m_jsonString == null || errorMessage != null || !mOdnoklassniki.hasAccessToken())
                        {
                                m_listener.completed(null, errorMessage);
                                return;
                        }
                        
                        try
                        {
                                JSONObject accInfoJson = new JSONObject(m_jsonString);
                                IRSocialAccountInfo accInfo = parseFriend(accInfoJson);
                                // Caches the parsed account as mMe and sets both mac and uuid to
                                // the device MAC value. If parseFriend returned null because uid
                                // was missing, the field access throws, and the catch below turns
                                // that into a null account with a null error.
                                mMe = accInfo;
                                mMe.mac = Tools.myMac();
                                mMe.uuid = mMe.mac;
                                m_listener.completed(accInfo, null);
                        }
                        catch (Exception e)
                        {
                                e.printStackTrace();
                                m_listener.completed(null, null);
                        }
                }
                
        }

}
