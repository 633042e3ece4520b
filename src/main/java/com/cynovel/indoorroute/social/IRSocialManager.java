/*
 * Singleton entry point that routes social-network calls to one lazily created helper per network
 * and keeps a local friend database in step with the server. A successful takeAccessTokenForSocial
 * triggers getFriends; FriendsReceiver writes the list to SocialMembersDatabase on a background
 * thread and then starts either FriendsSender, which posts the user and friends and then pulls
 * friend MACs, or FriendsReceiverFromServer alone. The mSendFriendsAfterAuth flag, guarded by the
 * manager's monitor, decides that choice. Comments are posted by CommentSender on its own thread
 * and reported on the UI thread.
 */
package com.cynovel.indoorroute.social;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.JsonWriter;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.cynovel.indoorroute.ClientConfig;
import com.cynovel.indoorroute.utils.AbstractAuthenticatedCachedJsonArrayAdapter;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Preconditions;
import com.cynovel.utilslib.Utils;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IRSocialManager{

	public enum SOCIAL {
		FACEBOOK,
		VK,
		TWITTER,
		OK,
		UNKNOWN
	}


	/**
	 * Created by the first sharedManager call; the constructor opens the database with the
	 * application context, so that context must be available by then.
	 */
	private static IRSocialManager sSharedInstance = null;

	private IRSocialHelperBase mFacebookHelper;
	private IRSocialVkHelper mVkHelper;
	private IRSocialTwitterHelper mTwitterHelper;
	private IRSocialOkHelper mOkHelper;
	private SocialMembersDatabase mDB = null;

	private static final String PREF_KEY_FRIENDS = "social_friends";
	/**
	 * Set when an authorization starts and cleared by the next friend sync, which uses it to force
	 * an upload of the friend list to the server.
	 */
	private boolean mSendFriendsAfterAuth = false;

	private IRSocialManager() {
		mDB = new SocialMembersDatabase(Utils.getApplicationContext());
	}

	public static IRSocialManager sharedManager() {
		if (sSharedInstance == null) {
			sSharedInstance = new IRSocialManager();
		}
		return sSharedInstance;
	}

	public IRSocialAccessToken accessTokenForSocial(Context context, SOCIAL social) {
		IRSocialHelperBase helper = prepareSocialHelper(context, social);
		return helper.accessToken(context);
	}

	public boolean isAccessTokenRequestedForSocial(Context context, SOCIAL social) {
		IRSocialAccessToken atoken = accessTokenForSocial(context, social);
		// Twitter counts as authorized only with both token and secret; other networks need just
		// the token. For example a Twitter token with a null secret yields false.
		if (atoken != null && atoken.accessToken != null) 
			if (social == SOCIAL.TWITTER)
				return atoken.accessTokenSecret != null;
			else 
				return true;
		return false;
	}

	public SOCIAL authorizedSocial(Context context) {
		// OK is checked before VK, so with both signed in OK is returned; Twitter and Facebook are
		// never reported here.
		if (isAccessTokenRequestedForSocial(context, SOCIAL.OK)) 
			return SOCIAL.OK;
		else if (isAccessTokenRequestedForSocial(context, SOCIAL.VK)) 
			return SOCIAL.VK;
		else
			return SOCIAL.UNKNOWN;
	}

	public void takeAccessTokenForSocial(final Activity context, SOCIAL social, final IRSocialHelperBase.AuthCompletionListener completion) {
		// The flag is raised before the helper starts, so the friend sync that follows a
		// successful login uploads the list even if the database write fails.
		synchronized (this) {
			mSendFriendsAfterAuth = true;
		}
		IRSocialHelperBase helper = prepareSocialHelper(context, social);
		helper.takeAccessToken(context, new IRSocialHelperBase.AuthCompletionListener() {

			@Override
			public void completed(final boolean isSucceed, final SOCIAL social, final IRSocialAccessToken token, final IRError error) {
				// The caller's completion always runs on the UI thread, and before the automatic
				// friend fetch; Twitter and UNKNOWN results skip that fetch.
				Tools.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (completion != null) 
							completion.completed(isSucceed, social, token, error);
						if (isSucceed && social != SOCIAL.TWITTER && social != SOCIAL.UNKNOWN) {
							getFriends(context, social, null);
						}
					}
				});
			}
		});
	}

	//
	// logout
	//
	public void logout(Context context, SOCIAL social) {
		// prepareSocialHelper creates the helper if needed and socialHelper only reads the field,
		// so this call must come first or a never-used network would give a null helper.
		prepareSocialHelper(context, social);
		IRSocialHelperBase helper = socialHelper(social);
		helper.logout(context);
	}

	/**
	 * Logs out of OK, VK and Twitter in that order, creating each helper if it does not yet exist.
	 */
	public void logout(Context context) {
		prepareSocialHelper(context, SOCIAL.OK);
		IRSocialHelperBase helperOk = socialHelper(SOCIAL.OK);
		helperOk.logout(context);
		prepareSocialHelper(context, SOCIAL.VK);
		IRSocialHelperBase helperVk = socialHelper(SOCIAL.VK);
		helperVk.logout(context);
		prepareSocialHelper(context, SOCIAL.TWITTER);
		IRSocialHelperBase helperTwitter = socialHelper(SOCIAL.TWITTER);
		helperTwitter.logout(context);
	}

	//
	// friends
	//
	public IRSocialAccountInfo getCachedAccountInfo(Context context, SOCIAL social) {
		// UNKNOWN returns null here instead of reaching prepareSocialHelper, which would throw for
		// it.
		if (social == SOCIAL.UNKNOWN)
			return null;
		IRSocialHelperBase helper = prepareSocialHelper(context, social);
		return helper.getCachedAccountInfo();
	}

	public void getAccountInfo(Context context, SOCIAL social, IRSocialHelperBase.GetAccountInfoCompletionListener completion) {
		IRSocialHelperBase helper = prepareSocialHelper(context, social);
		// Passing null fields lets each helper choose its default field set.
		helper.getAccountInfo(null, completion);
	}

	public void shareUrl(Context context, SOCIAL social, String url, String message, IRSocialHelperBase.ShareCompletionListener completion) {
		IRSocialHelperBase helper = prepareSocialHelper(context, social);
		helper.shareUrl(context, url, message, completion);
	}

	public void inviteFriend(Context context, IRSocialAccountInfo account, final String message, final IRSocialHelperBase.InviteFriendListener listener) {
		// The helper is picked from the account's own social type, not from a separate argument.
		IRSocialHelperBase helper = prepareSocialHelper(context, account.social);
		helper.inviteFriend(account, message, listener);
	}

	public interface DatabaseSyncedListener {
		public abstract void onDatabaseSynced(boolean isSucceed);
	}
	public void getFriends(Context context, SOCIAL social, DatabaseSyncedListener listener) {
		prepareSocialHelper(context, social);
		IRSocialHelperBase helper = socialHelper(social);
		// The listener learns only whether the local database sync succeeded; the later server
		// exchange reports nothing to it.
		helper.getFriends(new FriendsReceiver(context, social, listener));
	}

	private class FriendsReceiver implements IRSocialHelperBase.GetFriendsCompletionListener {
		Context mCtx;
		DatabaseSyncedListener mListener;
		SOCIAL mSocial;
		private ArrayList<IRSocialAccountInfo> mFriends = null;

		public FriendsReceiver(Context context, SOCIAL social, DatabaseSyncedListener listener) {
			mCtx = context;
			mSocial = social;
			mListener = listener;
		}

		@Override
		public void completed(ArrayList<IRSocialAccountInfo> array, IRError error) {
			// A null or empty list skips the database and reports false synchronously on the
			// caller's thread; a non-empty list is synced on a new thread, where the listener is
			// then called.
			if (array != null && array.size() > 0) {
				mFriends = array;
				new Thread(new Runnable() {

					@Override
					public void run() {
						boolean isSucceed = updateFriends(mSocial, mFriends);
						if (mListener != null)
							mListener.onDatabaseSynced(isSucceed);
					}
				}).start();
			} else {
				if (mListener != null)
					mListener.onDatabaseSynced(false);
			}
		}

		private boolean updateFriends(SOCIAL social, ArrayList<IRSocialAccountInfo> friends) {
			// Requires a non-UI thread, which the thread started in completed provides.
			Tools.checkNonUiThread();
			boolean isSucceed = mDB.sync(social.toString(), friends);
			boolean sendAfterAuth;
			// Reading and clearing the flag under one lock lets only the first sync after an
			// authorization see it as true.
			synchronized (IRSocialManager.this) {
				sendAfterAuth = mSendFriendsAfterAuth;
				mSendFriendsAfterAuth = false;
			}
			// Only a failed write outside that first sync skips the upload: isSucceed=false with
			// sendAfterAuth=false fetches MACs only, while isSucceed=true or sendAfterAuth=true
			// uploads the friends, and the sender then fetches MACs too.
			if (isSucceed == false && sendAfterAuth == false) {
				new Thread(new FriendsReceiverFromServer()).start();
			} else {
				new Thread(new FriendsSender(mCtx, mSocial, friends)).start();
			}
			return isSucceed;
		}
	}

	private class FriendsReceiverFromServer implements Runnable {

		@Override
		public void run() {
			Log.i("iroute", "receiveFriends() start");
			AQuery aq = new AQuery(Utils.getApplicationContext());
			
			// The device MAC from Tools.myMac is URL-encoded as uuid; the object id is appended
			// unencoded.
			String url = "https://" + ClientConfig.getServerIP() + "/api_v1/getFriends?id=" +
					ClientConfig.getCurrentObjectID() +
					"&uuid=" + Uri.encode(Tools.myMac());
			
			String auth = AbstractAuthenticatedCachedJsonArrayAdapter.getAuthProperty(ClientConfig.getCurrentObjectID());
			AjaxCallback<JSONArray> cb = new AjaxCallback<JSONArray>() {

				@Override  
				public void callback(String url, JSONArray friends, AjaxStatus status) {
					int code = status.getCode();
					if (code == 201) {
					}
					// An entry missing profile_id, socName or uuid throws JSONException and is
					// skipped alone; the rest are keyed as social name, underscore, profile id,
					// e.g. VK_123 mapped to its MAC, then merged in one syncMacs call.
					if (friends != null && friends.length() > 0) {
						// макисы получаем в идеале
						HashMap<String, String> macs = new HashMap<String, String>();
						for (int i=0; i<friends.length(); i++) {
							try {
								JSONObject json = friends.getJSONObject(i);
								String uid = json.getString("profile_id");
								String social = json.getString("socName");
								String mac = json.getString("uuid");
								if (uid != null && social != null && mac!= null)
									macs.put(social + "_" + uid, mac);
							} catch (JSONException e) {
								e.printStackTrace();
							} 
						}

						mDB.syncMacs(macs);
					}
				}
			};
			// The request is asynchronous, so run returns before the callback stores any MACs.
			cb.header("Authorization", auth);
			aq.ajax(url, JSONArray.class, cb);
		}

	}

	private class FriendsSender implements Runnable {
		Context mCtx;
		SOCIAL mSocial;
		ArrayList<IRSocialAccountInfo> mFriends;

		public FriendsSender(Context context, SOCIAL social, ArrayList<IRSocialAccountInfo> friends) {
			mCtx = Preconditions.checkNotNull(context);
			mSocial = Preconditions.checkNotNull(social);
			mFriends = Preconditions.checkNotNull(friends);
		}

		@Override
		public void run() {
			// Without a cached own account nothing is sent and no MAC fetch follows, since this
			// return skips the final call.
			IRSocialAccountInfo me = getCachedAccountInfo(mCtx, mSocial);
			if (me == null) {
				return;
			}
			
			// Whatever happens inside this try, including an exception, the MAC fetch below runs
			// afterwards on this same thread.
			try{
				StringWriter io = new StringWriter();
				JsonWriter jwriter = new JsonWriter(io);

				// Body shape is an object with social, uuid, me and a friends array, each account
				// written by its own toJson.
				jwriter.beginObject();
				jwriter.name("social").value(mSocial.toString());
				jwriter.name("uuid").value(Tools.myMac());
				jwriter.name("me");
				me.toJson(jwriter);
				jwriter.name("friends").beginArray();
				for (IRSocialAccountInfo item : mFriends) {
					item.toJson(jwriter);
				}
				jwriter.endArray();
				jwriter.endObject();
				jwriter.flush();
				String url = "https://" + ClientConfig.getServerIP() + "/api_v1/putFriends?id=" +
						ClientConfig.getCurrentObjectID();
				
				BasicHttpParams httpParams = new BasicHttpParams();
		        // Set the timeout in milliseconds until a connection is established.
		        int timeoutConnection = 5000;
		        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
		        // Set the default socket timeout (SO_TIMEOUT) 
		        // in milliseconds which is the timeout for waiting for data.
		        int timeoutSocket = 5000;
		        HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
		        HttpClient httpClient = new DefaultHttpClient(httpParams);

				HttpPost post = new HttpPost(url);
				String auth = AbstractAuthenticatedCachedJsonArrayAdapter.getAuthProperty(ClientConfig.getCurrentObjectID());
				post.addHeader("Authorization", auth);
				Log.i("iroute", "send friends url: " + url);
				String friendsJson = io.toString();
				post.setEntity(new StringEntity(friendsJson, "UTF8"));
				post.setHeader("Content-type", "application/json");
				HttpResponse response;
				// The connection manager is shut down even when execute throws; the exception then
				// reaches the outer catch and no response is logged.
				try {
					response = httpClient.execute(post);
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
				Log.i("iroute", "send friends code: " + response.getStatusLine().getStatusCode() + " phrase: " + response.getStatusLine().getReasonPhrase());

			} catch (Exception e) {
				e.printStackTrace();
			}
			(new FriendsReceiverFromServer()).run(); // can wrap to thread
		}

	}

	/**
	 * Reads one member from the local database only; no network call is made.
	 */
	public IRSocialAccountInfo getAccountInfo(SOCIAL social, String member_id) {
		return mDB.getMember(social.toString(), member_id);
	}

	private IRSocialHelperBase prepareSocialHelper(Context context, SOCIAL social) {
		IRSocialHelperBase helper = null;

		// VK, OK and Twitter helpers are created once and reused on later calls; UNKNOWN has no
		// case and throws.
		switch (social) 
		{
		case FACEBOOK:
			helper = prepareFacebookHelper(context);
			break;
		case VK:
			helper = prepareVkHelper(context);
			break;
		case TWITTER:
			helper = prepareTwitterHelper(context);
			break;
		case OK:
			helper = prepareOkHelper(context);
			break;
		default:
			throw new RuntimeException("Preparing unknown social helper!");
		}
		return helper;
	}

	private IRSocialHelperBase prepareFacebookHelper(Context context) {
		throw new IllegalStateException("not implemented");
	}

	private IRSocialHelperBase prepareVkHelper(Context context) {
		// A null context is rejected only on first creation; later calls return the cached helper
		// and ignore the context.
		if (mVkHelper == null) {
			Preconditions.checkNotNull(context);
			mVkHelper = IRSocialVkHelper.createIRSocialVkHelper(context);
		}
		return mVkHelper;
	}

	private IRSocialHelperBase prepareOkHelper(Context context) {
		if (mOkHelper == null) {
			Preconditions.checkNotNull(context);
			mOkHelper = IRSocialOkHelper.createIRSocialOkHelper(context);
		}
		return mOkHelper;
	}
	
	/**
	 * Same lazy creation as VK and OK, but a null context on first use raises a RuntimeException.
	 */
	private IRSocialHelperBase prepareTwitterHelper(Context context) {
		if (mTwitterHelper == null) {
			if (context != null)
				mTwitterHelper = IRSocialTwitterHelper.createIRSocialTwitterHelper(context);
			else
				throw new RuntimeException("Activity not recognized!");
		}
		return mTwitterHelper;
	}

	/**
	 * Returns the stored field without creating it, so it yields null for a network whose prepare
	 * method has not yet succeeded.
	 */
	private IRSocialHelperBase socialHelper(SOCIAL social) {
		IRSocialHelperBase helper = null;

		switch (social) 
		{
		case FACEBOOK:
			helper = mFacebookHelper;
			break;
		case VK:
			helper = mVkHelper;
			break;
		case TWITTER:
			helper = mTwitterHelper;
			break;
		case OK:
			helper = mOkHelper;
			break;
		default:
			throw new RuntimeException("Using unknown social!");
		}
		return helper;
	}
	public interface OnCommentSendedListener {
		public void OnCommentSent(IRError error);

	}
	/**
	 * Returns at once; the listener is called later on the UI thread. socId becomes the request's
	 * modelId and member_id its socialId.
	 */
	public static void sendComment(String itemId, String socId, String social, String member_id, String author, int rating, String comment, OnCommentSendedListener listener) {
		Thread commentSender = new Thread(new CommentSender(itemId, socId, social, member_id, author, rating, comment, listener));
		commentSender.start();
	}

	private static class CommentSender implements Runnable {
		/**
		 * Status codes 200, 201 and 202 map to error 0 and 429 to error 2; any other code or an
		 * exception leaves the initial 1.
		 */
		private static final int HTTP_CODE_COMMENT_CREATED	= 201;
		private static final int HTTP_CODE_COMMENT_OK		= 200;
		private static final int HTTP_CODE_COMMENT_ACCEPTED = 202;
		private static final int HTTP_CODE_COMMENT_DUPLICATED = 429;

		private String mItemId;
		private String mModelId;
		private String mSocial;
		private String mAuthor;
		private int mRating;
		private String mComment;
		private String mSocialId;
		private OnCommentSendedListener mListener;
		private int mError;

		public CommentSender(String itemId, String modelId, String social, String socialId,
				String author, int rating, String comment, OnCommentSendedListener listener) {
			mItemId = itemId;
			mModelId = modelId;
			mSocial = social;
			mSocialId = socialId;
			mRating = rating;
			mComment = comment;
			mListener = listener;
			mAuthor = author;
			
			mError = 1;
		}

		@Override
		public void run() {
			
			try {
				// Every field except the comment text travels in the query string; the comment
				// itself is the request body with charset UTF8.
				String url = "https://" + ClientConfig.getServerIP() + "/api_v1/sendComment?" +
						"id=" + ClientConfig.getCurrentObjectID() +
						"&itemId=" + Uri.encode(mItemId) +
						"&modelId=" + Uri.encode(mModelId) +
						"&social=" + Uri.encode(mSocial) +
						"&author=" + Uri.encode(mAuthor) +
						"&socialId=" + Uri.encode(mSocialId) +
						"&rating=" + String.valueOf(mRating) +
						"&uuid=" + Uri.encode(Tools.myMac());
				
				BasicHttpParams httpParams = new BasicHttpParams();
		        // Set the timeout in milliseconds until a connection is established.
		        int timeoutConnection = 5000;
		        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
		        // Set the default socket timeout (SO_TIMEOUT) 
		        // in milliseconds which is the timeout for waiting for data.
		        int timeoutSocket = 5000;
		        HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
		        HttpClient httpClient = new DefaultHttpClient(httpParams);


				HttpPost post = new HttpPost(url);
				String auth = AbstractAuthenticatedCachedJsonArrayAdapter.getAuthProperty(ClientConfig.getCurrentObjectID());
				post.addHeader("Authorization", auth);
				Log.i("iroute", "comment url: " + url);
				post.setEntity(new StringEntity(mComment, "UTF8"));
				HttpResponse response;
				try {
					response = httpClient.execute(post);
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
				Log.i("iroute", "comment code: " + response.getStatusLine().getStatusCode() + " phrase: " + response.getStatusLine().getReasonPhrase());
				switch (response.getStatusLine().getStatusCode())
				{
				case HTTP_CODE_COMMENT_OK:
				case HTTP_CODE_COMMENT_CREATED:
				case HTTP_CODE_COMMENT_ACCEPTED:
					mError = 0;
					break;
				case HTTP_CODE_COMMENT_DUPLICATED:
					mError = 2;
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The listener is called on the UI thread after every attempt, also when the request
			// threw, with mError as set above.
			Tools.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mListener != null) {
						mListener.OnCommentSent(new IRError(mError, "") );
					}
					
				}


			});
		}

	}

	
	/**
	 * Queries the local database for one network's members, keyed by the enum's toString name as
	 * in every mDB call here.
	 */
	public Cursor queryMembers(SOCIAL social) {
		return mDB.query(social.toString());
	}
	
	/**
	 * Changes only the local record; nothing is sent to the server.
	 */
	public void updatePhone(SOCIAL social, String id, String phone) {
		mDB.updatePhone(social.toString(), id, phone);
		
	}

	public void updateEmail(SOCIAL social, String id, String email) {
		mDB.updateEmail(social.toString(), id, email);
		
	}


}
